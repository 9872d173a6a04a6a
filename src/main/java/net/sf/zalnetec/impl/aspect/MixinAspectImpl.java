package net.sf.zalnetec.impl.aspect;

import net.sf.zalnetec.framework.AspectizedClass;
import net.sf.zalnetec.framework.MixinAspect;

/** Mixin aspect: the aspect class implements the interface class for the matched classes. */
public class MixinAspectImpl extends RuntimeAspectImpl implements MixinAspect {
    private Class<?> interfaceClass;

    // Add this mixin to the class when the pointcut matches it
    public void weave(AspectizedClass clazz) {
        if (getPointcut().matches(clazz.getOriginalClass())) {
            clazz.addMixin(this);
        }
    }

    // Get the interface class for this mixin
    public Class<?> getInterfaceClass() {
        return interfaceClass;
    }

    // Set the interface class for this mixin
    public void setInterfaceClass(Class<?> clazz) {
        this.interfaceClass = clazz;
    }
}
