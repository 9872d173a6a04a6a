/*
 * Maps each proxied method to the index of its callback in the array built by AspectizedClassImpl:
 * an exact method entry wins, then the method's declaring class, otherwise an exception is thrown.
 * Because Method is not Serializable, custom serialization writes each method key as its name,
 * declaring class and parameter types and looks it up again on reading. equals and hashCode
 * compare both maps, so two filters with the same routing are interchangeable.
 */
package net.sf.zalnetec.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.sf.cglib.proxy.CallbackFilter;
import net.sf.zalnetec.AspectRuntimeException;

/**
 * Routes calls to proxied objects to the correct
 * interceptor callbacks of the framework.
 */
@SuppressWarnings({
	"unchecked", "deprecation"
})
public class CallbackFilterImpl implements CallbackFilter, Serializable {
	private static final long serialVersionUID = 1L;
    private Map<Method, Integer> methodToIndex = new HashMap<Method, Integer>();
    private Map<Class<?>, Integer> classToIndex = new HashMap<Class<?>, Integer>();
    
    /** Adds a new method */
    public void addMethod(Method method, int index) {
        methodToIndex.put(method, new Integer(index));
    }

    /** Adds a new class */
    public void addClass(Class<?> clazz, int index) {
        classToIndex.put(clazz, new Integer(index));
    }

    /** Accept the method and return the callback index for it */
    public int accept(Method method) {
        // Example: an interceptor on foo at index 0 and a mixin interface at index 1; foo returns
        // 0 even though its declaring class is also mapped, while another method of that interface
        // returns 1.
        Integer index = methodToIndex.get(method);
        if (index != null) {
        	return index.intValue();
        }
        
        index = classToIndex.get(method.getDeclaringClass());
        if (index != null) {
        	return index.intValue();
        }
        
        throw new AspectRuntimeException(
        	"Can't find the target object for method " + 
        	method.getName());
    }

    /** Write the instance of CallbackFilterImpl */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The class map can be written directly since Class is Serializable; the method count
        // comes first so readObject knows how many entries follow.
        out.writeObject(classToIndex);
        out.writeInt(methodToIndex.size());
        for(Map.Entry<Method, Integer> entry : methodToIndex.entrySet()) {
            Method method = entry.getKey();
            out.writeObject(method.getName());
            out.writeObject(method.getDeclaringClass());
            out.writeObject(method.getParameterTypes());
            out.writeObject(entry.getValue());
        }
    }

    /** Read the instance of CallbackFilterImpl */
    private void readObject(ObjectInputStream in)
                            throws IOException, ClassNotFoundException {
        // Replaces both maps wholesale, since field initializers do not run during
        // deserialization.
        classToIndex = (Map<Class<?>, Integer>) in.readObject();
        methodToIndex = new HashMap<Method, Integer>();
        int count = in.readInt();

        for(int i = 0; i < count; i++) {
            String methodName = (String) in.readObject();
            Class<?> declaringClass = (Class<?>) in.readObject();
            Class<?>[] parameterTypes = (Class[]) in.readObject();
            Method method = null;
            try {
                // getMethod finds only public methods, so a non-public method key fails here and
                // its NoSuchMethodException is wrapped in an AspectRuntimeException.
                method = declaringClass.getMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                throw new AspectRuntimeException(e);
            }
            methodToIndex.put(method, (Integer) in.readObject());
        }
    }	
    
    /** Test whether the objects are equal. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof CallbackFilterImpl)) {
            return false;
        }

        CallbackFilterImpl other = (CallbackFilterImpl) obj; 
        if (!classToIndex.equals(other.classToIndex)) {
            return false;
        }

        if (!methodToIndex.equals(other.methodToIndex)) {
            return false;
        }

        return true;
    }

    /** Equal filters give equal hash codes. */
    @Override
    public int hashCode() {
        // Built from the same two maps that equals compares, so equal filters always give equal
        // hash codes.
        return classToIndex.hashCode() * 31 + methodToIndex.hashCode();
    }
}
