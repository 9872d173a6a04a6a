package net.sf.zalnetec.framework;

/**
 * InterfaceAspect is a construct that represents that the target
 * should implement the interface specified in the aspect.
 */
public interface InterfaceAspect extends Aspect {}
