package net.sf.zalnetec.impl.aspect;

import net.sf.zalnetec.framework.Aspect;
import net.sf.zalnetec.framework.Pointcut;

/** The aspect class and pointcut that every aspect has. */
public abstract class AspectImpl implements Aspect {
    private Class<?> aspectClass;
    private Pointcut pointcut;

    // Get the aspect class
    public Class<?> getAspectClass() {
        return aspectClass;
    }

    // Set the class of the aspect
    public void setAspectClass(Class<?> clazz) {
        this.aspectClass = clazz;
    }

    // Get the pointcut expression for the aspect
    public Pointcut getPointcut() {
        return pointcut;
    }

    // Set the pointcut for the aspect
    public void setPointcut(Pointcut pointcut) {
        this.pointcut = pointcut;
    }
}
