package net.sf.zalnetec.framework;

/** Represent an aspect. */
public interface Aspect {
    // Weave the aspect with the aspectized target
    void weave(AspectizedClass clazz);

    // Get the aspect class
    Class<?> getAspectClass();

    // Get the pointcut expression for the aspect
    Pointcut getPointcut();

    // Set the pointcut for the aspect
    void setPointcut(Pointcut pointcut);

    // Set the class of the aspect
    void setAspectClass(Class<?> clazz);
}
