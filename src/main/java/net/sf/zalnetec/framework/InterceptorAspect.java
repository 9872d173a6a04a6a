package net.sf.zalnetec.framework;

/**
 * Represents a crosscut concern defined in an interceptor.
 * <p>
 * An InterceptorAspect is a construct that defines the behavior
 * of an aspect using MethodInterceptor.
 * */
public interface InterceptorAspect extends RuntimeAspect {
    /**
     * Get the precedence of this interceptor aspect. While an object
     * has multiple interceptor aspects that match in the same join 
     * point, the precedence will determine the order to be invoked.
     */
    int getPrecedence();

    // Set the new precedence of this interceptor aspect
    void setPrecedence(int precedence);
}
