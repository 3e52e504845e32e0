/*
 * Stand-in for the broker admin API, which cannot be had here: the definition of a broker. It
 * keeps everything set on it and gives it back; its port is the TCP listener's, its TLS port and
 * keystore settings the TLS listener's.
 */
package com.ibm.micro.admin;

public class BrokerDefinition extends ListenerSettings {

	/** Queue limits of the broker. */
	public static class QueuingDefinition {
		private int maximumDepthDefault;
		private boolean queueExpiryEnabled;

		public int getMaximumDepthDefault() {
			return maximumDepthDefault;
		}

		public void setMaximumDepthDefault(int maximumDepthDefault) {
			this.maximumDepthDefault = maximumDepthDefault;
		}

		public boolean isQueueExpiryEnabled() {
			return queueExpiryEnabled;
		}

		public void setQueueExpiryEnabled(boolean queueExpiryEnabled) {
			this.queueExpiryEnabled = queueExpiryEnabled;
		}
	}

	private final String name;
	private String adminUser;
	private String adminPassword;
	private String dataDirectory;
	private int maximumMessageSize;
	private int tlsPort;
	private final QueuingDefinition queuingDefinition = new QueuingDefinition();
	private PersistenceDefinition persistenceDefinition = new PersistenceDefinition();

	BrokerDefinition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getAdminUser() {
		return adminUser;
	}

	public void setAdminUser(String adminUser) {
		this.adminUser = adminUser;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	public String getDataDirectory() {
		return dataDirectory;
	}

	public void setDataDirectory(String dataDirectory) {
		this.dataDirectory = dataDirectory;
	}

	/** In kilobytes. */
	public int getMaximumMessageSize() {
		return maximumMessageSize;
	}

	public void setMaximumMessageSize(int maximumMessageSize) {
		this.maximumMessageSize = maximumMessageSize;
	}

	public int getTLSPort() {
		return tlsPort;
	}

	public void setTLSPort(int tlsPort) {
		this.tlsPort = tlsPort;
	}

	public QueuingDefinition getQueuingDefinition() {
		return queuingDefinition;
	}

	public PersistenceDefinition getPersistenceDefinition() {
		return persistenceDefinition;
	}

	public void setPersistenceDefinition(PersistenceDefinition persistenceDefinition) {
		this.persistenceDefinition = persistenceDefinition;
	}
}
