// Stand-in for securejarhandler's jar API, which is not served here: the members this project calls.
package cpw.mods.jarhandling;

import java.net.URI;
import java.util.Optional;

public interface SecureJar {
    interface ModuleDataProvider {
        /** The root of the jar's contents, a URI that Paths.get turns back into a folder. */
        URI uri();

        /** The URI of a file in the jar, empty when the jar has no such file. */
        Optional<URI> findFile(String name);
    }
}
