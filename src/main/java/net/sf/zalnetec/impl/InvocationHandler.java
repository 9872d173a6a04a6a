/*
 * Intercepts calls on target proxies and runs them through the interceptor chain using one
 * InvocationImpl per thread. The first call on a thread creates that object and stores it in the
 * thread-local. If a chain is already running (the object is dirty), a nested call may be rejected
 * as recursion, or passed on to the next link when an interceptor re-enters the same method.
 * Otherwise the outer chain's state is saved, a fresh chain runs on the same object, and the state
 * is restored afterwards.
 */
package net.sf.zalnetec.impl;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;
import net.sf.zalnetec.AspectRuntimeException;

public class InvocationHandler implements MethodInterceptor, Serializable {
    
    private static final long serialVersionUID = 1L;
    
    
    /**
     * Interceptor runtime instances, run in list order before the target.
     */
    private List interceptorAspectInstances;
    /**
     * Last link of the chain; null when built with the single-argument constructor.
     */
    private RuntimeInstance targetInstance;
    
    
    public InvocationHandler(List interceptorAspectInstances) {
        this.interceptorAspectInstances = interceptorAspectInstances;
    }
    
    public InvocationHandler(List interceptorAspectInstances,
            RuntimeInstance targetInstance) {
        this.interceptorAspectInstances = interceptorAspectInstances;
        this.targetInstance = targetInstance;
    }
    
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
        InvocationImpl currentInvocation = InvocationImpl.getCurrentInvocation();
        
        if (currentInvocation == null) {
            currentInvocation = new InvocationImpl();
            InvocationImpl.setCurrentInvocation(currentInvocation);
        } else {
            if (currentInvocation.isDirty()) {
                // The same Method object is being called again while its own chain is still
                // active.
                if (method == currentInvocation.getMethod()) {
                    // Whichever link is active at the moment decides whether re-entry is allowed.
                    if (!currentInvocation.allowRecursion()) {
                        throw new AspectRuntimeException(
                            "You have recursively invoked the method "
                            + method.getName() + ", it will cause stack to be overflow.");
                    }
                    
                    // An interceptor calling the same method again is treated as proceed(), so the
                    // chain moves to the next link instead of starting over.
                    if (currentInvocation.isOnInterceptor()) {
                        return currentInvocation.proceed();
                    }
                }
                
                
                // The thread shares a single InvocationImpl, so the outer chain's fields must be
                // saved before a nested call overwrites them.
                Object[] prevArguments = currentInvocation.getArguments();
                short prevCurrentIndex = currentInvocation.getCurrentIndex();
                Method prevMethod = currentInvocation.getMethod();
                MethodProxy prevMethodProxy = currentInvocation.getMethodProxy();
                Object prevProxy = currentInvocation.getProxy();
                List prevInterceptorAspectInstances = currentInvocation.getInterceptorAspectInstances();
                RuntimeInstance prevTargetInstance = currentInvocation.getTargetInstance();
                
                currentInvocation.setArguments(args);
                currentInvocation.resetCurrentIndex();
                currentInvocation.setInterceptorAspectInstances(interceptorAspectInstances);
                currentInvocation.setMethod(method);
                currentInvocation.setMethodProxy(methodProxy);
                currentInvocation.setTargetInstance(targetInstance);
                currentInvocation.setProxy(obj);
                
                try {
                    return currentInvocation.proceed();
                } finally {
                    currentInvocation.setArguments(prevArguments);
                    currentInvocation.setCurrentIndex(prevCurrentIndex);
                    currentInvocation.setInterceptorAspectInstances(prevInterceptorAspectInstances);
                    currentInvocation.setMethod(prevMethod);
                    currentInvocation.setMethodProxy(prevMethodProxy);
                    currentInvocation.setTargetInstance(prevTargetInstance);
                    currentInvocation.setProxy(prevProxy);
                }
            }
        }
        
        // Reached for a new thread or after a chain has finished, when the index is back at its
        // initial value and nothing needs saving.
        currentInvocation.setArguments(args);
        currentInvocation.resetCurrentIndex();
        currentInvocation.setInterceptorAspectInstances(interceptorAspectInstances);
        currentInvocation.setMethod(method);
        currentInvocation.setMethodProxy(methodProxy);
        currentInvocation.setTargetInstance(targetInstance);
        currentInvocation.setProxy(obj);
        
        return currentInvocation.proceed();
    }
}
