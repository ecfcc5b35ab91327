/*
 * Checks which mixins the plugin lets through, given a config file and a list of loaded mods. A
 * mixin outside the plugin's package always applies. One under a subpackage named after a feature
 * applies only as its switch and the loaded mods allow.
 */
package com.wellevo.slothfullllll;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

import org.junit.jupiter.api.Test;

class SlothfullllllMixinPluginTest {
    private static final String MIXINS = "com.wellevo.slothfullllll.mixin.";

    @Test
    void mixinsApplyByFeatureSwitchAndLoadedMod() throws IOException {
        Files.createDirectories(Path.of("config"));
        // kiwi is turned off by a padded False, jitl is on, and prism=off is not false.
        Files.writeString(Path.of("config", "slothfullllll.properties"), "kiwi= False \njitl=true\nprism=off\n");
        LoadingModList.of(Map.of("toomanyplayers", new ModFileInfo(names -> null), "kiwi", new ModFileInfo(names -> null)));
        SlothfullllllMixinPlugin plugin = new SlothfullllllMixinPlugin();
        plugin.onLoad("com.wellevo.slothfullllll.mixin");

        assertTrue(plugin.shouldApplyMixin("a.Target", "other.mixin.kiwi.TargetMixin"));
        // kiwi is loaded but switched off.
        assertFalse(plugin.shouldApplyMixin("a.Target", MIXINS + "kiwi.TargetMixin"));
        assertTrue(plugin.shouldApplyMixin("a.Target", MIXINS + "toomanyplayers.TargetMixin"));
        // jitl is switched on, yet refused, as no mod named jitl is loaded.
        assertFalse(plugin.shouldApplyMixin("a.Target", MIXINS + "jitl.TargetMixin"));
        assertFalse(plugin.shouldApplyMixin("a.Target", MIXINS + "prism.TargetMixin"));
        // Allowed although no mod of that name is loaded and the file has no such key.
        assertTrue(plugin.shouldApplyMixin("a.Target", MIXINS + "forge_pack_listing.TargetMixin"));
    }
}
