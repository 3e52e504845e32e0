/*
 * Stand-in for the bridge's transformation API, which cannot be had here: a factory, registered
 * under its name, of the transformations that a flow applies to each forwarded message.
 */
package com.ibm.micro.bridge.transformation;

public abstract class AbstractTransformationFactory {

	public abstract Transformation getTransformation();

	public abstract String getName();
}
