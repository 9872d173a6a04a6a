/*
 * Checks the Pointcuts factories against small nested classes. It covers regular-expression,
 * interface and annotation pointcuts, each asked about a class alone and about a class with one of
 * its methods, and the and, or and not combinators, including their equality.
 */
package net.sf.zalnetec.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;

import org.junit.Test;

import net.sf.zalnetec.framework.Pointcut;

public class PointcutsTest {
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Traced {}

    public interface Service { String find(String key); }
    public static class OrderService implements Service {
        public String find(String key) { return key; }
        public String find(int key) { return "n"; }
        @Traced public String audit() { return "audited"; }
    }
    @Traced public static class TracedService {
        public String audit() { return "traced"; }
    }

    static Method method(Class<?> clazz, String name, Class<?>... types) throws Exception {
        return clazz.getMethod(name, types);
    }

    /**
     * Patterns must match the whole name: ".*Service" fits the nested class name ending in
     * Service, while "Service" and "fi" fail as partial matches. A null class pattern accepts any
     * class.
     */
    @Test
    public void regexpMatchesWholeNamesAndNullMatchesAll() throws Exception {
        Method find = method(OrderService.class, "find", String.class);
        assertTrue(Pointcuts.byRegexp(".*Service", "find").matches(OrderService.class, find));
        assertFalse(Pointcuts.byRegexp("Service", null).matches(OrderService.class));
        assertTrue(Pointcuts.byRegexp(null, "f.*").matches(OrderService.class, find));
        assertFalse(Pointcuts.byRegexp(null, "fi").matches(OrderService.class, find));
    }

    /**
     * An interface pointcut matches implementing classes, but among methods only those the
     * interface declares: find(String) matches and the overload find(int) does not.
     */
    @Test
    public void interfaceMatchesImplementationsAndItsOwnMethodsOnly() throws Exception {
        Pointcut service = Pointcuts.byInterface(Service.class.getName());
        assertTrue(service.matches(OrderService.class));
        assertTrue(service.matches(OrderService.class, method(OrderService.class, "find", String.class)));
        assertFalse(service.matches(OrderService.class, method(OrderService.class, "find", int.class)));
        assertFalse(service.matches(TracedService.class, method(TracedService.class, "audit")));
    }

    /**
     * An annotated class matches with every method, even toString inherited from Object; on an
     * unannotated class only annotated methods match.
     */
    @Test
    public void annotationMatchesAnnotatedClassOrMethod() throws Exception {
        Pointcut traced = Pointcuts.byAnnotation(Traced.class.getName());
        assertTrue(traced.matches(TracedService.class));
        assertFalse(traced.matches(OrderService.class));
        assertTrue(traced.matches(OrderService.class, method(OrderService.class, "audit")));
        assertFalse(traced.matches(OrderService.class, method(OrderService.class, "find", int.class)));
        assertTrue(traced.matches(TracedService.class, method(Object.class, "toString")));
    }

    /**
     * audit is not a Service method, so and() fails on it and not(service) accepts it. and and or
     * compare equal and hash alike whatever their operand order, but an or never equals an and.
     */
    @Test
    public void combinatorsFollowTheirLogicAndIgnoreOperandOrder() throws Exception {
        Pointcut service = Pointcuts.byInterface(Service.class);
        Pointcut traced = Pointcuts.byAnnotation(Traced.class);
        Method audit = method(OrderService.class, "audit");
        assertTrue(Pointcuts.or(service, traced).matches(TracedService.class));
        assertFalse(Pointcuts.and(service, traced).matches(TracedService.class));
        assertFalse(Pointcuts.and(service, traced).matches(OrderService.class, audit));
        assertTrue(Pointcuts.not(service).matches(OrderService.class, audit));
        assertEquals(Pointcuts.and(service, traced), Pointcuts.and(traced, service));
        assertEquals(Pointcuts.or(service, traced).hashCode(), Pointcuts.or(traced, service).hashCode());
        assertFalse(Pointcuts.or(service, traced).equals(Pointcuts.and(service, traced)));
    }
}
