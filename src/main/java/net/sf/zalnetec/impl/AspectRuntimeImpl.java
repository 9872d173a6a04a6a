package net.sf.zalnetec.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.zalnetec.config.Configuration;
import net.sf.zalnetec.framework.AspectFactory;
import net.sf.zalnetec.framework.AspectRuntime;
import net.sf.zalnetec.framework.AspectizedClass;
import net.sf.zalnetec.framework.InterceptorAspect;
import net.sf.zalnetec.framework.InterfaceAspect;
import net.sf.zalnetec.framework.MixinAspect;
import net.sf.zalnetec.util.ClassUtils;

/** Implementation of aspect runtime. */
public class AspectRuntimeImpl implements AspectRuntime {
    private final Set<InterceptorAspect> interceptors = new HashSet<InterceptorAspect>();
    private final Set<MixinAspect> mixins = new HashSet<MixinAspect>();
    private final Set<InterfaceAspect> interfaces = new HashSet<InterfaceAspect>();
    /**
     * Woven classes keyed by original class. Once a class is cached here, aspects added later are
     * never woven into it.
     */
    private final Map<Class<?>, AspectizedClass> aspectizedClasses = 
        new HashMap<Class<?>, AspectizedClass>();

    public AspectRuntimeImpl() {
        this(null);
    }

    // Construct an AspectRuntime with configurator
    public AspectRuntimeImpl(Configuration configurator) {
        this(configurator, null);
    }

    /**
     * Construct an AspectRuntime with configurator and aspect factory
     *
     * @param configurator Configurator for the aspect registry. If null, no
     *                   aspects will be seen.
     * @param aspectFactory AspectFactory to be used for aspect creation. If
     *                      null, the existing aspect factory for the aspect
     *                      runtime is used.
     */
    public AspectRuntimeImpl(Configuration configurator,
                             AspectFactory aspectFactory) {
        // Configuration runs first, so a non-null aspectFactory passed here replaces any factory
        // set while configuring.
        if (configurator != null) {
            configurator.configure(this);
        }

        if (aspectFactory != null) {
            setAspectFactory(aspectFactory);
        }
    }
    
    /**
     * Construct a new instance of the specified class.
     * 
     * @param clazz the class to instantiate.
     */
    public Object newInstance(Class<?> clazz) {
    	// Empty arrays select the no-argument constructor.
    	return newInstance(clazz, new Class[0], new Object[0]);
    }
    
    /**
     * Construct a new instance of the specified class.
     * 
     * @param className the name of the class to instantiate.
     */
    public Object newInstance(String className) {
		return newInstance(ClassUtils.loadClass(className));    
	}

    /**
     * Construct a new instance of the specified class using the constructor
     * with parameterTypes and initargs.
     * 
     * @param className name of the class
     * @param parameterTypes the parameter types of the constructor 
     * @param initargs the parameters used to initialize
     */
    public Object newInstance(String className,
                              Class<?>[] parameterTypes,
                              Object[] initargs) {
        return newInstance(ClassUtils.loadClass(className), parameterTypes, initargs);
    }

    /**
     * Construct a new instance of the specified class using the constructor
     * with parameterTypes and initargs.
     * 
     * @param clazz the class
     * @param parameterTypes the parameter types of the constructor 
     * @param initargs the parameters used to initialize 
     */
    public Object newInstance(
		Class<?> clazz, 
		Class<?>[] parameterTypes, 
		Object[] initargs) {
	    
        AspectizedClass aspectizedClass;
        // The lock makes lookup and weaving one step, so each class is woven and cached once.
        // Instantiation below runs outside it.
        synchronized (this) {
            aspectizedClass = aspectizedClasses.get(clazz);
            if (aspectizedClass == null) {
                aspectizedClass = new AspectizedClassImpl(clazz); 
                // Interfaces and mixins are woven before interceptors, so the mixin interfaces are
                // already registered on the class when interceptors weave.
                for(InterfaceAspect interfce : interfaces) {
                    interfce.weave(aspectizedClass);
                }

                for(MixinAspect mixin : mixins) {
                    mixin.weave(aspectizedClass);
                }

                for(InterceptorAspect interceptor : interceptors) {
                	interceptor.weave(aspectizedClass);
            	}

                aspectizedClasses.put(clazz, aspectizedClass);
            }
        }
        return aspectizedClass.newInstance(parameterTypes, initargs);
    }

    /** Adds a new interceptor */
    public void addInterceptor(InterceptorAspect interceptor) {
        // Added to a plain HashSet without locking. Only classes not yet cached see the new
        // aspect.
        this.interceptors.add(interceptor);
    }
    
    /** Adds a new mixin */
    public void addMixin(MixinAspect mixin) {
        this.mixins.add(mixin);
    }

    /** Adds a new interface for a class */
    public void addInterface(InterfaceAspect interfce) {
        this.interfaces.add(interfce);
    }

    /** Set the AspectFactory */
    public void setAspectFactory(AspectFactory aspectFactory) {
        // The factory is held statically by RuntimeAspectInstance, so it is shared with every
        // other runtime.
        RuntimeAspectInstance.setAspectFactory(aspectFactory);
    }

    /** Get the AspectFactory */
    public AspectFactory getAspectFactory() {
        return RuntimeAspectInstance.getAspectFactory();
    }
}
