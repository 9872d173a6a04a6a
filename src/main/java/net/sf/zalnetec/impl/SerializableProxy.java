package net.sf.zalnetec.impl;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Factory;
import net.sf.zalnetec.AspectRuntimeException;
import net.sf.zalnetec.util.ClassUtils;

/**
 * Written in place of a cglib proxy. It keeps the original class, the interfaces, the callback
 * filter, the callbacks and the original object's non-transient field values, and reads back
 * as a new proxy built through the original class's no-argument constructor.
 */
public class SerializableProxy implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Class<?> originalClass;
    private final Class<?>[] interfaces;
    private final CallbackFilter callbackFilter;
    private final Callback[] callbacks;
    // Field values keyed by declaring class name and field name
    private final HashMap<String, Object> fieldValues = new HashMap<String, Object>();

    public SerializableProxy(Object proxy, Class<?>[] interfaces, CallbackFilter callbackFilter) {
        this.originalClass = proxy.getClass().getSuperclass();
        this.interfaces = interfaces;
        this.callbackFilter = callbackFilter;
        this.callbacks = ((Factory) proxy).getCallbacks();
        try {
            for (Field field : getFields()) {
                fieldValues.put(getKey(field), field.get(proxy));
            }
        } catch (IllegalAccessException e) {
            throw new AspectRuntimeException(e);
        }
    }

    // Build the proxy again, through the cached proxy class of the same weaving if there is one
    private Object readResolve() {
        List<Class<?>> interfaceList = Arrays.asList(interfaces);
        Object proxy = ClassUtils.newProxy(
            ClassUtils.getProxyKey(originalClass, interfaceList, callbackFilter), originalClass,
            interfaceList, callbackFilter, callbacks, new Class[0], new Object[0]);

        try {
            for (Field field : getFields()) {
                field.set(proxy, fieldValues.get(getKey(field)));
            }
        } catch (IllegalAccessException e) {
            throw new AspectRuntimeException(e);
        }
        return proxy;
    }

    // The instance fields of the original class and its superclasses
    private List<Field> getFields() {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> clazz = originalClass; clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String getKey(Field field) {
        return field.getDeclaringClass().getName() + "." + field.getName();
    }
}
