/*
 * Stand-in for the broker admin API, which cannot be had here: a listener of the broker and the
 * clients connected through it.
 */
package com.ibm.micro.admin;

import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.broker.TransportConnector;

public class Listener {

	private final LocalBroker broker;
	final Communications communications;
	private final String name;
	private final String type;
	private final TransportConnector connector;

	Listener(LocalBroker broker, Communications communications, String name, String type, TransportConnector connector) {
		this.broker = broker;
		this.communications = communications;
		this.name = name;
		this.type = type;
		this.connector = connector;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Client[] getClients() {
		List<Client> clients = new ArrayList<Client>();
		for (Client client : broker.clients.values()) {
			if (connects(client)) {
				clients.add(client);
			}
		}
		return clients.toArray(new Client[0]);
	}

	/** Whether the client came in through this listener. */
	boolean connects(Client client) {
		return client.getConnector() == connector;
	}

	/** Stops the listener and closes its clients' connections. */
	public void remove() throws AdminException {
		try {
			connector.stop();
			broker.getService().removeConnector(connector);
		} catch (Exception e) {
			throw new AdminException("Listener " + name + " not removed: " + e, e);
		}
		communications.removed(this);
	}
}
