package net.sf.zalnetec.impl.aspect;

import java.lang.reflect.Method;

import net.sf.zalnetec.framework.AspectizedClass;
import net.sf.zalnetec.framework.InterceptorAspect;

/**
 * Interceptor aspect. Interceptors are ordered by precedence: the lowest runs first, outermost.
 * Two interceptors of one method with the same precedence compare equal and only the first is
 * kept.
 */
public class BaseInterceptorAspectImpl extends RuntimeAspectImpl
        implements InterceptorAspect, Comparable<InterceptorAspect> {
    private int precedence;

    // Add this interceptor to each method of the class that the pointcut matches
    public void weave(AspectizedClass clazz) {
        for (Method method : clazz.getMethods()) {
            if (getPointcut().matches(clazz.getOriginalClass(), method)) {
                clazz.addInterceptor(method, this);
            }
        }
    }

    // Get the precedence of this interceptor aspect
    public int getPrecedence() {
        return precedence;
    }

    // Set the new precedence of this interceptor aspect
    public void setPrecedence(int precedence) {
        this.precedence = precedence;
    }

    // Order by precedence
    public int compareTo(InterceptorAspect other) {
        return Integer.compare(precedence, other.getPrecedence());
    }
}
