package net.sf.zalnetec.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.cglib.proxy.Callback;
import net.sf.zalnetec.AspectRuntimeException;
import net.sf.zalnetec.framework.AspectizedClass;
import net.sf.zalnetec.framework.InterceptorAspect;
import net.sf.zalnetec.framework.InterfaceAspect;
import net.sf.zalnetec.framework.MixinAspect;
import net.sf.zalnetec.impl.aspect.MixinAspectImpl;
import net.sf.zalnetec.util.ClassUtils;

/** Implementation of AspectizedClass */
public class AspectizedClassImpl implements AspectizedClass {
    /**
     * A TreeSet per method: interceptors must be Comparable, are kept in their natural order, and
     * two that compare equal collapse into one.
     */
    private final Map<Method, Set<InterceptorAspect>> interceptors = 
        new HashMap<Method, Set<InterceptorAspect>>();
    private final Map<Class<?>, MixinAspect> mixins = new HashMap<Class<?>, MixinAspect>();
    private final Set<Class<?>> interfaceClasses = new HashSet<Class<?>>();
    private final Set<Class<?>> mixinInterfaceClasses = new HashSet<Class<?>>();
    private final Class<?> originalClass;
    private CallbackFactory[] callbackFactories;
    private CallbackFilterImpl callbackFilter;
    private Object proxyKey;

    public AspectizedClassImpl(Class<?> originalClass) {
        this.originalClass = originalClass;
        // AspectProxy is always present, so a size of 1 means no interface or mixin was woven.
        // weaved() depends on this.
        interfaceClasses.add(AspectProxy.class);
    }

    // Add an interceptor for this class to target the specified method
    public void addInterceptor(Method method, InterceptorAspect interceptor) {
        // AspectProxy methods are routed to their own callback and are never intercepted.
        if (method.getDeclaringClass() == AspectProxy.class) {
            return;
        }
        Set<InterceptorAspect> interceptorSet = interceptors.get(method);
        if (interceptorSet == null) {
            interceptorSet = new TreeSet<InterceptorAspect>();
            interceptors.put(method, interceptorSet);
        }
        interceptorSet.add(interceptor);
    }

    // Add an interface for this class
    public void addInterface(InterfaceAspect interfce) {
        interfaceClasses.add(interfce.getAspectClass());
    }

    // Add a new mixin for this class
    public void addMixin(MixinAspect mixin) {
        // The mixin interface is implemented by the proxy and is also tracked separately for
        // getMethods.
        interfaceClasses.add(mixin.getInterfaceClass());
        mixinInterfaceClasses.add(mixin.getInterfaceClass());
        doAddMixin(mixin.getInterfaceClass(), mixin);
    }

    // Instantiate an instance of this aspectized class
    public Object newInstance() {
        return newInstance(new Class[0], new Object[0]);
    }

    // Instantiate an instance of this aspectized class
    public Object newInstance(Class<?>[] parameterTypes, Object[] parameters) {
        // With nothing woven, a plain instance is returned and no proxy class is generated.
        if (!weaved()) {
            if (Modifier.isAbstract(originalClass.getModifiers())) {
                throw new AspectRuntimeException("Class " + originalClass.getName() +
                        " is interface or abstract class, " +
                        "and doesn't weaved by the mixins, so it can't be instantiated.");
            }
            return ClassUtils.newInstance(originalClass, parameterTypes, parameters);
        }
        initialize();

        // Proxy classes are cached per original class, interfaces and filter, so runtimes that
        // weave one class differently get their own. Each instance gets fresh callbacks.
        return ClassUtils.newProxy(proxyKey, originalClass, interfaceClasses, callbackFilter,
                                   createCallbacks(), parameterTypes, parameters);
    }

    // Get the original handled class
    public Class<?> getOriginalClass() {
        return originalClass;
    }

    // Get the interceptor for the specified method
    public Set<InterceptorAspect> getInterceptors(Method method) {
        return interceptors.get(method);
    }

    // Get the mixin for the specified interface
    public MixinAspect getMixin(Class<?> clazz) {
        return mixins.get(clazz);
    }

    // Get all methods from all interfaces of this class
    public Set<Method> getMethods() {
        Set<Method> methods = new HashSet<Method>(Arrays.asList(originalClass.getMethods()));
        for(Class<?> mixinClass : mixinInterfaceClasses) {
            if (!mixinClass.isAssignableFrom(originalClass)) {
            	methods.addAll(Arrays.asList(mixinClass.getMethods()));
            }
        }
        return methods;
    }

    // Initialize this aspectized class
    private synchronized void initialize() {
        // Built once; interceptors or mixins added after the first woven instance are never
        // routed. There is one slot per intercepted method, one per mixin key, one for the
        // original class and one for AspectProxy. For example, 2 intercepted methods plus a mixin
        // interface with one superinterface give 2 + 2 + 2 = 6 slots.
        if (callbackFactories == null) {
            if (originalClass.isInterface()) {
                interfaceClasses.add(originalClass);
            }
            callbackFactories = new CallbackFactory[interceptors.size() + mixins.size() + 2];
            callbackFilter = new CallbackFilterImpl();

            int index = 0;
            for (Map.Entry<Method, Set<InterceptorAspect>> entry : interceptors.entrySet()) {
                // The filter checks methods before classes, so an intercepted method overrides the
                // route of its declaring class.
                callbackFilter.addMethod(entry.getKey(), index);
                callbackFactories[index++] =
                    CallbackFactory.forInterceptor(this, entry.getKey(), entry.getValue());
            }

            for (Map.Entry<Class<?>, MixinAspect> entry : mixins.entrySet()) {
                callbackFilter.addClass(entry.getKey(), index);
                callbackFactories[index++] =
                    CallbackFactory.forMixin(this, (MixinAspectImpl) entry.getValue());
            }

            // The whole superclass chain, Object included, shares the single original-class slot.
            // An interface has no chain of its own: only Object's methods go there.
            for(Class<?> clazz = originalClass.isInterface() ? Object.class : originalClass;
                    clazz != null; clazz = clazz.getSuperclass()) {
                callbackFilter.addClass(clazz, index);
            }
            callbackFactories[index++] = CallbackFactory.forOriginalClass();

            callbackFilter.addClass(AspectProxy.class, index);
            callbackFactories[index++] =
                CallbackFactory.forAspectProxy(
                    interfaceClasses.toArray(new Class[interfaceClasses.size()]),
                    callbackFilter);
            proxyKey = ClassUtils.getProxyKey(originalClass, interfaceClasses, callbackFilter);
        }
    }

    // Adds the mixins to this aspectized class
    private void doAddMixin(Class<?> clazz, MixinAspect mixin) {
        // Throws when a mixin's own interface was added before. A superinterface reached again,
        // by two branches of one hierarchy or from a second mixin, stays with the first.
        if (mixins.containsKey(clazz)) {
            if (clazz != mixin.getInterfaceClass()) {
                return;
            }
            throw new AspectRuntimeException("The mixin with interface " +
                                             mixin.getInterfaceClass().getName() +
                                             " has been added.");
        }

        mixins.put(clazz, mixin);
        Class<?>[] clazzInterfaces = clazz.getInterfaces();
        for (int i = 0; i < clazzInterfaces.length; i++) {
            doAddMixin(clazzInterfaces[i], mixin);
        }
    }

    /** Get the callbacks for instances of this aspectized class */
    private Callback[] createCallbacks() {
        RuntimeAspectInstanceFactory factory = 
            new RuntimeAspectInstanceFactory(originalClass);
        Callback[] callbacks = new Callback[callbackFactories.length];
        for(int i = 0; i < callbackFactories.length; ++i) {
            callbacks[i] = callbackFactories[i].getCallback(factory);
        }
        return callbacks;
    }
    
    // Check whether aspectized class weaved
    private boolean weaved() {
        // More than one, because AspectProxy is always in the set.
        return interceptors.size() > 0 || interfaceClasses.size() > 1;
    }
}
