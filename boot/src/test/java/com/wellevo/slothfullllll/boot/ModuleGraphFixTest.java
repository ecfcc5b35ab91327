/*
 * Checks that the module graph fix changes no readability. The same five modules are resolved over
 * the boot layer before and after it is applied, and every module's reads must match. It also
 * checks the install message and that patch returns null for a class it does not target.
 */
package com.wellevo.slothfullllll.boot;

import static java.lang.module.ModuleDescriptor.Requires.Modifier.TRANSITIVE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReader;
import java.lang.module.ModuleReference;
import java.lang.module.ResolvedModule;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ModuleGraphFixTest {
    /**
     * Two automatic modules and three explicit ones, where lib re-exports api and auto.one through
     * transitive requires.
     */
    private static final Map<String, ModuleReference> MODULES = List.of(
            ModuleDescriptor.newAutomaticModule("auto.one").build(),
            ModuleDescriptor.newAutomaticModule("auto.two").build(),
            ModuleDescriptor.newModule("app").requires("lib").build(),
            ModuleDescriptor.newModule("lib").requires(Set.of(TRANSITIVE), "api").requires(Set.of(TRANSITIVE), "auto.one").build(),
            ModuleDescriptor.newModule("api").build())
        .stream().map(descriptor -> (ModuleReference) new ModuleReference(descriptor, null) {
            @Override
            public ModuleReader open() {
                throw new UnsupportedOperationException();
            }
        }).collect(Collectors.toMap(reference -> reference.descriptor().name(), Function.identity()));

    /** Each module's reads, less the module itself, which every module reads anyway. */
    private static Map<String, Set<String>> readability() {
        ModuleFinder finder = new ModuleFinder() {
            @Override
            public Optional<ModuleReference> find(String name) {
                return Optional.ofNullable(MODULES.get(name));
            }

            @Override
            public Set<ModuleReference> findAll() {
                return Set.copyOf(MODULES.values());
            }
        };
        // Every name in MODULES is a root, so each module is resolved even when nothing requires
        // it.
        return ModuleLayer.boot().configuration().resolve(finder, ModuleFinder.of(), MODULES.keySet()).modules().stream()
            .collect(Collectors.toMap(ResolvedModule::name, module -> module.reads().stream().map(ResolvedModule::name)
                .filter(name -> !name.equals(module.name())).collect(Collectors.toSet())));
    }

    @Test
    void thePatchedResolverGivesTheSameGraph() throws Throwable {
        // The boot part's log4j lines go to System.err.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err stays redirected for the rest of the run.
        System.setErr(new PrintStream(log, true));
        Map<String, Set<String>> before = readability();
        ModuleGraphFix.apply();
        assertTrue(log.toString().contains("Module graph speedup installed"), log.toString());
        assertEquals(before, readability());
        // The worked case: app requires only lib, yet reads api and auto.one through lib's
        // transitive requires.
        assertTrue(readability().get("app").containsAll(Set.of("lib", "api", "auto.one")));
        assertNull(ModuleGraphFix.patch(Object.class.getResourceAsStream("Object.class").readAllBytes()));
    }
}
