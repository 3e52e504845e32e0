/*
 * Stand-in for the bridge's transformation API, which cannot be had here: a message on its way
 * through a flow.
 */
package com.ibm.micro.bridge.transformation;

import javax.jms.Message;

public class BridgeMessage {

	private final Message message;

	public BridgeMessage(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}
}
