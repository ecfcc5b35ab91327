// Stand-in for Forge SPI's mod file, which is not served here: the members this project calls.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The path of a file inside the mod's jar, whether or not it exists. */
    Path findResource(String... pathName);
}
