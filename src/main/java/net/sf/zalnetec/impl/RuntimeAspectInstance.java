package net.sf.zalnetec.impl;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aopalliance.intercept.MethodInterceptor;

import net.sf.cglib.reflect.FastMethod;
import net.sf.zalnetec.AbstractInterceptor;
import net.sf.zalnetec.framework.AspectFactory;
import net.sf.zalnetec.framework.InterceptorAspect;
import net.sf.zalnetec.framework.RuntimeAspect;
import net.sf.zalnetec.util.ClassUtils;

/**
 * The runtime instance of one aspect. It keeps the aspect object, made through the static
 * AspectFactory, or one aspect object per thread for the thread scope.
 */
public class RuntimeAspectInstance implements RuntimeInstance {
    private static final long serialVersionUID = 1L;

    private static AspectFactory aspectFactory = new DefaultAspectFactory();

    private final Class<?> aspectClass;
    private final Map<String, Object> parameters;
    private final boolean interceptor;
    private final Object aspectObject;
    private final ThreadAspectObject threadAspectObject;
    // The mixin object's fast methods, looked up once per invoked method
    private transient volatile Map<Method, FastMethod> fastMethods;

    public RuntimeAspectInstance(RuntimeAspect aspect) {
        this.aspectClass = aspect.getAspectClass();
        this.parameters = aspect.getParameters();
        this.interceptor = aspect instanceof InterceptorAspect;
        if (RuntimeAspect.THREAD_SCOPE.equals(aspect.getScope())) {
            this.aspectObject = null;
            this.threadAspectObject = new ThreadAspectObject(aspectClass);
        } else {
            this.aspectObject = aspectFactory.newInstance(aspectClass);
            this.threadAspectObject = null;
        }
    }

    public static AspectFactory getAspectFactory() {
        return aspectFactory;
    }

    public static void setAspectFactory(AspectFactory factory) {
        aspectFactory = factory;
    }

    // Get the aspect object, of the current thread for the thread scope
    private Object getAspectObject() {
        return threadAspectObject == null ? aspectObject : threadAspectObject.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getParameter(String name) {
        return parameters == null ? null : parameters.get(name);
    }

    /**
     * An interceptor runs its advice; a mixin runs the invoked method on the mixin object.
     */
    @Override
    public Object invoke(InvocationImpl invocation) throws Throwable {
        Object object = getAspectObject();
        if (interceptor) {
            if (object instanceof MethodInterceptor) {
                return ((MethodInterceptor) object).invoke(invocation);
            }
            return ((AbstractInterceptor) object).execute();
        }

        if (fastMethods == null) {
            fastMethods = new ConcurrentHashMap<Method, FastMethod>();
        }
        Method method = invocation.getMethod();
        FastMethod fastMethod = fastMethods.get(method);
        if (fastMethod == null) {
            fastMethod =
                ClassUtils.getFastMethod(aspectClass, method.getName(), method.getParameterTypes());
            fastMethods.put(method, fastMethod);
        }
        return ClassUtils.invokeFastMethod(fastMethod, object, invocation.getArguments());
    }

    /**
     * Re-entry from an interceptor continues its chain; a mixin method that comes back to itself
     * would never end.
     */
    @Override
    public boolean allowRecursiveInvocation() {
        return interceptor;
    }

    // One aspect object per thread; serializable, so a copy starts with no thread's object
    private static class ThreadAspectObject extends ThreadLocal<Object> implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Class<?> aspectClass;

        public ThreadAspectObject(Class<?> aspectClass) {
            this.aspectClass = aspectClass;
        }

        @Override
        protected Object initialValue() {
            return aspectFactory.newInstance(aspectClass);
        }
    }
}
