/*
 * Stand-in for the bridge of the broker admin API, which cannot be had here: how a pipe reaches
 * its remote broker, through a JNDI initial context and the keys it looks up there.
 */
package com.ibm.micro.admin.bridge;

public class JNDIConnectionDefinition {

	private final String name;
	private String initialContext;
	private String url;
	private String connectionFactoryKey;
	private String syncQKey;

	JNDIConnectionDefinition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getInitialContext() {
		return initialContext;
	}

	public void setInitialContext(String initialContext) {
		this.initialContext = initialContext;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getConnectionFactoryKey() {
		return connectionFactoryKey;
	}

	public void setConnectionFactoryKey(String connectionFactoryKey) {
		this.connectionFactoryKey = connectionFactoryKey;
	}

	public String getSyncQKey() {
		return syncQKey;
	}

	public void setSyncQKey(String syncQKey) {
		this.syncQKey = syncQKey;
	}
}
