package net.sf.zalnetec;

import java.lang.reflect.Method;

/**
 * An interceptor aspect written as an abstract class. The aspect implements execute(); the
 * other methods are left abstract and are routed to the current invocation.
 */
public interface AbstractInterceptor {
    // Run the advice around the intercepted method
    Object execute() throws Throwable;

    // Proceed to the next interceptor in the chain, or the target
    Object proceed() throws Throwable;

    // Get the aspect parameter with the specified name
    Object getParameter(String name);

    // Get the arguments of the intercepted call
    Object[] getArguments();

    // Get the intercepted method
    Method getMethod();

    // Get the proxy on which the method was called
    Object getProxy();
}
