package net.sf.zalnetec.framework;

import java.lang.reflect.Method;

/**
 * Represents a pointcut that is a condition constraint for matching
 * the class and its methods.
 * <p>
 * A Pointcut is a expression that constraints join points.
 */
public interface Pointcut {
    /**
     * Check a class whether matches the pointcut.
     *
     * @param clazz the class to be checked.
     * @return <code>true</code> if the class represented matches the pointcut.
     */
    boolean matches(Class<?> clazz);

    /**
     * Check a method in a class whether matches the pointcut.
     *
     * @param clazz the class to be checked.
     * @param method the method to be checked.
     * @return <code>true</code> if the method in the specified class matches
     * the pointcut.
     */
    boolean matches(Class<?> clazz, Method method);
}
