/*
 * Builds an aspect runtime by hand, adds an interceptor on Greeter.greet and a Named mixin on
 * Greeter, then creates a woven Greeter and uses both aspects. The object from newInstance can be
 * cast to Named even though Greeter doesn't implement it, because the mixin adds that interface to
 * the generated object; greet then runs through Shouting.
 */
package net.sf.zalnetec.example;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

import net.sf.zalnetec.framework.AspectRuntime;
import net.sf.zalnetec.impl.AspectRuntimeImpl;
import net.sf.zalnetec.impl.Pointcuts;
import net.sf.zalnetec.impl.aspect.BaseInterceptorAspectImpl;
import net.sf.zalnetec.impl.aspect.MixinAspectImpl;

/** Weaves an interceptor and a mixin into a Greeter and prints what they did. */
public class Example {
    public static class Greeter {
        public String greet(String who) {
            return "Hello, " + who;
        }
    }

    public interface Named {
        String getName();

        void setName(String name);
    }

    public static class NamedMixin implements Named {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Prints before proceeding and uppercases whatever the rest of the chain returns, so "Hello,
     * world" comes back as "HELLO, WORLD".
     */
    public static class Shouting implements MethodInterceptor {
        public Object invoke(MethodInvocation invocation) throws Throwable {
            System.out.println("before " + invocation.getMethod().getName());
            return invocation.proceed().toString().toUpperCase();
        }
    }

    public static void main(String[] args) {
        AspectRuntime runtime = new AspectRuntimeImpl();

        BaseInterceptorAspectImpl interceptor = new BaseInterceptorAspectImpl();
        interceptor.setAspectClass(Shouting.class);
        interceptor.setPointcut(Pointcuts.byRegexp(".*Greeter", "greet"));
        runtime.addInterceptor(interceptor);

        MixinAspectImpl mixin = new MixinAspectImpl();
        mixin.setAspectClass(NamedMixin.class);
        mixin.setInterfaceClass(Named.class);
        // Instance scope gives each woven Greeter its own NamedMixin, so the name set below
        // belongs to this greeter alone.
        mixin.setScope(MixinAspectImpl.INSTANCE_SCOPE);
        mixin.setPointcut(Pointcuts.byRegexp(".*Greeter", null));
        runtime.addMixin(mixin);

        Greeter greeter = (Greeter) runtime.newInstance(Greeter.class);
        ((Named) greeter).setName("world");
        System.out.println(greeter.greet(((Named) greeter).getName()));
    }
}
