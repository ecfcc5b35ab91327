// Stand-in for securejarhandler's module class loader, which is not served here. It serves the classes and resources
// of the jars of a resolved configuration, then those of its fallback loader, and defines each class with its jar's
// root as code source, as Forge's does. RootResourceIndex reads its fields resolvedRoots and fallbackClassLoader.
package cpw.mods.cl;

import cpw.mods.jarhandling.SecureJar;

import java.io.IOException;
import java.lang.module.Configuration;
import java.lang.module.ResolvedModule;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ModuleClassLoader extends ClassLoader {
    private final Map<String, Reference> resolvedRoots = new HashMap<>();
    private final ClassLoader fallbackClassLoader;

    public ModuleClassLoader(String name, Configuration configuration, ClassLoader fallback) throws IOException {
        super(name, null);
        fallbackClassLoader = fallback;
        for (ResolvedModule module : configuration.modules()) {
            URI uri = URI.create("jar:" + module.reference().location().orElseThrow());
            FileSystem files;
            try {
                files = FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException e) {
                files = FileSystems.getFileSystem(uri);
            }
            resolvedRoots.put(module.name(), new Reference(new Jar(files.getPath("/"))));
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String file = name.replace('.', '/') + ".class";
        // Every jar is tried in HashMap order, so a class held by two jars comes from whichever
        // the map yields first; Forge's loader looks up the one module that holds the class's
        // package.
        for (Reference reference : resolvedRoots.values()) {
            Path path = reference.jar.root.resolve(file);
            if (Files.isRegularFile(path)) {
                try {
                    byte[] bytes = Files.readAllBytes(path);
                    CodeSource source = new CodeSource(reference.jar.uri().toURL(), (CodeSigner[]) null);
                    return defineClass(name, bytes, 0, bytes.length, new ProtectionDomain(source, null));
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
        return fallbackClassLoader.loadClass(name);
    }

    @Override
    protected URL findResource(String name) {
        try {
            Enumeration<URL> own = findResources(name);
            return own.hasMoreElements() ? own.nextElement() : fallbackClassLoader.getResource(name);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        List<URL> urls = new ArrayList<>();
        for (Reference reference : resolvedRoots.values()) {
            Optional<URI> uri = reference.jar.findFile(name);
            if (uri.isPresent()) {
                urls.add(uri.get().toURL());
            }
        }
        return Collections.enumeration(urls);
    }

    /** A resolved module, whose field jar holds its contents. */
    private static final class Reference {
        private final Jar jar;

        private Reference(Jar jar) {
            this.jar = jar;
        }
    }

    private record Jar(Path root) implements SecureJar.ModuleDataProvider {
        @Override
        public URI uri() {
            return root.toUri();
        }

        @Override
        public Optional<URI> findFile(String name) {
            Path path = root.resolve(name);
            return Files.exists(path) ? Optional.of(path.toUri()) : Optional.empty();
        }
    }
}
