/*
 * Stand-in for the bridge of the broker admin API, which cannot be had here: a transformation
 * of a flow, made by the factory registered under its class name and given its inputs.
 */
package com.ibm.micro.admin.bridge;

import java.util.Properties;

public class TransformationDefinition {

	private final String name;
	private String className;
	private final Properties inputs = new Properties();

	TransformationDefinition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setInput(String key, String value) {
		inputs.setProperty(key, value);
	}

	public Properties getInputs() {
		return inputs;
	}
}
