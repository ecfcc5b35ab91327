// Stand-in for FML's list of the mods being loaded, which is not served here. The launcher fills it with of().
package net.minecraftforge.fml.loading;

import java.util.Map;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

public final class LoadingModList {
    private static LoadingModList instance;
    private final Map<String, ModFileInfo> files;

    private LoadingModList(Map<String, ModFileInfo> files) {
        this.files = files;
    }

    /** Makes the list of the given mod files, by mod id, the one get() returns. */
    public static LoadingModList of(Map<String, ModFileInfo> files) {
        instance = new LoadingModList(Map.copyOf(files));
        return instance;
    }

    public static LoadingModList get() {
        return instance;
    }

    /** The file of a loaded mod, null for a mod that is not loaded. */
    public ModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }
}
