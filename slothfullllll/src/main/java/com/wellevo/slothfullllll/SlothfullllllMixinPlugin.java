/*
 * Filters this mod's mixins by feature. onLoad reads config/slothfullllll.properties, then
 * shouldApplyMixin takes the package segment after the mixin root as the feature name. A feature
 * is skipped when its property is "false"; otherwise it applies only if its mapped mod is loaded.
 * Mixins outside the root always apply, and the remaining hooks do nothing.
 */
package com.wellevo.slothfullllll;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.minecraftforge.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class SlothfullllllMixinPlugin implements IMixinConfigPlugin {
    private static final String ROOT = "com.wellevo.slothfullllll.mixin.";
    // feature package -> mod that must be loaded for its mixins to apply
    private static final Map<String, String> MOD_IDS = Map.of(
            "kiwi", "kiwi",
            "toomanyplayers", "toomanyplayers",
            "jitl", "jitl",
            "iceandfire", "iceandfire",
            "nuclearcraft", "nuclearcraft",
            "prism", "prism");

    /**
     * Stays empty when the file is unreadable, so every lookup falls back to "true".
     */
    private final Properties config = new Properties();

    @Override
    public void onLoad(String mixinPackage) {
        // The path is resolved against the working directory.
        try (Reader reader = Files.newBufferedReader(Path.of("config", "slothfullllll.properties"))) {
            config.load(reader);
        } catch (IOException ignored) {
            // no readable config: every feature stays enabled
        }
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (!mixinClassName.startsWith(ROOT)) return true;

        // For "com.wellevo.slothfullllll.mixin.kiwi.FooMixin", the search starts after the root,
        // so the feature is "kiwi".
        int dot = mixinClassName.indexOf('.', ROOT.length());
        String feature = mixinClassName.substring(ROOT.length(), dot);
        // The check ignores case and surrounding spaces, so " FALSE " disables a feature and any
        // other value keeps it enabled.
        if ("false".equalsIgnoreCase(config.getProperty(feature, "true").trim())) return false;

        String modId = MOD_IDS.get(feature);
        // A feature with no mapped mod applies whenever it is enabled.
        return modId == null || LoadingModList.get().getModFileById(modId) != null;
    }

    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    /**
     * Returning null adds no mixins beyond those listed in the mixin config.
     */
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
