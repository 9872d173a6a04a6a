package net.sf.zalnetec.config;

import net.sf.zalnetec.framework.AspectRuntime;

/** Configures an aspect runtime, typically by adding its aspects. */
public interface Configuration {
    // Configure the specified aspect runtime
    void configure(AspectRuntime runtime);
}
