package net.sf.zalnetec.impl.aspect;

import java.util.Map;

import net.sf.zalnetec.framework.RuntimeAspect;

/** The scope and parameters that interceptor and mixin aspects have. */
public abstract class RuntimeAspectImpl extends AspectImpl implements RuntimeAspect {
    private String scope;
    private Map<String, Object> parameters;

    // Get the scope for this runtime aspect
    public String getScope() {
        return scope;
    }

    // Set the scope for this runtime aspect
    public void setScope(String scope) {
        this.scope = scope;
    }

    // Get the parameters used for initiating the aspects
    public Map<String, Object> getParameters() {
        return parameters;
    }

    // Set the parameters used for initiating the aspects
    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }
}
