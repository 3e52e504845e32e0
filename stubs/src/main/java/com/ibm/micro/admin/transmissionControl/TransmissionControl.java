/*
 * Stand-in for the broker admin API, which cannot be had here: the bridge's transmission
 * control, which holds its connection policy.
 */
package com.ibm.micro.admin.transmissionControl;

public class TransmissionControl {

	private ConnectionPolicyDefinition connectionPolicy;

	public ConnectionPolicyDefinition createAlwaysConnectedConnectionPolicyDefinition() {
		return new ConnectionPolicyDefinition();
	}

	public void setConnectionPolicy(ConnectionPolicyDefinition connectionPolicy) {
		this.connectionPolicy = connectionPolicy;
	}
}
