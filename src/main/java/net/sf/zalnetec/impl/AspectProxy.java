package net.sf.zalnetec.impl;

/**
 * Override the implementation of serialization for CGLIB proxied objects. 
 */
public interface AspectProxy {
    /**
     * Routed to the AspectProxy callback, which returns a SerializableProxy when the original
     * class is serializable.
     */
    Object writeReplace();
}
