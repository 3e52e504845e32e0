/*
 * Stand-in for the broker admin API, which cannot be had here: the in-JVM listener, ActiveMQ's
 * vm://<broker name> transport. It stays while the broker runs.
 */
package com.ibm.micro.admin;

public class MQTTLocalListener extends Listener {

	MQTTLocalListener(LocalBroker broker, Communications communications) {
		super(broker, communications, "local://" + broker.getName(), "MQTTLocal", null);
	}

	@Override
	boolean connects(Client client) {
		for (Listener listener : communications.getListeners()) {
			if (listener != this && listener.connects(client)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void remove() throws AdminException {
		throw new AdminException("The local listener cannot be removed");
	}
}
