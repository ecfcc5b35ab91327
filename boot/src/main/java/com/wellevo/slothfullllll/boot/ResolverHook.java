package com.wellevo.slothfullllll.boot;

import java.lang.module.ResolvedModule;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers for the module resolver.
 */
public final class ResolverHook {
    private ResolverHook() {}

    /** The reads sets of every module in the graph that is not an automatic module. */
    public static Collection<Set<ResolvedModule>> nonAutomaticReads(Map<ResolvedModule, Set<ResolvedModule>> graph) {
        // The returned sets are the graph's own, so changes to them change the graph. Automatic
        // modules are left out.
        List<Set<ResolvedModule>> reads = new ArrayList<>(graph.size());
        for (var entry : graph.entrySet()) {
            if (!entry.getKey().reference().descriptor().isAutomatic()) {
                reads.add(entry.getValue());
            }
        }
        return reads;
    }
}
