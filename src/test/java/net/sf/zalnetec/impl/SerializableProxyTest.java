/*
 * Checks that objects built by AspectRuntimeImpl with interceptors or mixins attached survive Java
 * serialization. roundTrip writes each instance to a byte array and reads it back, and each test
 * then uses the copy. The tests check that the copy keeps its field values, mixin state and
 * advice, and that an AbstractInterceptor parameter still applies after the copy. They also check
 * that a class not implementing Serializable fails with a NotSerializableException naming that
 * class.
 */
package net.sf.zalnetec.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.junit.Test;

import net.sf.zalnetec.AbstractInterceptor;
import net.sf.zalnetec.impl.AspectRuntimeTest.Named;
import net.sf.zalnetec.impl.aspect.MixinAspectImpl;

public class SerializableProxyTest {
    public static class Account implements Serializable {
        private int balance;
        public int deposit(int amount) { return balance += amount; }
    }
    public static class Doubling implements MethodInterceptor, Serializable {
        public Object invoke(MethodInvocation invocation) throws Throwable {
            // Replaces the first argument with twice its value before proceeding, so deposit(5)
            // adds 10 to the balance.
            invocation.getArguments()[0] = 2 * (Integer) invocation.getArguments()[0];
            return invocation.proceed();
        }
    }

    public static class Ledger implements Serializable {
        public String note(String text) { return text; }
    }
    public abstract static class Stamping implements AbstractInterceptor, Serializable {
        public abstract String getStamp();
        /**
         * Puts the stamp in front of the intercepted method's result; the test below sets the
         * stamp through the aspect's "stamp" parameter, so note("x") gives "#x".
         */
        public Object execute() throws Throwable { return getStamp() + proceed(); }
    }

    public static class Unserializable { public void touch() {} }

    static Object roundTrip(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        // Reads from a new stream over the written bytes, so the result is a deserialized copy
        // rather than the instance passed in.
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void copyKeepsFieldsMixinStateAndAspects() throws Exception {
        AspectRuntimeImpl runtime = new AspectRuntimeImpl();
        runtime.addInterceptor(AspectRuntimeTest.interceptor(
            Doubling.class, Pointcuts.byRegexp(".*\\$Account", "deposit"), 0));
        MixinAspectImpl mixin = AspectRuntimeTest.mixin(AspectRuntimeTest.NamedMixin.class, ".*\\$Account");
        runtime.addMixin(mixin);
        Account account = (Account) runtime.newInstance(Account.class);
        account.deposit(5);
        ((Named) account).setName("savings");

        Account copy = (Account) roundTrip(account);
        assertNotSame(account, copy);
        assertEquals("savings", ((Named) copy).getName());
        // The first deposit(5) was doubled to 10, and the copy's deposit(2) is doubled to 4,
        // giving 14; this shows that both the balance field and the interceptor came through.
        assertEquals(14, copy.deposit(2));
        ((Named) copy).setName("copy");
        // Renaming the copy leaves the original unchanged, so each copy has its own mixin state.
        assertEquals("savings", ((Named) account).getName());
    }

    @Test
    public void abstractInterceptorSurvivesTheRoundTrip() throws Exception {
        AspectRuntimeImpl runtime = new AspectRuntimeImpl();
        net.sf.zalnetec.impl.aspect.BaseInterceptorAspectImpl aspect = AspectRuntimeTest.interceptor(
            Stamping.class, Pointcuts.byRegexp(".*\\$Ledger", "note"), 0);
        aspect.setParameters(Collections.<String, Object>singletonMap("stamp", "#"));
        runtime.addInterceptor(aspect);
        Ledger copy = (Ledger) roundTrip(runtime.newInstance(Ledger.class));
        assertEquals("#x", copy.note("x"));
    }

    @Test
    public void unserializableClassIsRefused() throws Exception {
        AspectRuntimeImpl runtime = new AspectRuntimeImpl();
        runtime.addInterceptor(AspectRuntimeTest.interceptor(
            Doubling.class, Pointcuts.byRegexp(".*\\$Unserializable", "touch"), 0));
        try {
            roundTrip(runtime.newInstance(Unserializable.class));
            fail();
        } catch (NotSerializableException expected) {
            // The message must contain the class name, so the failure is traced to Unserializable
            // itself.
            assertTrue(expected.getMessage().contains(Unserializable.class.getName()));
        }
    }
}
