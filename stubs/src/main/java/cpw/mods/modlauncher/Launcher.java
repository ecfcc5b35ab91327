// Stand-in for Forge's launcher (ModLauncher, FML's mod discovery and Mixin's ModLauncher service), which is not
// served here: it does the launcher's part for the boot jar and any further mod jars given as arguments, in the game
// folder that is the working directory, in the launcher's order, and prints what each step did.
package cpw.mods.modlauncher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import cpw.mods.cl.ModuleClassLoader;
import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.AbstractJarFileModLocator;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.locating.IModLocator;

import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        // The boot part logs through log4j, printed here at INFO; Mixin takes its service from mixin.service.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        System.setProperty("org.apache.logging.log4j.simplelog.level", "INFO");
        System.setProperty("mixin.service", LauncherMixinService.class.getName());
        IEnvironment environment = new IEnvironment() {};

        // 1. The boot jar in its own module class loader, and its transformation services.
        ClassLoader system = ClassLoader.getSystemClassLoader();
        ModuleClassLoader services = new ModuleClassLoader("SERVICE", resolve(List.of(Path.of(args[0]))), system);
        // Each service gets onLoad, with an empty set of other services, and then initialize
        // before the next service is loaded. ModLauncher calls onLoad on all services, passing the
        // others' names, before initializing any.
        for (ITransformationService service : ServiceLoader.load(ITransformationService.class, services)) {
            System.out.println("[1] transformation service " + service.name());
            service.onLoad(environment, Set.of());
            service.initialize(environment);
        }

        // 2. The mod locators, and the jars they offer.
        List<Path> jars = new ArrayList<>();
        for (IModLocator locator : ServiceLoader.load(IModLocator.class, services)) {
            locator.initArguments(Map.of());
            // Only AbstractJarFileModLocator ones are asked, through scanCandidates, for plain
            // paths; FML calls scanMods on every locator.
            if (locator instanceof AbstractJarFileModLocator jarLocator) {
                List<Path> candidates = jarLocator.scanCandidates().toList();
                System.out.println("[2] mod locator " + locator.name() + " offers " + candidates);
                jars.addAll(candidates);
            }
        }
        for (int i = 1; i < args.length; i++) {
            jars.add(Path.of(args[i]));
        }

        // 3. The mod jars as modules of the game's class loader, and the list of loading mods.
        ModuleClassLoader game = new ModuleClassLoader("TRANSFORMER", resolve(jars), system);
        Thread.currentThread().setContextClassLoader(game);
        Map<String, ModFileInfo> mods = new HashMap<>();
        List<FileSystem> files = new ArrayList<>();
        for (Path jar : jars) {
            FileSystem file = FileSystems.newFileSystem(jar);
            files.add(file);
            Path toml = file.getPath("META-INF", "mods.toml");
            if (Files.exists(toml)) {
                // Mod ids come from a regex over lines starting with modId, not from a TOML parse
                // as in FML, so a single-quoted id is missed.
                Matcher ids = MOD_ID.matcher(Files.readString(toml));
                while (ids.find()) {
                    mods.put(ids.group(1), new ModFileInfo(names -> file.getPath("/", names)));
                    System.out.println("[3] mod file " + jar + " holds mod " + ids.group(1));
                }
            }
        }
        LoadingModList.of(mods);

        // 4. Mixin: each config a mod jar names, read through the mixin service, and the plugin it names.
        for (FileSystem file : files) {
            Path manifest = file.getPath("META-INF", "MANIFEST.MF");
            String configs = null;
            if (Files.exists(manifest)) {
                try (InputStream in = Files.newInputStream(manifest)) {
                    configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                }
            }
            for (String name : configs == null ? new String[0] : configs.split(",")) {
                JsonObject config;
                try (InputStream in = MixinService.getService().getResourceAsStream(name.trim())) {
                    config = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                }
                System.out.println("[4] mixin config " + name.trim() + " read through " + MixinService.getService().getClass().getName());
                if (config.has("plugin")) {
                    IMixinConfigPlugin plugin = (IMixinConfigPlugin) Class.forName(config.get("plugin").getAsString(), true, game)
                        .getDeclaredConstructor().newInstance();
                    plugin.onLoad(config.get("package").getAsString());
                    System.out.println("[4] mixin plugin " + plugin.getClass().getName() + " loaded");
                }
            }
        }

        // 5. Each mod's @Mod class.
        for (FileSystem file : files) {
            List<String> classes;
            try (Stream<Path> paths = Files.walk(file.getPath("/"))) {
                classes = paths.map(path -> path.toString().substring(1))
                    .filter(path -> path.endsWith(".class") && !path.endsWith("module-info.class"))
                    .map(path -> path.substring(0, path.length() - ".class".length()).replace('/', '.')).toList();
            }
            for (String name : classes) {
                Class<?> type = Class.forName(name, false, game);
                if (type.isAnnotationPresent(Mod.class)) {
                    type.getDeclaredConstructor().newInstance();
                    System.out.println("[5] mod " + type.getAnnotation(Mod.class).value() + " created: " + name);
                }
            }
        }
    }

    /** The jars as modules, resolved and bound over the boot layer. */
    private static Configuration resolve(List<Path> jars) {
        ModuleFinder finder = ModuleFinder.of(jars.toArray(Path[]::new));
        Set<String> roots = finder.findAll().stream().map(ModuleReference::descriptor).map(d -> d.name()).collect(Collectors.toSet());
        return ModuleLayer.boot().configuration().resolveAndBind(finder, ModuleFinder.of(), roots);
    }
}
