package net.sf.zalnetec;

/** Creates objects by class or class name, optionally through a constructor. */
public interface ObjectFactory {
    // Construct a new instance of the specified class
    Object newInstance(Class<?> clazz);

    // Construct a new instance of the named class
    Object newInstance(String className);

    // Construct a new instance of the specified class using the constructor
    // with specified parameter types with specified values
    Object newInstance(Class<?> clazz, Class<?>[] parameterTypes, Object[] initargs);

    // Construct a new instance of the named class using the constructor
    // with specified parameter types with specified values
    Object newInstance(String className, Class<?>[] parameterTypes, Object[] initargs);
}
