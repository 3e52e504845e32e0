/*
 * Stand-in for the broker admin API, which cannot be had here: the listeners of a broker. A TCP
 * or TLS listener is a real ActiveMQ transport connector on all interfaces; its maximum frame
 * is the broker's maximum message size.
 */
package com.ibm.micro.admin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.SslContext;
import org.apache.activemq.broker.TransportConnector;

import com.ibm.micro.eventlog.LogManager;

/**
 * Keeps the broker's listener list: addListener opens and starts an ActiveMQ connector at once,
 * Listener.remove calls back removed, removeAll spares the in-JVM listener, and stopped only
 * clears the list.
 */
public class Communications {

	private final LocalBroker broker;
	private final List<Listener> listeners = new ArrayList<Listener>();

	Communications(LocalBroker broker) {
		this.broker = broker;
	}

	public synchronized Listener[] getListeners() {
		return listeners.toArray(new Listener[0]);
	}

	public MQTTTCPListenerDefinition createMQTTTCPListenerDefinition(int port) {
		MQTTTCPListenerDefinition definition = new MQTTTCPListenerDefinition();
		definition.setPort(port);
		return definition;
	}

	public MQTTTLSListenerDefinition createMQTTTLSListenerDefinition(int port) {
		MQTTTLSListenerDefinition definition = new MQTTTLSListenerDefinition();
		definition.setPort(port);
		return definition;
	}

	public void addTCPListener(MQTTTCPListenerDefinition definition) throws AdminException {
		addListener(definition, definition.getPort(), false);
	}

	public void addTLSListener(MQTTTLSListenerDefinition definition) throws AdminException {
		addListener(definition, definition.getPort(), true);
	}

	synchronized void addLocalListener() {
		listeners.add(new MQTTLocalListener(broker, this));
	}

	synchronized void addListener(ListenerSettings settings, int port, boolean tls) throws AdminException {
		BrokerService service = broker.getService();
		// Kilobytes become bytes in long arithmetic, so 256 gives 262144 without int overflow.
		String query = "?wireFormat.maxFrameSize=" + broker.getDefinition().getMaximumMessageSize() * 1024L;
		try {
			if (tls) {
				// A blank keystore type falls back to the JVM default type.
				KeyStore keys = KeyStore.getInstance(blank(settings.getTLSKeystoreType()) ? KeyStore.getDefaultType() : settings.getTLSKeystoreType());
				try (InputStream in = new FileInputStream(settings.getTLSKeystore())) {
					keys.load(in, settings.getTLSKeystorePassword().toCharArray());
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keys, settings.getTLSKeyPassword().toCharArray());
				service.setSslContext(new SslContext(kmf.getKeyManagers(), null, null));
				query += "&transport.needClientAuth=" + settings.isTLSRequireClientCertificate();
				if (!blank(settings.getTLSCipherSuites())) {
					query += "&transport.enabledCipherSuites=" + settings.getTLSCipherSuites().replace(';', ',');
				}
			}
			TransportConnector connector = service.addConnector((tls ? "ssl" : "tcp") + "://0.0.0.0:" + port + query);
			connector.setName((tls ? "MQTTTLS-" : "MQTTTCP-") + port);
			connector = service.startTransportConnector(connector);
			listeners.add(new Listener(broker, this, connector.getName(), tls ? "MQTTTLS" : "MQTTTCP", connector));
		} catch (Exception e) {
			throw new AdminException("Listener on port " + port + " not added: " + e, e);
		}
		LogManager.getInstance().log(LogManager.INFO, broker.getName(), "Listener " + (tls ? "MQTTTLS" : "MQTTTCP") + " added on port " + port);
	}

	synchronized void removed(Listener listener) {
		listeners.remove(listener);
		LogManager.getInstance().log(LogManager.INFO, broker.getName(), "Listener " + listener.getName() + " removed");
	}

	void removeAll() throws AdminException {
		for (Listener listener : getListeners()) {
			if (!(listener instanceof MQTTLocalListener)) {
				listener.remove();
			}
		}
	}

	synchronized void stopped() {
		listeners.clear();
	}

	private static boolean blank(String value) {
		return value == null || value.isEmpty();
	}
}
