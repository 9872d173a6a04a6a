package net.sf.zalnetec.framework;

import java.lang.reflect.Method;
import java.util.Set;

/** Represent the class after weaving by some aspects. */
public interface AspectizedClass {
    // Add an interceptor for this class to target the specified method
    void addInterceptor(Method method, InterceptorAspect interceptor);

    // Add a new interface for this class
    void addInterface(InterfaceAspect interfce);

    // Add a new mixin for this class
    void addMixin(MixinAspect mixin);

    // Instantiate an instance of the aspectized class
    Object newInstance();

    // Instantiate an instance of the aspectized class with constructor
    Object newInstance(Class<?>[] parameterTypes, Object[] parameters);

    // Get the original class without any aspects
    Class<?> getOriginalClass();

    // Get all interceptors for the specified method
    Set<InterceptorAspect> getInterceptors(Method method);

    // Get the mixin for the specified interface class
    MixinAspect getMixin(Class<?> interfce);

    // Get all the methods for the interfaces of this class
    Set<Method> getMethods();
}
