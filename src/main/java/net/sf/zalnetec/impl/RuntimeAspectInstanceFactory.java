package net.sf.zalnetec.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.sf.zalnetec.framework.RuntimeAspect;

/**
 * Gives the runtime aspect instances of one original class according to the aspects' scopes.
 * The instance scope is kept per factory, so one factory serves one aspectized object; the other
 * scopes are shared by all factories.
 */
public class RuntimeAspectInstanceFactory {
    // Class, thread and JVM scoped instances, keyed by aspect and, for the class scope, class
    private static final Map<Object, RuntimeAspectInstance> sharedInstances =
        new HashMap<Object, RuntimeAspectInstance>();

    private final Map<Object, RuntimeAspectInstance> instances =
        new HashMap<Object, RuntimeAspectInstance>();
    private final Class<?> originalClass;

    public RuntimeAspectInstanceFactory(Class<?> originalClass) {
        this.originalClass = originalClass;
    }

    /**
     * Get the runtime instance of the aspect. A thread-scoped instance keeps one aspect object per
     * thread itself; a scope never set is the class scope.
     */
    public RuntimeAspectInstance getRuntimeAspectInstance(RuntimeAspect aspect) {
        String scope = aspect.getScope();
        Map<Object, RuntimeAspectInstance> cache = sharedInstances;
        Object key = aspect;
        if (RuntimeAspect.INSTANCE_SCOPE.equals(scope)) {
            cache = instances;
        } else if (!RuntimeAspect.THREAD_SCOPE.equals(scope) &&
                   !RuntimeAspect.JVM_SCOPE.equals(scope)) {
            key = Arrays.asList(aspect, originalClass);
        }

        synchronized (cache) {
            RuntimeAspectInstance instance = cache.get(key);
            if (instance == null) {
                instance = new RuntimeAspectInstance(aspect);
                cache.put(key, instance);
            }
            return instance;
        }
    }
}
