package zero.messaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.net.ssl.KeyManagerFactory;

import org.apache.activemq.ActiveMQConnectionFactory;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.SslContext;

/** ActiveMQ brokers for tests on free loopback ports, and TLS key and trust stores made by keytool. */
public class TestBroker {

	public static final String STORE_PASSWORD = "secret";

	public static BrokerService start(String name) throws Exception {
		return start(name, null, 0);
	}

	/** With a keystore, the broker listens for TLS; port 0 takes a free one. */
	public static BrokerService start(String name, File keyStore, int port) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName(name);
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setAdvisorySupport(false);
		if (keyStore == null) {
			broker.addConnector("tcp://127.0.0.1:" + port);
		} else {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keyStore)) {
				keys.load(in, STORE_PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, STORE_PASSWORD.toCharArray());
			broker.setSslContext(new SslContext(kmf.getKeyManagers(), null, null));
			broker.addConnector("ssl://127.0.0.1:" + port);
		}
		broker.start();
		broker.waitUntilStarted();
		return broker;
	}

	public static int freePort() throws Exception {
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	public static int port(BrokerService broker) throws Exception {
		return new URI(broker.getTransportConnectors().get(0).getPublishableConnectString()).getPort();
	}

	/** Sends a text, or bytes, to a queue of the broker on this port, with a contentType property when one is given. */
	public static void send(int port, String queue, Object body, String contentType) throws Exception {
		Connection connection = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + port).createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Message message;
			if (body instanceof byte[]) {
				BytesMessage bytes = session.createBytesMessage();
				bytes.writeBytes((byte[]) body);
				message = bytes;
			} else {
				message = session.createTextMessage((String) body);
			}
			if (contentType != null) {
				message.setStringProperty("contentType", contentType);
			}
			session.createProducer(session.createQueue(queue)).send(message);
		} finally {
			connection.close();
		}
	}

	/** The queue's next message on the broker on this port, or null once the timeout passed. */
	public static Message receive(int port, String queue, long timeout) throws Exception {
		Connection connection = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + port).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			return session.createConsumer(session.createQueue(queue)).receive(timeout);
		} finally {
			connection.close();
		}
	}

	/** The text of the queue's next message, or null once the timeout passed. */
	public static String receiveText(int port, String queue, long timeout) throws Exception {
		TextMessage message = (TextMessage) receive(port, queue, timeout);
		return message == null ? null : message.getText();
	}

	/** Makes dir/keystore.p12 (a key for localhost) and dir/truststore.p12 (its certificate). */
	public static void makeStores(File dir) throws Exception {
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		String keyStore = new File(dir, "keystore.p12").getPath();
		String cert = new File(dir, "broker.cer").getPath();
		String trustStore = new File(dir, "truststore.p12").getPath();
		run(keytool, "-genkeypair", "-alias", "broker", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keyStore, "-storepass", STORE_PASSWORD);
		run(keytool, "-exportcert", "-alias", "broker", "-keystore", keyStore, "-storepass", STORE_PASSWORD, "-file", cert);
		run(keytool, "-importcert", "-noprompt", "-alias", "broker", "-file", cert, "-storetype", "PKCS12", "-keystore", trustStore, "-storepass",
				STORE_PASSWORD);
	}

	private static void run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", command) + ": " + output);
		}
	}
}
