// Stand-in for Forge SPI's mod file info, which is not served here: the members this project calls.
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
