// Stand-in for Forge SPI's mod info, which is not served here: the members this project calls.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    IModFileInfo getOwningFile();
}
