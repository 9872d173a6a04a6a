/*
 * Exercises AspectRuntimeImpl end to end: each test builds a fresh runtime, adds interceptor,
 * mixin or interface aspects through the two helper methods or by hand, creates objects with
 * newInstance and checks the returned strings or counts. The nested classes are the woven targets
 * and the aspect classes. Mark, Recorder and Counting leave traces (a class-name prefix, a set of
 * seen instances, a static counter) that let the assertions show which aspect objects ran and in
 * what order. Recorder.seen and Counting.calls are static, so their tests reset them first.
 */
package net.sf.zalnetec.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.junit.Test;

import net.sf.zalnetec.AbstractInterceptor;
import net.sf.zalnetec.AspectRuntimeException;
import net.sf.zalnetec.config.Configuration;
import net.sf.zalnetec.framework.AspectFactory;
import net.sf.zalnetec.framework.AspectRuntime;
import net.sf.zalnetec.framework.Pointcut;
import net.sf.zalnetec.impl.aspect.BaseInterceptorAspectImpl;
import net.sf.zalnetec.impl.aspect.InterfaceAspectImpl;
import net.sf.zalnetec.impl.aspect.MixinAspectImpl;

public class AspectRuntimeTest {
    public static class Plain {
        final String value;
        public Plain() { this("none"); }
        public Plain(String value) { this.value = value; }
    }
    public abstract static class Unwoven {}

    /**
     * Prefixes the simple name of the concrete class, so subclasses A and B mark the result with A
     * or B, and the order of the letters shows the order of the chain.
     */
    public static class Mark implements MethodInterceptor {
        public Object invoke(MethodInvocation invocation) throws Throwable {
            return getClass().getSimpleName() + invocation.proceed();
        }
    }
    public static class A extends Mark {}
    public static class B extends Mark {}
    // Re-enters the intercepted method instead of calling proceed()
    public static class Reenter implements MethodInterceptor {
        public Object invoke(MethodInvocation invocation) throws Throwable {
            return "R" + ((Chained) invocation.getThis()).run();
        }
    }
    public static class Chained {
        public String run() { return "t"; }
        public String other() { return "o"; }
    }

    /**
     * Only execute is written; getPrefix and getTarget, like the AbstractInterceptor methods, are
     * left for the runtime to answer. The test below expects getPrefix to yield the aspect
     * parameter named prefix and getTarget to yield the proxy.
     */
    public abstract static class Prefixing implements AbstractInterceptor {
        public abstract String getPrefix();
        public abstract Greeter getTarget();
        public Object execute() throws Throwable {
            assertSame(getProxy(), getTarget());
            return getPrefix() + getMethod().getName() + getArguments()[0] + ":" + proceed();
        }
    }
    public static class Greeter {
        public String greet(String who) { return "hi " + who; }
    }

    public interface Named {
        String getName();
        void setName(String name);
    }
    public static class NamedMixin implements Named, java.io.Serializable {
        private String name;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }
    public abstract static class Person implements Named {
        public String hello() { return "I am " + getName(); }
    }
    public interface Employee extends Named {}
    /**
     * Rewrites the first argument in place before proceeding, so whatever runs next receives the
     * uppercased value.
     */
    public static class Upper implements MethodInterceptor {
        public Object invoke(MethodInvocation invocation) throws Throwable {
            invocation.getArguments()[0] = ((String) invocation.getArguments()[0]).toUpperCase();
            return invocation.proceed();
        }
    }
    // Leaves getName to the proxy, which comes back to the mixin
    public abstract static class Forgetful implements Named {
        public void setName(String name) {}
    }
    public static class Host {}
    public interface Left extends Named {}
    public interface Right extends Named {}
    public interface Both extends Left, Right {}
    public static class BothMixin extends NamedMixin implements Both {}
    public static class Pair {}

    public interface Sized { int size(); }
    public static class Box { public int size() { return 3; } }

    /**
     * Records each Recorder object that runs; the scope test counts the distinct entries to learn
     * how many aspect objects a scope created.
     */
    public static class Recorder implements MethodInterceptor {
        static final Set<Object> seen = Collections.newSetFromMap(new ConcurrentHashMap<Object, Boolean>());
        public Object invoke(MethodInvocation invocation) throws Throwable {
            seen.add(this);
            return invocation.proceed();
        }
    }
    public static class ScopeA { public void run() {} }
    public static class ScopeB { public void run() {} }

    public static class Factorial {
        public int fact(int n) { return n <= 1 ? 1 : n * fact(n - 1); }
    }
    public static class Counting implements MethodInterceptor {
        static int calls;
        public Object invoke(MethodInvocation invocation) throws Throwable {
            calls++;
            return invocation.proceed();
        }
    }
    public static class Factored { public String run() { return "f"; } }

    /**
     * Builds an interceptor aspect with no scope set, which the runtime treats as the class scope.
     */
    static BaseInterceptorAspectImpl interceptor(Class<?> aspectClass, Pointcut pointcut,
                                                 int precedence) {
        BaseInterceptorAspectImpl aspect = new BaseInterceptorAspectImpl();
        aspect.setAspectClass(aspectClass);
        aspect.setPointcut(pointcut);
        aspect.setPrecedence(precedence);
        return aspect;
    }

    /**
     * Builds an instance-scoped mixin that always supplies Named and matches classes by the given
     * pattern only, with no method pattern.
     */
    static MixinAspectImpl mixin(Class<?> aspectClass, String classRegex) {
        MixinAspectImpl aspect = new MixinAspectImpl();
        aspect.setAspectClass(aspectClass);
        aspect.setInterfaceClass(Named.class);
        aspect.setScope(MixinAspectImpl.INSTANCE_SCOPE);
        aspect.setPointcut(Pointcuts.byRegexp(classRegex, null));
        return aspect;
    }

    /**
     * With no aspects, newInstance returns an object of the plain class itself, by class or by
     * name and with or without constructor arguments. An abstract class with nothing woven into it
     * can't be made, so the runtime throws AspectRuntimeException.
     */
    @Test
    public void newInstanceWithNothingWovenGivesPlainObjects() {
        AspectRuntimeImpl runtime = new AspectRuntimeImpl();
        assertSame(Plain.class, runtime.newInstance(Plain.class).getClass());
        assertEquals("none", ((Plain) runtime.newInstance(Plain.class.getName())).value);
        Plain plain = (Plain) runtime.newInstance(Plain.class.getName(),
                new Class[] { String.class }, new Object[] { "given" });
        assertEquals("given", plain.value);
        try {
            runtime.newInstance(Unwoven.class);
            fail();
        } catch (AspectRuntimeException expected) {
        }
    }

    /**
     * B is added first with precedence 2 and A second with precedence 1; the lower precedence runs
     * outermost, so A wraps B and run() gives "A" + ("B" + "t") = "ABt". The unmatched other()
     * returns "o" untouched.
     */
    @Test
    public void interceptorsRunInPrecedenceOrderOnMatchedMethods() {
        AspectRuntimeImpl runtime = new AspectRuntimeImpl();
        Pointcut run = Pointcuts.byRegexp(".*\\$Chained", "run");
        runtime.addInterceptor(interceptor(B.class, run, 2));
        runtime.addInterceptor(interceptor(A.class, run, 1));
        Chained chained = (Chained) runtime.newInstance(Chained.class);
        assertEquals("ABt", chained.run());
        assertEquals("o", chained.other());

        // Another runtime weaves the same class otherwise, so it gets its own proxy class
        AspectRuntimeImpl second = new AspectRuntimeImpl();
        second.addInterceptor(interceptor(A.class, Pointcuts.byRegexp(".*\\$Chained", "other"), 0));
        Chained another = (Chained) second.newInstance(Chained.class);
        assertEquals("t", another.run());
        assertEquals("Ao", another.other());
    }

    @Test
    public void abstractInterceptorReachesInvocationAndParameters() {
        AspectRuntimeImpl runtime = new AspectRuntimeImpl();
        BaseInterceptorAspectImpl aspect =
            interceptor(Prefixing.class, Pointcuts.byRegexp(".*\\$Greeter", "greet"), 0);
        aspect.setParameters(Collections.<String, Object>singletonMap("prefix", ">"));
        runtime.addInterceptor(aspect);
        // Traces to ">" from the prefix parameter, "greet" from getMethod, "bob" from the first
        // argument, then ":" and "hi bob" from proceed().
        assertEquals(">greetbob:hi bob", ((Greeter) runtime.newInstance(Greeter.class)).greet("bob"));
    }

    /**
     * The mixin matches Person and the Employee and Named interfaces, so an object can be made
     * even from an interface alone; Upper sits on Person.setName only.
     */
    @Test
    public void mixinsSupplyInterfacesAndKeepInstanceState() {
        AspectRuntimeImpl runtime = new AspectRuntimeImpl();
        runtime.addMixin(mixin(NamedMixin.class, ".*\\$(Person|Employee|Named)"));
        runtime.addInterceptor(interceptor(Upper.class, Pointcuts.byRegexp(".*\\$Person", "setName"), 0));

        Person ann = (Person) runtime.newInstance(Person.class);
        Person bob = (Person) runtime.newInstance(Person.class);
        ann.setName("ann");
        bob.setName("bob");
        assertEquals("I am ANN", ann.hello());
        assertEquals("BOB", bob.getName());

        Employee employee = (Employee) runtime.newInstance(Employee.class);
        employee.setName("eve");
        assertEquals("eve", employee.getName());
        Named named = (Named) runtime.newInstance(Named.class);
        // Object methods such as equals still work on a proxy made from the Named interface alone.
        assertTrue(named.equals(named));
    }

    /**
     * Both reaches Named through Left and Right, and that shared superinterface is accepted. Two
     * mixins that both supply Named to Host make newInstance fail.
     */
    @Test
    public void mixinInterfacesMayShareASuperinterfaceButNotRepeat() {
        AspectRuntimeImpl runtime = new AspectRuntimeImpl();
        MixinAspectImpl both = mixin(BothMixin.class, ".*\\$Pair");
        both.setInterfaceClass(Both.class);
        runtime.addMixin(both);
        Named pair = (Named) runtime.newInstance(Pair.class);
        pair.setName("p");
        assertEquals("p", ((Left) pair).getName());

        runtime = new AspectRuntimeImpl();
        runtime.addMixin(mixin(NamedMixin.class, ".*\\$Host"));
        runtime.addMixin(mixin(NamedMixin.class, ".*\\$Host"));
        try {
            runtime.newInstance(Host.class);
            fail();
        } catch (AspectRuntimeException expected) {
        }
    }

    /**
     * Counts distinct Recorder objects after calls on three ScopeA objects, one ScopeB object and
     * two extra threads that call the first ScopeA. Instance scope gives 3 + 1 = 4; class scope
     * and an unset scope give one per class = 2; thread scope gives the main thread plus two
     * threads = 3; JVM scope gives 1.
     */
    @Test
    public void scopesGiveTheirNumberOfAspectObjects() throws Exception {
        Map<String, Integer> expected = new HashMap<String, Integer>();
        expected.put(MixinAspectImpl.INSTANCE_SCOPE, 4);
        expected.put(MixinAspectImpl.CLASS_SCOPE, 2);
        expected.put(null, 2);
        expected.put(MixinAspectImpl.THREAD_SCOPE, 3);
        expected.put(MixinAspectImpl.JVM_SCOPE, 1);
        for (Map.Entry<String, Integer> entry : expected.entrySet()) {
            // A new runtime and a new aspect each round keep the shared-scope caches, which are
            // keyed by aspect, from carrying objects between rounds.
            AspectRuntimeImpl runtime = new AspectRuntimeImpl();
            BaseInterceptorAspectImpl aspect =
                interceptor(Recorder.class, Pointcuts.byRegexp(".*\\$Scope[AB]", "run"), 0);
            aspect.setScope(entry.getKey());
            runtime.addInterceptor(aspect);
            Recorder.seen.clear();
            final ScopeA first = (ScopeA) runtime.newInstance(ScopeA.class);
            first.run();
            ((ScopeA) runtime.newInstance(ScopeA.class)).run();
            ((ScopeA) runtime.newInstance(ScopeA.class)).run();
            ((ScopeB) runtime.newInstance(ScopeB.class)).run();
            for (int i = 0; i < 2; i++) {
                Thread thread = new Thread(new Runnable() {
                    public void run() { first.run(); }
                });
                // join makes each thread finish its call before the count is read.
                thread.start();
                thread.join();
            }
            assertEquals(entry.getKey(), entry.getValue().intValue(), Recorder.seen.size());
        }
    }

    /**
     * Box already has size(), so the interface aspect only adds Sized to the woven class, and the
     * call reaches Box's own method, returning 3.
     */
    @Test
    public void interfaceAspectAddsAnInterfaceTheClassFulfils() {
        AspectRuntimeImpl runtime = new AspectRuntimeImpl();
        InterfaceAspectImpl aspect = new InterfaceAspectImpl();
        aspect.setAspectClass(Sized.class);
        aspect.setPointcut(Pointcuts.byRegexp(".*\\$Box", null));
        runtime.addInterface(aspect);
        assertEquals(3, ((Sized) runtime.newInstance(Box.class)).size());
    }

    /**
     * The custom factory counts the aspect objects it builds. Running A on Factored.run gives
     * "Af", and the count shows the runtime built A through that factory exactly once.
     */
    @Test
    public void callersFactoryAndConfigurationAreUsed() {
        final Map<Class<?>, Integer> made = new HashMap<Class<?>, Integer>();
        AspectFactory factory = new DefaultAspectFactory() {
            public Object newInstance(Class<?> clazz) {
                made.put(clazz, made.containsKey(clazz) ? made.get(clazz) + 1 : 1);
                return super.newInstance(clazz);
            }
        };
        Configuration configuration = new Configuration() {
            public void configure(AspectRuntime runtime) {
                runtime.addInterceptor(
                    interceptor(A.class, Pointcuts.byRegexp(".*\\$Factored", "run"), 0));
            }
        };
        // RuntimeAspectInstance builds aspect objects through its static factory, which this
        // test's runtime points at the counting factory. The finally block restores the earlier
        // factory so later tests don't use the counting one.
        AspectFactory original = RuntimeAspectInstance.getAspectFactory();
        try {
            AspectRuntimeImpl runtime = new AspectRuntimeImpl(configuration, factory);
            assertSame(factory, runtime.getAspectFactory());
            assertEquals("Af", ((Factored) runtime.newInstance(Factored.class)).run());
            assertEquals(Integer.valueOf(1), made.get(A.class));
        } finally {
            RuntimeAspectInstance.setAspectFactory(original);
        }
    }

    /**
     * Reenter, at precedence 1, calls run() on the proxy instead of proceed(). Interceptors allow
     * re-entry, so that call continues with B and then the target, giving "R" + "B" + "t" rather
     * than starting the chain again.
     */
    @Test
    public void reentryFromInterceptorContinuesItsChain() {
        AspectRuntimeImpl runtime = new AspectRuntimeImpl();
        Pointcut run = Pointcuts.byRegexp(".*\\$Chained", "run");
        runtime.addInterceptor(interceptor(Reenter.class, run, 1));
        runtime.addInterceptor(interceptor(B.class, run, 2));
        assertEquals("RBt", ((Chained) runtime.newInstance(Chained.class)).run());
    }

    /**
     * Mixins don't allow recursive invocation, so the re-entering getName call ends in an
     * AspectRuntimeException whose message contains "recursively" instead of an endless loop.
     */
    @Test
    public void mixinThatReentersItselfFails() {
        AspectRuntimeImpl runtime = new AspectRuntimeImpl();
        runtime.addMixin(mixin(Forgetful.class, ".*\\$Host"));
        try {
            ((Named) runtime.newInstance(Host.class)).getName();
            fail();
        } catch (AspectRuntimeException expected) {
            assertTrue(expected.getMessage().contains("recursively"));
        }
    }

    /**
     * fact(5) calls fact(4) down to fact(1) on the same proxy, and each of those five calls passes
     * through Counting. So the count is 5, while the product stays 5 * 4 * 3 * 2 * 1 = 120.
     */
    @Test
    public void originalMethodMayCallItselfThroughTheProxy() {
        AspectRuntimeImpl runtime = new AspectRuntimeImpl();
        runtime.addInterceptor(
            interceptor(Counting.class, Pointcuts.byRegexp(".*\\$Factorial", "fact"), 0));
        Counting.calls = 0;
        assertEquals(120, ((Factorial) runtime.newInstance(Factorial.class)).fact(5));
        assertEquals(5, Counting.calls);
    }
}
