package net.sf.zalnetec.impl;

import java.io.Serializable;

/** A position of the invocation chain: an aspect instance or the original object. */
public interface RuntimeInstance extends Serializable {
    // Get the parameter with the specified name
    Object getParameter(String name);

    // Invoke this runtime instance for the current invocation
    Object invoke(InvocationImpl invocation) throws Throwable;

    // Whether the invoked method may be re-entered through the proxy
    boolean allowRecursiveInvocation();
}
