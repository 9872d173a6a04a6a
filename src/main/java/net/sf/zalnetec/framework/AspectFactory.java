package net.sf.zalnetec.framework;

/**
 * Defines two simple methods for creating the aspect instances.
 * These methods are framework-specific and designed to be implemented
 * by the aspect framework. The aspect runtime typically use the
 * methods provided by <code>AspectFactory</code> to create the aspect
 * instances.
 */
public interface AspectFactory {
	// Construct a new instance of the specified class
	Object newInstance(Class<?> clazz);

	// Construct a new instance of the specified class
	// using the constructor with specified parameter
	// types with specified values
	Object newInstance(
        Class<?> clazz, 
        Class<?>[] parameterTypes,
        Object[] parameters);
}
