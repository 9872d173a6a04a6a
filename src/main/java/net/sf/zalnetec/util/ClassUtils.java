package net.sf.zalnetec.util;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;
import net.sf.cglib.reflect.FastClass;
import net.sf.cglib.reflect.FastMethod;

/**
 * AOP 工具类
 */
public class ClassUtils {
    /**
     * A plain HashMap, so every read and write goes through a block synchronized on this map.
     * Keyed by a class, or by whatever else tells one proxy class from another.
     */
    private static final Map<Object, Factory> proxyFactories = new HashMap<Object, Factory>();

    private ClassUtils() {
    }

    public static ClassLoader getClassLoader() {
        // Uses the calling thread's context loader, so results can differ between threads.
        return Thread.currentThread().getContextClassLoader();
    }

    public static Object newInstance(Class<?> type) {
        try {
            return getFastClass(type).newInstance();
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object newInstance(Class<?> type, Class<?>[] parameterTypes, Object[] args) {
        try {
            return getFastClass(type).newInstance(parameterTypes, args);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public static Class<?> loadClass(String name) {
        try {
            return ClassUtils.getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static FastClass getFastClass(Class<?> type) {
        return FastClass.create(ClassUtils.getClassLoader(), type);
    }

    public static FastMethod getFastMethod(Class<?> type, String name, Class<?>[] parameterTypes) {
        return ClassUtils.getFastClass(type).getMethod(name, parameterTypes);
    }

    public static Object invokeFastMethod(FastMethod method, Object instance, Object[] args) throws Throwable {
        try {
            return method.invoke(instance, args);
        } catch (InvocationTargetException e) {
            // Rethrows the invoked method's own exception rather than the reflection wrapper, so
            // callers see what the target threw.
            throw e.getTargetException();
        }
    }

    // The cache key of a proxy class: its original class, its interfaces in any order, its filter
    public static Object getProxyKey(Class<?> type, Collection<Class<?>> interfaces, Object filter) {
        return Arrays.asList(type, new HashSet<Class<?>>(interfaces), filter);
    }

    /**
     * Make a proxy of the class cached under the key. The first call generates the class, and its
     * instance doubles as the Factory; later calls reuse that Factory with the given callbacks.
     */
    public static Object newProxy(Object key, Class<?> superclass, Collection<Class<?>> interfaces,
                                  CallbackFilter filter, Callback[] callbacks,
                                  Class<?>[] parameterTypes, Object[] args) {
        Factory factory = getProxyFactory(key);
        if (factory != null) {
            return factory.newInstance(parameterTypes, args, callbacks);
        }

        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(superclass);
        enhancer.setInterfaces(interfaces.toArray(new Class[interfaces.size()]));
        enhancer.setCallbackFilter(filter);
        enhancer.setCallbacks(callbacks);
        enhancer.setClassLoader(getClassLoader());
        factory = (Factory) enhancer.create(parameterTypes, args);
        putProxyFactory(key, factory);
        return factory;
    }

    public static void putProxyFactory(Object key, Factory factory) {
        synchronized (proxyFactories) {
            // The first factory registered for a key is kept; later calls for the same key are
            // ignored.
            if (!proxyFactories.containsKey(key)) proxyFactories.put(key, factory);
        }
    }

    public static Factory getProxyFactory(Object key) {
        synchronized (proxyFactories) {
            return proxyFactories.get(key);
        }
    }
}
