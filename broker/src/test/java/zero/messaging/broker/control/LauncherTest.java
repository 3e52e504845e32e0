/*
 * Exercises Launcher's lifecycle of the local broker: it starts once and only when both port and
 * name are set, a stop and a start keep the message store unless destroyCurrentMessageStore is
 * set, persistent messages survive a restart, and a broker with an sslconfig takes only TLS
 * clients that JAAS authenticates. Each test configures its broker by name through
 * LocalBrokerSetup, and the @After stops it, deletes it and removes the users.
 */
package zero.messaging.broker.control;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.junit.After;
import org.junit.Test;

import com.ibm.micro.admin.LocalBroker;

import zero.core.ShutdownCounter;
import zero.core.context.GlobalContext;
import zero.messaging.TestBroker;
import zero.messaging.broker.LocalBrokerSetup;
import zero.messaging.externalclient.wrapper.util.XOREncoder;

public class LauncherTest {

	/** Counts messagingStart events. */
	public static class StartCounter {
		/**
		 * The count is static because it must outlive the handler instance the event creates.
		 * Tests reset it before starting, since it carries over between tests in the same JVM.
		 */
		static int started;

		/**
		 * Called for each messagingStart event once the class is registered through
		 * LocalBrokerSetup.handlers.
		 */
		public void onMessagingStart() {
			started++;
		}
	}

	@After
	public void stopBroker() throws Exception {
		LocalBrokerSetup.stopAndDelete();
		GlobalContext.zdelete("/config/security/users");
	}

	private static void send(int port, String queue, String text) throws Exception {
		TestBroker.send(port, queue, text, null);
	}

	private static String receive(int port, String queue) throws Exception {
		// Waits up to two seconds; the tests take a null result to mean that nothing arrived.
		return TestBroker.receiveText(port, queue, 2000);
	}

	@Test
	public void startsBrokerOnceThatClientsReach() throws Exception {
		int port = LocalBrokerSetup.configure("local");
		LocalBrokerSetup.handlers(new Object[] { "messagingStart", StartCounter.class });
		StartCounter.started = 0;
		assertFalse(Launcher.isLocalBrokerRunning());

		new Launcher().onStartDaemon();
		assertTrue(Launcher.isLocalBrokerRunning());
		assertEquals(1, StartCounter.started);
		send(port, "greetings", "hello");
		assertEquals("hello", receive(port, "greetings"));

		LocalBroker broker = Launcher.getLocalBroker();
		new Launcher().onStartDaemon();
		assertSame(broker, Launcher.getLocalBroker());
		// A second onStartDaemon keeps the same broker object and fires no second messagingStart.
		assertEquals(1, StartCounter.started);
	}

	@Test
	public void startsNothingWithoutPortOrName() throws Exception {
		LocalBrokerSetup.configure("local");
		GlobalContext.zdelete("/config/messaging/broker/port");
		LocalBrokerSetup.Records records = LocalBrokerSetup.Records.of(Launcher.class.getCanonicalName());
		new Launcher().onStartDaemon();
		assertNull(Launcher.getLocalBroker());
		// Records.has compares the record's raw message, which here is the message key, so
		// CWPZA5180 is what is logged without a port and CWPZA5181 what is logged without a name.
		assertTrue(records.has("CWPZA5180"));

		LocalBrokerSetup.configure("local");
		GlobalContext.zdelete("/config/messaging/broker/name");
		new Launcher().onStartDaemon();
		assertNull(Launcher.getLocalBroker());
		assertTrue(records.has("CWPZA5181"));
	}

	@Test
	public void stopThenRestartKeepsOrDestroysTheStore() throws Exception {
		int port = LocalBrokerSetup.configure("local");
		new Launcher().onStartDaemon();
		LocalBroker first = Launcher.getLocalBroker();
		send(port, "kept", "persistent");

		new Launcher().onStop();
		assertTrue(ShutdownCounter.waitForShutdown(30000));
		assertFalse(first.isRunning());
		try {
			LocalBrokerSetup.connect(port).close();
			// After the stop, a connection to the port must fail, which shows that the listener is
			// closed as well as the broker object stopped.
			fail("broker still listens");
		} catch (JMSException expected) {
		}

		LocalBrokerSetup.Records records = LocalBrokerSetup.Records.of(Launcher.class.getCanonicalName());
		GlobalContext.zput("/config/messaging/broker/maxMessageSize", 1024L);
		new Launcher().onStartDaemon();
		assertSame(first, Launcher.getLocalBroker());
		assertTrue(records.records.stream().anyMatch(r -> "CWPZA5187".equals(r.getMessage())
				&& "/config/messaging/broker/maxMessageSize".equals(r.getParameters()[0])));
		send(port, "kept", "second");

		new Launcher().onStop();
		ShutdownCounter.waitForShutdown(30000);
		GlobalContext.zput("/config/messaging/broker/destroyCurrentMessageStore", true);
		new Launcher().onStartDaemon();
		// destroyCurrentMessageStore makes a new broker object, and the receive that follows finds
		// neither "persistent" nor "second" still queued.
		assertNotSame(first, Launcher.getLocalBroker());
		assertTrue(Launcher.isLocalBrokerRunning());
		assertNull(receive(port, "kept"));
	}

	@Test
	public void messagesSurviveARestart() throws Exception {
		// Its own broker name keeps this test apart from the store that the "local" tests create
		// and destroy.
		int port = LocalBrokerSetup.configure("local2");
		new Launcher().onStartDaemon();
		send(port, "kept", "persistent");
		new Launcher().onStop();
		ShutdownCounter.waitForShutdown(30000);
		new Launcher().onStartDaemon();
		assertEquals("persistent", receive(port, "kept"));
	}

	@Test
	public void secureBrokerTakesTlsClientsThatJaasAuthenticates() throws Exception {
		File stores = Files.createTempDirectory("stores").toFile();
		TestBroker.makeStores(stores);
		int port = LocalBrokerSetup.configure("secure");
		Map<String, Object> ssl = new HashMap<String, Object>();
		ssl.put("keyStore", new File(stores, "keystore.p12").getPath());
		ssl.put("keyStoreType", "PKCS12");
		// The key store password goes through XOREncoder.encode, like the user's password below,
		// while the client side uses the plain STORE_PASSWORD.
		ssl.put("keyStorePassword", XOREncoder.encode(TestBroker.STORE_PASSWORD));
		GlobalContext.zput("/config/messaging/broker/sslconfig", ssl);
		Map<String, Object> users = new HashMap<String, Object>();
		users.put("alice", XOREncoder.encode("wonderland"));
		GlobalContext.zput("/config/security/users", users);
		new Launcher().onStartDaemon();
		assertTrue(Launcher.isLocalBrokerRunning());

		ActiveMQSslConnectionFactory factory = new ActiveMQSslConnectionFactory("ssl://localhost:" + port);
		factory.setTrustStore(new File(stores, "truststore.p12").getPath());
		factory.setTrustStorePassword(TestBroker.STORE_PASSWORD);
		factory.setTrustStoreType("PKCS12");
		Connection connection = factory.createConnection("alice", "wonderland");
		connection.start();
		connection.close();
		try {
			// "rabbit" is not alice's password, so the login fails and the connection is refused.
			factory.createConnection("alice", "rabbit").start();
			fail("wrong password admitted");
		} catch (JMSException expected) {
		}
		try {
			// A plain TCP client on the same port is refused, so the secure broker listens there
			// only with TLS.
			LocalBrokerSetup.connect(port).close();
			fail("plain TCP client reached the TLS listener");
		} catch (JMSException expected) {
		}
	}
}
