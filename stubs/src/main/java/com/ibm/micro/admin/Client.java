/*
 * Stand-in for the broker admin API, which cannot be had here: a client connected to a listener
 * of the broker.
 */
package com.ibm.micro.admin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.TransportConnection;
import org.apache.activemq.broker.region.Subscription;

public class Client {

	private final String name;
	private final ConnectionContext context;
	private final long connectionTime = System.currentTimeMillis();
	volatile long lastActivityTime = connectionTime;
	final Map<Object, Subscription> subscriptions = new ConcurrentHashMap<Object, Subscription>();

	Client(String name, ConnectionContext context) {
		this.name = name;
		this.context = context;
	}

	Object getConnector() {
		return context.getConnector();
	}

	public String getName() {
		return name;
	}

	public long getConnectionTime() {
		return connectionTime;
	}

	public long getLastActivityTime() {
		return lastActivityTime;
	}

	public int getNumberOfInFlightMessages() {
		return subscriptions.values().stream().mapToInt(Subscription::getDispatchedQueueSize).sum();
	}

	public int getNumberOfQueuedMessages() {
		return subscriptions.values().stream().mapToInt(Subscription::getPendingQueueSize).sum();
	}

	public int getNumberOfSubscriptions() {
		return subscriptions.size();
	}

	/**
	 * Always OpenWire in this stub, whichever listener the client came through, whereas the real
	 * admin API reports the protocol the client actually uses.
	 */
	public String getProtocol() {
		return "OpenWire";
	}

	public int getProtocolVersion() {
		TransportConnection connection = (TransportConnection) context.getConnection();
		return connection.getRemoteWireFormatInfo() == null ? 0 : connection.getRemoteWireFormatInfo().getVersion();
	}
}
