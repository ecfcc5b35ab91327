// Stand-in for Forge SPI's mod locator, which is not served here: the members this project calls.
package net.minecraftforge.forgespi.locating;

import java.util.Map;

public interface IModLocator {
    String name();

    void initArguments(Map<String, ?> arguments);
}
