/*
 * Mixin's resource lookups go to a per-loader RootResourceIndex, and every other call goes
 * unchanged to the service given at construction. The first lookup through a loader decides once
 * whether that loader has an index. That answer is cached for every thread and every later name,
 * so from then on the loader either uses its index or falls back. The cache is the only state, so
 * the wrapper needs no call order beyond construction.
 */
package com.wellevo.slothfullllll.boot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

/**
 * The mixin service put in place of the current one. Resources, mixin configs among them, are looked up in the
 * RootResourceIndex of the loader Mixin reads them through, the thread's context class loader; every other call, and
 * a lookup through a loader that has no index, goes to the wrapped service.
 */
final class FastResourceMixinService implements IMixinService {
    /**
     * The service that every method but getResourceAsStream forwards to, and that also answers
     * lookups through a null or unindexed loader.
     */
    private final IMixinService wrapped;
    /** Each loader's index, built once. Empty for a loader that is not a module class loader. */
    private final Map<ClassLoader, Optional<RootResourceIndex>> indexes = Collections.synchronizedMap(new WeakHashMap<>());

    FastResourceMixinService(IMixinService wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // computeIfAbsent on a synchronized map runs the build under the map's lock, so each
        // loader's index is built at most once, but a lookup through any loader waits while
        // another loader's index is built. A null from build is stored as Optional.empty(), so an
        // unindexed loader is not probed again on later calls. A null loader skips the map
        // altogether.
        Optional<RootResourceIndex> index = loader == null ? Optional.empty()
            : indexes.computeIfAbsent(loader, key -> Optional.ofNullable(RootResourceIndex.build(key)));
        if (index.isEmpty()) {
            return wrapped.getResourceAsStream(name);
        }
        // A name the index does not find gives null here; the wrapped service is not asked.
        URL url = index.get().find(name);
        try {
            // A URL that fails to open is reported as null, the same as a missing name, and the
            // IOException is dropped.
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The remaining methods forward each call unchanged, so the name, phases, providers,
     * containers and loggers are those of the wrapped service.
     */
    @Override public String getName() { return wrapped.getName(); }
    @Override public boolean isValid() { return wrapped.isValid(); }
    @Override public void prepare() { wrapped.prepare(); }
    @Override public MixinEnvironment.Phase getInitialPhase() { return wrapped.getInitialPhase(); }
    @Override public void offer(IMixinInternal internal) { wrapped.offer(internal); }
    @Override public void init() { wrapped.init(); }
    @Override public void beginPhase() { wrapped.beginPhase(); }
    @Override public void checkEnv(Object bootSource) { wrapped.checkEnv(bootSource); }
    @Override public ReEntranceLock getReEntranceLock() { return wrapped.getReEntranceLock(); }
    @Override public IClassProvider getClassProvider() { return wrapped.getClassProvider(); }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return wrapped.getBytecodeProvider(); }
    @Override public ITransformerProvider getTransformerProvider() { return wrapped.getTransformerProvider(); }
    @Override public IClassTracker getClassTracker() { return wrapped.getClassTracker(); }
    @Override public IMixinAuditTrail getAuditTrail() { return wrapped.getAuditTrail(); }
    @Override public Collection<String> getPlatformAgents() { return wrapped.getPlatformAgents(); }
    @Override public IContainerHandle getPrimaryContainer() { return wrapped.getPrimaryContainer(); }
    @Override public Collection<IContainerHandle> getMixinContainers() { return wrapped.getMixinContainers(); }
    @Override public String getSideName() { return wrapped.getSideName(); }
    @Override public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() { return wrapped.getMinCompatibilityLevel(); }
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return wrapped.getMaxCompatibilityLevel(); }
    @Override public ILogger getLogger(String name) { return wrapped.getLogger(name); }
}
