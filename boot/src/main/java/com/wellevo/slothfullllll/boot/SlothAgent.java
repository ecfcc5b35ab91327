package com.wellevo.slothfullllll.boot;

import java.lang.instrument.Instrumentation;

/**
 * Holds the instrumentation handed to this agent when it is attached.
 */
public final class SlothAgent {
    /**
     * Null until agentmain runs. Volatile, so other threads see the value once it is set.
     */
    public static volatile Instrumentation instrumentation;

    private SlothAgent() {}

    public static void agentmain(String args, Instrumentation inst) {
        instrumentation = inst;
    }
}
