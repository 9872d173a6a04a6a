package net.sf.zalnetec.framework;

import net.sf.zalnetec.ObjectFactory;

/**
 * Represents an aspect runtime which specifies the behavients of the all Aspect
 * instances.
 * <p>
 * The AspectRuntime is also an ObjectFactory which instantiate the proxied
 * objects used for all aspects.
 */
public interface AspectRuntime extends ObjectFactory {
    // Add the interceptor aspect to this runtime
    void addInterceptor(InterceptorAspect interceptor);

    // Add the mixin aspect to this runtime
    void addMixin(MixinAspect mixin);

    // Get the aspect factory for this runtime
    AspectFactory getAspectFactory();

    // Set the aspect factory for this runtime
    void setAspectFactory(AspectFactory factory);

    // Add the interface aspect to this runtime
    void addInterface(InterfaceAspect interfce);
}
