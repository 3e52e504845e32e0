/*
 * Stand-in for the bridge's transformation API, which cannot be had here: the transformation
 * factories by name.
 */
package com.ibm.micro.bridge.transformation;

import java.util.HashMap;
import java.util.Map;

import com.ibm.micro.registry.AlreadyRegisteredException;
import com.ibm.micro.registry.RegistryException;

public class TransformationRegistry {

	public static final TransformationRegistry INSTANCE = new TransformationRegistry();

	private final Map<String, AbstractTransformationFactory> factories = new HashMap<String, AbstractTransformationFactory>();

	public synchronized void registerTransformationFactory(AbstractTransformationFactory factory) throws RegistryException {
		if (factories.containsKey(factory.getName())) {
			throw new AlreadyRegisteredException("A transformation factory " + factory.getName() + " is registered already");
		}
		factories.put(factory.getName(), factory);
	}

	public synchronized AbstractTransformationFactory getTransformationFactory(String name) {
		return factories.get(name);
	}
}
