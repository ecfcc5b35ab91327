// Stand-in for FML's base of the locators that offer mod jars, which is not served here.
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraftforge.forgespi.locating.IModLocator;

public abstract class AbstractJarFileModLocator implements IModLocator {
    /** The jars this locator offers as mod files. */
    public abstract Stream<Path> scanCandidates();
}
