package net.sf.zalnetec.impl.aspect;

import net.sf.zalnetec.framework.AspectizedClass;
import net.sf.zalnetec.framework.InterfaceAspect;

/**
 * Interface aspect: the matched classes implement the aspect class, an interface that they
 * already fulfil with their own methods.
 */
public class InterfaceAspectImpl extends AspectImpl implements InterfaceAspect {
    // Add the interface to the class when the pointcut matches it
    public void weave(AspectizedClass clazz) {
        if (getPointcut().matches(clazz.getOriginalClass())) {
            clazz.addInterface(this);
        }
    }
}
