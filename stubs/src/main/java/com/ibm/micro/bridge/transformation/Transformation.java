/*
 * Stand-in for the bridge's transformation API, which cannot be had here: one step that a flow
 * applies to each message it forwards, set up from the flow definition's inputs.
 */
package com.ibm.micro.bridge.transformation;

import java.util.Properties;

public abstract class Transformation {

	private Properties properties = new Properties();

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public abstract void initialise() throws BridgeException;

	public abstract BridgeMessage doTransformation(BridgeMessage message) throws BridgeException;
}
