/*
 * Holds the mutable state of one intercepted call on a thread: its arguments, method, proxy, an
 * ordered list of interceptor runtime instances and a final target instance. An index marks the
 * active link. proceed() advances the index, invokes that link, and steps back when the link
 * returns, so links nest like a call stack. InvocationHandler fills and restores these fields. The
 * object also serves as the AbstractInterceptor and AOP Alliance MethodInvocation view passed to
 * interceptors.
 */
package net.sf.zalnetec.impl;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.util.List;

import net.sf.cglib.proxy.MethodProxy;
import net.sf.zalnetec.AbstractInterceptor;
import net.sf.zalnetec.AspectRuntimeException;

import org.aopalliance.intercept.MethodInvocation;

public class InvocationImpl implements AbstractInterceptor, MethodInvocation {
    /**
     * One invocation per thread, so concurrent calls on different threads never share chain state.
     */
    private static final ThreadLocal<InvocationImpl> invocationHolder = new ThreadLocal<>();
    
    /**
     * -1 means no link is active; the first proceed() moves the index to 0.
     */
    private static final short INITIAL_INDEX = -1;
    
    
    private Object[] arguments;
    private short currentIndex = INITIAL_INDEX;
    private List interceptorAspectInstances;
    private RuntimeInstance targetInstance;
    private Method method;
    private MethodProxy methodProxy;
    private Object proxy;
    
    
    public static InvocationImpl getCurrentInvocation() {
        return invocationHolder.get();
    }
    
    public static void setCurrentInvocation(InvocationImpl invocation) {
        invocationHolder.set(invocation);
    }
    
    
    @Override
    public Object proceed() throws Throwable {
        // With two interceptors, indexes 0 and 1 select them and index 2 selects the target
        // instance.
        ++currentIndex;
        
        try {
            return getCurrentRuntimeInstance().invoke(this);
        } finally {
            // Undone in finally so that once the outermost proceed returns, the index is back to
            // -1 and isDirty() reports false.
            --currentIndex;
        }
    }
    
    @Override
    public Object execute() throws Throwable {
        throw new AspectRuntimeException(
            "Method execute() of interface " + AbstractInterceptor.class.getName()
            + " has not been implemented.");
    }
    
    public boolean isDirty() {
        return currentIndex != INITIAL_INDEX;
    }
    
    private RuntimeInstance getCurrentRuntimeInstance() {
        // Any index at or past the end of the interceptor list selects the target instance.
        if (currentIndex < interceptorAspectInstances.size()) {
            return (RuntimeInstance) interceptorAspectInstances.get(currentIndex);
        } else {
            return targetInstance;
        }
    }
    
    @Override
    public Object getParameter(String name) {
        return getCurrentRuntimeInstance().getParameter(name);
    }
    
    public boolean isOnInterceptor() {
        return currentIndex < interceptorAspectInstances.size();
    }
    
    public boolean allowRecursion() {
        return getCurrentRuntimeInstance().allowRecursiveInvocation();
    }
    
    
    @Override
    public Object[] getArguments() {
        return arguments;
    }
    
    public short getCurrentIndex() {
        return currentIndex;
    }

    public List getInterceptorAspectInstances() {
        return interceptorAspectInstances;
    }

    public RuntimeInstance getTargetInstance() {
        return targetInstance;
    }

    @Override
    public Method getMethod() {
        return method;
    }

    public MethodProxy getMethodProxy() {
        return methodProxy;
    }

    @Override
    public Object getProxy() {
        return proxy;
    }
    
    public Object getThis() {
        return getProxy();
    }
    
    public AccessibleObject getStaticPart() {
        return getMethod();
    }
    
    
    public void setArguments(Object[] arguments) {
        this.arguments = arguments;
    }
    
    public void setCurrentIndex(short currentIndex) {
        this.currentIndex = currentIndex;
    }
    
    public void resetCurrentIndex() {
        currentIndex = INITIAL_INDEX;
    }

    public void setInterceptorAspectInstances(List interceptorAspectInstances) {
        this.interceptorAspectInstances = interceptorAspectInstances;
    }

    public void setTargetInstance(RuntimeInstance targetInstance) {
        this.targetInstance = targetInstance;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setMethodProxy(MethodProxy methodProxy) {
        this.methodProxy = methodProxy;
    }

    public void setProxy(Object proxy) {
        this.proxy = proxy;
    }
}
