/*
 * Stand-in for the JMS client's connection factory, which cannot be had here. It keeps the
 * properties set on it and makes real ActiveMQ connections from them: tcp://host:port over
 * TCP, tls://host:port over SSL with the trust store settings, local://name to the in-JVM
 * broker of that name (never creating one).
 */
package com.ibm.msg.client.jms;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQSslConnectionFactory;

/**
 * Unlike the real client, where JmsConnectionFactory is an interface that its factory objects
 * implement, this is a concrete class whose connections are ActiveMQ client connections, so
 * connection behaviour and errors follow ActiveMQ rather than the real client.
 */
public class JmsConnectionFactory implements QueueConnectionFactory {

	private final Map<String, Object> properties = new HashMap<String, Object>();

	public void setStringProperty(String name, String value) throws JMSException {
		properties.put(name, value);
	}

	public void setIntProperty(String name, int value) throws JMSException {
		properties.put(name, value);
	}

	public Connection createConnection() throws JMSException {
		return createConnection((String) properties.get("XMSC_USERID"), (String) properties.get("XMSC_PASSWORD"));
	}

	public Connection createConnection(String userName, String password) throws JMSException {
		ActiveMQConnectionFactory factory = activeMQFactory();
		Object clientId = properties.get("XMSC_CLIENT_ID");
		if (clientId != null) {
			factory.setClientID(clientId.toString());
		}
		// A consumer takes a message only when it asks, so receiveNoWait sees what waits on a queue
		factory.getPrefetchPolicy().setQueuePrefetch(0);
		if (properties.get("retry") != null) {
			factory.setSendTimeout((Integer) properties.get("retry"));
		}
		return factory.createConnection(userName, password);
	}

	public QueueConnection createQueueConnection() throws JMSException {
		return (QueueConnection) createConnection();
	}

	public QueueConnection createQueueConnection(String userName, String password) throws JMSException {
		return (QueueConnection) createConnection(userName, password);
	}

	private ActiveMQConnectionFactory activeMQFactory() throws JMSException {
		String url = String.valueOf(properties.get("url"));
		String keepAlive = properties.get("keepAlive") == null ? "" : "?wireFormat.maxInactivityDuration=" + properties.get("keepAlive");
		if (url.startsWith("local://")) {
			return new ActiveMQConnectionFactory("vm://" + url.substring("local://".length()) + "?create=false");
		} else if (url.startsWith("tcp://")) {
			return new ActiveMQConnectionFactory(url + keepAlive);
		} else if (url.startsWith("tls://")) {
			String suites = (String) properties.get("CipherSuites");
			String query = suites == null ? keepAlive : (keepAlive.isEmpty() ? "?" : keepAlive + "&") + "socket.enabledCipherSuites=" + suites;
			ActiveMQSslConnectionFactory factory = new ActiveMQSslConnectionFactory("ssl://" + url.substring("tls://".length()) + query);
			String trustStore = (String) properties.get("Truststore");
			if (trustStore != null) {
				try (InputStream in = new FileInputStream(trustStore)) {
					String type = (String) properties.get("TruststoreType");
					KeyStore keyStore = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
					String password = (String) properties.get("TruststorePwd");
					keyStore.load(in, password == null ? null : password.toCharArray());
					String algorithm = (String) properties.get("TrustManagerAlg");
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm == null ? TrustManagerFactory.getDefaultAlgorithm() : algorithm);
					tmf.init(keyStore);
					factory.setKeyAndTrustManagers(null, tmf.getTrustManagers(), null);
				} catch (Exception e) {
					JMSException jmse = new JMSException("Trust store " + trustStore + " unusable: " + e);
					jmse.setLinkedException(e);
					throw jmse;
				}
			}
			return factory;
		}
		throw new JMSException("Unsupported connection url: " + url);
	}
}
