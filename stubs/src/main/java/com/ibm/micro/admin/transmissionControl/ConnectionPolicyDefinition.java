/*
 * Stand-in for the broker admin API, which cannot be had here: how the bridge keeps its
 * connections; the retry duration (-2 without limit) and interval, in seconds.
 */
package com.ibm.micro.admin.transmissionControl;

public class ConnectionPolicyDefinition {

	private int connectionRetryDuration;
	private int connectionRetryInterval;

	public int getConnectionRetryDuration() {
		return connectionRetryDuration;
	}

	public void setConnectionRetryDuration(int connectionRetryDuration) {
		this.connectionRetryDuration = connectionRetryDuration;
	}

	public int getConnectionRetryInterval() {
		return connectionRetryInterval;
	}

	public void setConnectionRetryInterval(int connectionRetryInterval) {
		this.connectionRetryInterval = connectionRetryInterval;
	}
}
