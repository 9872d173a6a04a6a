package net.sf.zalnetec.framework;

import java.util.Map;

/**
 * Represent an aspect associted with a runtime instance.
 */
public interface RuntimeAspect extends Aspect {
    // Represents the class scope of advices
	static final String CLASS_SCOPE = "class";

    // Represents the instance scope of advices
	static final String INSTANCE_SCOPE = "instance";

    // Represents the thread scope of advices
	static final String THREAD_SCOPE = "thread";

    // Represents the JVM scope of advices
	static final String JVM_SCOPE = "jvm";

    // Get the scope for this runtime aspect
    String getScope();

    // Set the scope for this runtime aspect
    void setScope(String scope);

    // Set the parameters used for initiating the aspects
    void setParameters(Map<String, Object> parameters);

    // Get the parameters used for initiating the aspects
    Map<String, Object> getParameters();
}
