package net.sf.zalnetec.framework;

/** Represents a mixin aspect */
public interface MixinAspect extends RuntimeAspect {
    // Get the interface class for this mixin
    Class<?> getInterfaceClass();

    // Set the interface class for this mixin
    void setInterfaceClass(Class<?> clazz);
}
