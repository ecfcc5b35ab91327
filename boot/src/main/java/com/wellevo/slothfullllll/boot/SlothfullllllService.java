/*
 * Registered as a ModLauncher transformation service, it acts only through side effects at two
 * points: construction and initialize. Each fix is gated by its own config key and wrapped so that
 * any failure is logged as a warning and startup continues unchanged. The mixin lookup replaces
 * the live Mixin service object in place rather than registering a new one.
 */
package com.wellevo.slothfullllll.boot;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.MixinService;

/**
 * Applies the nested jar cache and module graph fixes when constructed, and on initialization caches the Mixin opcode
 * names and installs the fast resource lookup for mixin configs, each only if enabled in the config.
 */
public final class SlothfullllllService implements ITransformationService {
    /**
     * Package-wide logger, also used by the mod locator and the resource index.
     */
    static final Logger LOGGER = LogManager.getLogger("Slothfullllll");

    public SlothfullllllService() {
        if (Config.enabled("nested_jar_cache")) {
            try {
                NestedJarFix.apply();
            } catch (Throwable t) {
                LOGGER.warn("Nested jar cache unavailable, nested jars are read into memory the normal way instead..", t);
            }
        }
        if (Config.enabled("module_graph")) {
            try {
                ModuleGraphFix.apply();
            } catch (Throwable t) {
                LOGGER.warn("Module graph speedup unavailable, modules will resolve the normal way instead..", t);
            }
        }
    }

    @Override
    public String name() {
        return "slothfullllll";
    }

    @Override
    public void initialize(IEnvironment environment) {
        if (Config.enabled("mixin_opcode_names")) {
            try {
                MixinOpcodeNamesFix.apply();
            } catch (Throwable t) {
                LOGGER.warn("Could not cache Mixin opcode names, they are looked up the normal way instead..", t);
            }
        }
        if (!Config.enabled("mixin_config_lookup")) {
            return;
        }
        try {
            IMixinService current = MixinService.getService();
            // Returns when the wrapper is already installed, so a repeated initialize never wraps
            // the wrapper again.
            if (current instanceof FastResourceMixinService) {
                return;
            }
            // The service is read from the field of the singleton held in MixinService's static
            // instance field, so the swap below targets that object.
            Object holder = Unsafes.getStatic(MixinService.class, "instance");
            long offset = Unsafes.offset(MixinService.class, "service");
            FastResourceMixinService fast = new FastResourceMixinService(current);
            // Compare-and-swap succeeds only if the field still holds the service read above; if
            // something replaced it in between, nothing is overwritten.
            if (!Unsafes.UNSAFE.compareAndSwapObject(holder, offset, current, fast)) {
                LOGGER.warn("The mixin service changed while installing the fast resource lookup, left as is");
                return;
            }
            LOGGER.info("Fast mixin resource lookup installed over {}", current.getClass().getName());
        } catch (Throwable t) {
            LOGGER.warn("Could not install the fast mixin resource lookup, mixin configs load the normal way instead..", t);
        }
    }

    @Override
    public void onLoad(IEnvironment environment, Set<String> otherServices) {}

    @Override
    public List<ITransformer> transformers() {
        // Contributes no class transformers; all its work happens in the constructor and
        // initialize.
        return List.of();
    }
}
