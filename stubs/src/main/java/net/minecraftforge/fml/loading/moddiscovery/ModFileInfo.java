// Stand-in for FML's mod file info, which is not served here: the members this project calls.
package net.minecraftforge.fml.loading.moddiscovery;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;

public class ModFileInfo implements IModFileInfo {
    private final IModFile file;

    public ModFileInfo(IModFile file) {
        this.file = file;
    }

    @Override
    public IModFile getFile() {
        return file;
    }
}
