/*
 * Creates aspect instances. A concrete aspect class is built directly from the given constructor
 * arguments. An abstract one gets a cglib subclass that also implements AspectProxy, and
 * CallbackFilterImpl sends each of its methods to one of five callbacks by array position. The
 * first proxy for a class is cached as a Factory, and later requests reuse its callbacks. Most
 * callbacks read the thread's current InvocationImpl, so abstract methods only work while an
 * invocation is in progress on that thread.
 */
package net.sf.zalnetec.impl;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Dispatcher;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;
import net.sf.cglib.proxy.NoOp;
import net.sf.zalnetec.AbstractInterceptor;
import net.sf.zalnetec.AspectRuntimeException;
import net.sf.zalnetec.framework.AspectFactory;
import net.sf.zalnetec.util.ClassUtils;

/**
 * Default implementation of AspectFactory interface. Using cglib to create aspect instance.
 */
public class DefaultAspectFactory implements AspectFactory {
    
    
    /**
     * Passed both to the Enhancer and to the AspectProxy callback factory, so the generated class
     * implements AspectProxy and the callback serves those same methods.
     */
    private static final Class<?>[] interfaceClasses = { AspectProxy.class };
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object newInstance(Class<?> aspectClass) {
        return newInstance(aspectClass, new Class[0], new Object[0]);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object newInstance(Class<?> aspectClass, Class<?>[] argTypes, Object[] args) {
        // Concrete classes have no abstract methods to fill in, so no proxy is needed.
        if (!Modifier.isAbstract(aspectClass.getModifiers())) {
            return ClassUtils.newInstance(aspectClass, argTypes, args);
        }
        
        // The cache is keyed by the aspect class, so the Enhancer setup runs only for the first
        // instance of each class.
        Factory proxyFactory = ClassUtils.getProxyFactory(aspectClass);
        
        if (proxyFactory == null) {
            CallbackFilterImpl f = new CallbackFilterImpl(aspectClass);
            
            Enhancer e = new Enhancer();
            e.setSuperclass(aspectClass);
            e.setInterfaces(interfaceClasses);
            e.setClassLoader(ClassUtils.getClassLoader());
            // The array order is a contract with CallbackFilterImpl.accept: index 0 calls the
            // superclass, 1 delegates to the current proxy, 2 resolves getters, 3 handles
            // AspectProxy methods and 4 exposes the current invocation.
            e.setCallbacks(new Callback[] {
                    new SelfCallback(),
                    new ProxyCallback(),
                    new GetterCallback(),
                    CallbackFactory.forAspectProxy(interfaceClasses, f).getCallback(null),
                    new AbstractInterceptorCallback()
                    });
            e.setCallbackFilter(f);
            
            // The created proxy is itself a Factory, so it is returned as the first instance and
            // also cached as the template for later ones.
            Factory factory = (Factory) e.create(argTypes, args);
            
            ClassUtils.putProxyFactory(aspectClass, factory);
            
            return factory;    
        } else {
            // Reuses the cached callbacks; they keep no per-instance state and look everything up
            // per call.
            return proxyFactory.newInstance(argTypes, args, proxyFactory.getCallbacks());
        }
    }
    
    
    private static class CallbackFilterImpl implements CallbackFilter, Serializable {
        
        private static final long serialVersionUID = 1L;
        
        
        private Class<?> implementationClass;
        
        
        public CallbackFilterImpl(Class<?> implementationClass) {
            this.implementationClass = implementationClass;
        }
        
        /**
         * Returns an index into the callback array passed to setCallbacks.
         */
        public int accept(Method method) {
            // Implemented methods map to the NoOp callback, which runs the superclass code
            // unchanged.
            if (!Modifier.isAbstract(method.getModifiers()))
                return 0;
            
            Class declaringClass = method.getDeclaringClass();
            
            if (this.implementationClass == declaringClass) {
                // Abstract methods declared on the aspect class itself must be getters; any other
                // name fails while the proxy class is being generated.
                if (method.getName().startsWith("get"))
                    return 2;
                else
                    throw new AspectRuntimeException();
            } else if (AspectProxy.class == declaringClass) {
                return 3;
            } else if (declaringClass.isAssignableFrom(AbstractInterceptor.class)) {
                return 4;
            } else {
                // Remaining abstract methods, from other supertypes, are forwarded to the proxy of
                // the current invocation.
                return 1;
            }
        }
    }
    
    private static class SelfCallback implements NoOp, Serializable {
        
        private static final long serialVersionUID = 1L;
        
        
        public SelfCallback() {
        }
        
    }
    
    
    private static class AbstractInterceptorCallback implements Dispatcher, Serializable {
        
        private static final long serialVersionUID = 1L;
        
        
        public AbstractInterceptorCallback() {
        }
        
        /**
         * As a Dispatcher, this is asked for its target on every call, so each call reaches
         * whichever invocation is current at that moment.
         */
        public Object loadObject() throws Exception {
            return InvocationImpl.getCurrentInvocation();
        }
    }
    
    
    private static class ProxyCallback implements Dispatcher, Serializable {
        
        private static final long serialVersionUID = 1L;
        
        
        public ProxyCallback() {
        }
        
        public Object loadObject() throws Exception {
            return InvocationImpl.getCurrentInvocation().getProxy();
        }
    }
    
    private static class GetterCallback implements MethodInterceptor, Serializable {
        
        private static final long serialVersionUID = 1L;
        
        
        public GetterCallback() {
            
        }
        
        public Object intercept(Object obj, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
            String name = method.getName();
            
            Object currentProxy = InvocationImpl.getCurrentInvocation().getProxy();
            
            // A getter whose return type can hold the current proxy returns the proxy instead of a
            // parameter.
            if (method.getReturnType().isAssignableFrom(currentProxy.getClass())) {
                return currentProxy;
            }
            
            // Strips "get" and lower-cases the next letter, so "getUserName" reads the parameter
            // "userName". A bare "get" has no property name and is rejected.
            if (name.length() > 3) {
                String propertyName =
                    new StringBuffer(name.length() - 3)
                        .append(name.substring(3, 4).toLowerCase(Locale.ENGLISH))
                        .append(name.substring(4))
                        .toString();
                
                return InvocationImpl.getCurrentInvocation().getParameter(propertyName);
            } else {
                throw new AspectRuntimeException("Method " + method.getName() + " is not a getter method.");
            }
        }
    }
}
