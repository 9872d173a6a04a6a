/*
 * Builds the cglib callbacks that AspectizedClassImpl stores in its callback array, one factory
 * per slot, and hands each new proxy its callbacks through getCallback. Each factory decides at
 * construction what can be shared: handlers whose aspects are not instance scoped are built once
 * and returned for every proxy, while instance-scoped ones are rebuilt from the
 * RuntimeAspectInstanceFactory created for that proxy. Interceptor, mixin and original-class slots
 * use InvocationHandler, pairing a list of interceptor aspect instances with a target instance.
 * The AspectProxy slot instead returns a serializable replacement object.
 */
package net.sf.zalnetec.impl;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;
import net.sf.zalnetec.AspectRuntimeException;
import net.sf.zalnetec.framework.AspectizedClass;
import net.sf.zalnetec.framework.InterceptorAspect;
import net.sf.zalnetec.framework.MixinAspect;
import net.sf.zalnetec.impl.aspect.BaseInterceptorAspectImpl;
import net.sf.zalnetec.impl.aspect.MixinAspectImpl;

/**
 * Create callback for aspectized classes based on interceptors,
 * mixins and cglib proxies.
 */
public abstract class CallbackFactory {
    // Create a callback factory for the interceptor
    public static CallbackFactory forInterceptor(AspectizedClass clazz, Method method,
                                                 Set<InterceptorAspect> interceptors) {
        return new InterceptorCallbackFactory(clazz, method, interceptors);
    }

    // Create a callback factory for the mixin
    public static CallbackFactory forMixin(AspectizedClass clazz, MixinAspectImpl mixin) {
        return new MixinCallbackFactory(clazz, mixin);
    }

    // Create a callback factory for the added interfaces
    public static CallbackFactory forAspectProxy(Class<?>[] interfaceClasses,
                                                 CallbackFilter filter) {
        return new AspectProxyCallbackFactory(interfaceClasses, filter);
    }

    // Create a callback factory for the original target class
    public static CallbackFactory forOriginalClass() {
        return new OriginalClassCallbackFactory();
    }

    // Get the callback for this factory
    public abstract Callback getCallback(RuntimeAspectInstanceFactory factory);

    // CallbackFactory for original target class
    public static class OriginalClassCallbackFactory extends CallbackFactory {
        /**
         * Holds no aspects: an empty interceptor list with the original object as target, so one
         * handler can be shared by every proxy.
         */
        private final Callback cachedCallback;

        public OriginalClassCallbackFactory() {
            cachedCallback =
                new InvocationHandler(
                        Collections.EMPTY_LIST,
                        OriginalClassInstance.instance());
        }

        // Get the callback for this factory
        public Callback getCallback(RuntimeAspectInstanceFactory factory) {
            // The factory argument is ignored; every proxy gets the handler built in the
            // constructor.
            return cachedCallback;
        }
    }

    // CallbackFactory that process added interfaces
    public static class AspectProxyCallbackFactory extends CallbackFactory {
        private final AspectProxyHandler callback;

        public AspectProxyCallbackFactory(Class<?>[] interfaceClasses,
                                          CallbackFilter callbackFilter) {
            callback = new AspectProxyHandler(interfaceClasses, callbackFilter);
        }

        // Get the callback for this factory
        public Callback getCallback(RuntimeAspectInstanceFactory factory) {
            // Shared by every proxy, since it only holds the interface list and the filter, not
            // any per-instance data.
            return callback;
        }

        // Get the callback without a runtime aspect instance factory
        public Callback getCallback() {
            return callback;
        }

        // Serializble proxy for added interfaces
        private static class AspectProxyHandler implements MethodInterceptor, Serializable {
            private static final long serialVersionUID = 1L;

            private final Class<?>[] interfacesClass;
            private final CallbackFilter callbackFilter;

            public AspectProxyHandler(Class<?>[] interfacesClass, CallbackFilter callbackFilter) {
                this.interfacesClass = interfacesClass;
                this.callbackFilter = callbackFilter;
            }

            // Invoke the method for the serializable proxy
            public Object intercept(Object object, Method method,
                                    Object[] args, MethodProxy methodProxy) throws Throwable {
                // Checks the class the proxy extends, not the proxy class itself; when that class
                // is not Serializable, writeReplace throws NotSerializableException and
                // serializing the proxy fails.
                if (Serializable.class.isAssignableFrom(
                        object.getClass().getSuperclass())) {
                    // The replacement carries the proxied object together with the interface list
                    // and the filter.
                    return new SerializableProxy(object, interfacesClass, callbackFilter);
                } else {
                    throw new NotSerializableException(
                        object.getClass().getSuperclass().getName() +
                        " is not serializable.");
                }
            }
        }
    }

    // CallbackFactory that process mixins
    public static class MixinCallbackFactory extends CallbackFactory {
        private Callback cachedCallback;
        private MixinAspectImpl aspect;
        private AspectizedClass clazz;

        public MixinCallbackFactory(AspectizedClass clazz, MixinAspectImpl aspect) {
            this.aspect = aspect;
            this.clazz = clazz;

            // For class, thread or jvm scope the handler is built once here with its own
            // RuntimeAspectInstanceFactory and shared by every proxy; instance scope leaves
            // cachedCallback null so getCallback builds one per proxy.
            if (!MixinAspect.INSTANCE_SCOPE.equals(aspect.getScope())) {
                this.cachedCallback =
                    new InvocationHandler(Collections.EMPTY_LIST,
                            new RuntimeAspectInstanceFactory(
                                clazz.getOriginalClass()).getRuntimeAspectInstance(aspect));
            } 
        }

        // Get the callback for this factory
        public Callback getCallback(RuntimeAspectInstanceFactory factory) {
            // Null only for an instance-scoped mixin, which must be resolved through the factory
            // of the proxy being created.
            if (cachedCallback == null) {
                return new InvocationHandler(Collections.EMPTY_LIST,
                        factory.getRuntimeAspectInstance(aspect));
            }

            return cachedCallback;
        }
    }

    // CallbackFactory that process interceptors
    public static class InterceptorCallbackFactory extends CallbackFactory {
        private Callback cachedCallback;
        private List<RuntimeAspectInstance> cachedInterceptorAspectInstances;
        private Method method;
        private Set<InterceptorAspect> interceptorAspects;
        private AspectizedClass clazz;

        public InterceptorCallbackFactory(AspectizedClass clazz,
                                          Method method,
                                          Set<InterceptorAspect> interceptorAspects) {
            this.clazz = clazz;
            this.method = method;
            this.interceptorAspects = interceptorAspects;

            // Three cases follow. With no instance-scoped interceptor and a target of the original
            // class or a non-instance mixin, the whole handler is cached. With no instance-scoped
            // interceptor but an instance-scoped mixin target, only the interceptor list is
            // cached. Any instance-scoped interceptor caches nothing.
            boolean hasInstanceScopeInterceptor = hasInstanceScopeInterceptors();
            RuntimeAspectInstanceFactory factory =
                new RuntimeAspectInstanceFactory(clazz.getOriginalClass());

            // The && short-circuits, so hasInstanceScopeMixin, and its exception for a method
            // without a target, runs only when no interceptor is instance scoped.
            if (!hasInstanceScopeInterceptor && !hasInstanceScopeMixin()) {
                this.cachedCallback =
                    new InvocationHandler(getInterceptorAspectInstances(factory),
                        getTargetInstance(factory));
            } else if (!hasInstanceScopeInterceptor) {
                cachedInterceptorAspectInstances = getInterceptorAspectInstances(factory);
            }
        }

        // Get the callback for this factory
        public Callback getCallback(RuntimeAspectInstanceFactory factory) {
            if (cachedCallback != null) {
                return cachedCallback;
            }

            // Reuses the shared interceptor instances but resolves the instance-scoped mixin
            // target for this proxy.
            if (cachedInterceptorAspectInstances != null) {
                return new InvocationHandler(cachedInterceptorAspectInstances,
                        getTargetInstance(factory));
            }

            return new InvocationHandler(getInterceptorAspectInstances(factory),
                    getTargetInstance(factory));
        }

        // private methods
        private RuntimeInstance getTargetInstance(RuntimeAspectInstanceFactory factory) {
            // Methods declared by the original class or by Object run on the original object; a
            // method declared by a mixin interface runs on that mixin's instance; any other
            // declaring class throws.
            Class<?> declaringClass = method.getDeclaringClass();
            if (clazz.getOriginalClass() == declaringClass || Object.class == declaringClass) {
                return OriginalClassInstance.instance();
            }

            MixinAspectImpl mixin = (MixinAspectImpl) clazz.getMixin(declaringClass);
            if (mixin != null) {
                return factory.getRuntimeAspectInstance(mixin);
            }

            throw new AspectRuntimeException("Can't find the target object for method " +
                                             method.getName());
        }

        /**
         * Uses the same lookup as getTargetInstance, so it throws the same exception when the
         * declaring class is neither the original class, Object nor a mixin interface.
         */
        private boolean hasInstanceScopeMixin() {
            Class<?> declaringClass = method.getDeclaringClass();
            if (clazz.getOriginalClass() == declaringClass || Object.class == declaringClass) {
                return false;
            }

            MixinAspect mixin = clazz.getMixin(declaringClass);
            if (mixin != null) {
                return MixinAspect.INSTANCE_SCOPE.equals(mixin.getScope());
            }

            throw new AspectRuntimeException("Can't find the target object for method " +
                                             method.getName());
        }

        private boolean hasInstanceScopeInterceptors() {
            for (InterceptorAspect interceptorAspect: interceptorAspects) {
                if (InterceptorAspect.INSTANCE_SCOPE.equals(interceptorAspect.getScope())) {
                    return true;
                }
            }

            return false;
        }

        @SuppressWarnings("unchecked")
        private List<RuntimeAspectInstance> getInterceptorAspectInstances(
                                                RuntimeAspectInstanceFactory factory) {
            List<RuntimeAspectInstance> interceptorAspectInstances =
                new ArrayList<RuntimeAspectInstance>(interceptorAspects.size());
            // The set comes from AspectizedClassImpl as a TreeSet, so the list keeps its sorted
            // order; the cast assumes every element is a BaseInterceptorAspectImpl.
            for (BaseInterceptorAspectImpl interceptorAspect:
                    (Set<BaseInterceptorAspectImpl>) (Set<?>) interceptorAspects) {
                interceptorAspectInstances.add(factory.getRuntimeAspectInstance(interceptorAspect));
            }

            return interceptorAspectInstances;
        }
    }
}
