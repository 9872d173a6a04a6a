/*
 * Singleton end-of-chain instance that runs the intercepted class's own implementation of the
 * method. It has no parameters and always permits recursive calls.
 */
package net.sf.zalnetec.impl;

import net.sf.zalnetec.AspectRuntimeException;

public class OriginalClassInstance implements RuntimeInstance {
    
    private static final long serialVersionUID = 1L;
    
    
    private static final OriginalClassInstance instance = new OriginalClassInstance();
    
    
    private OriginalClassInstance() {
    }
    
    
    public static OriginalClassInstance instance() {
        return instance;
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object getParameter(String name) {
        throw new AspectRuntimeException("Original class has no parameter.");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke(InvocationImpl invocation) throws Throwable {
        // invokeSuper runs the superclass body directly on the proxy, so the call does not pass
        // through the interceptor again.
        return invocation.getMethodProxy().invokeSuper(invocation.getProxy(), invocation.getArguments());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowRecursiveInvocation() {
        // Re-entering the original method is never rejected by the recursion check in
        // InvocationHandler.
        return true;
    }
}
