/*
 * Checks how MessagingConfigManager turns a /config/connection/messaging entry into a broker
 * configuration, against a plain broker and a TLS broker started once for the class. An entry
 * yields pooled connections, queues and topics, a pipe state and a bridge connection factory that
 * carries the bridge credentials. A trust store yields a TLS connection. Missing or invalid
 * entries, names and destinations raise ConnectionException. Resetting closes pooled connections
 * and drops cached configurations, which is why every test starts from an empty configuration and
 * a reset.
 */
package zero.messaging.connection.config;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Queue;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import zero.connection.jms.config.PoolingAwareConnectionFactory;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.messaging.TestBroker;
import zero.messaging.connection.config.MessagingConfigManager.BridgeState;
import zero.messaging.connection.config.MessagingConfigManager.MessagingConnectionConfig;
import zero.messaging.externalclient.wrapper.util.XOREncoder;

public class MessagingConfigManagerTest {

	private static BrokerService plain;
	private static BrokerService secure;
	private static File stores;

	@BeforeClass
	public static void startBrokers() throws Exception {
		stores = Files.createTempDirectory("stores").toFile();
		TestBroker.makeStores(stores);
		plain = TestBroker.start("plain");
		// The secure broker gets the key store that trustStoreGivesTlsConnection trusts through
		// the matching trust store.
		secure = TestBroker.start("secure", new File(stores, "keystore.p12"), 0);
	}

	@AfterClass
	public static void stopBrokers() throws Exception {
		plain.stop();
		secure.stop();
	}

	@Before
	public void clearConfiguration() {
		GlobalContext.zdelete("/config/connection/messaging", true);
		GlobalContext.zdelete("/config/messaging/client/homeBroker");
		MessagingConfigManager.resetConnectionConfigurations();
	}

	private static Map<String, Object> entry(BrokerService broker) throws Exception {
		Map<String, Object> entry = new HashMap<String, Object>();
		entry.put("hostname", "127.0.0.1");
		entry.put("port", (long) TestBroker.port(broker));
		return entry;
	}

	/**
	 * The entry is written first and then looked up by name, so each call returns the
	 * configuration built from this entry.
	 */
	private static MessagingConnectionConfig configure(String name, Map<String, Object> entry) throws Exception {
		GlobalContext.zput("/config/connection/messaging/" + name, entry);
		return MessagingConfigManager.getConnectionConfigManager().getConnectionConfig(name);
	}

	@Test
	public void brokerEntryGivesConnectionsDestinationsAndBridgeFactory() throws Exception {
		Map<String, Object> entry = entry(plain);
		Map<String, Object> credentials = new HashMap<String, Object>();
		credentials.put("userid", "bridger");
		credentials.put("password", XOREncoder.encode("pw"));
		entry.put("bridgeCredentials", credentials);
		// Padding and lower case still give QUIESCED, so the state is read without regard to
		// surrounding spaces or case.
		entry.put("bridgeState", " quiesced ");
		entry.put("deliveryTimeout", 10000L);
		MessagingConnectionConfig config = configure("remote", entry);

		Connection connection = config.getConnectionFactory().createConnection();
		connection.start();
		// deliveryTimeout becomes the connection's send timeout, here 10000 ms.
		assertEquals(10000, ((ActiveMQConnection) connection).getSendTimeout());
		connection.close();
		assertEquals("orders", ((Queue) config.getDestination("orders", false)).getQueueName());
		assertEquals("news", ((Topic) config.getDestination("news", true)).getTopicName());
		assertEquals(BridgeState.QUIESCED, config.getPipeState());

		Connection bridge = config.getBridgeConnectionFactory().createConnection();
		bridge.start();
		// Bridge connections get a client ID beginning "BE" and log in with the userid and decoded
		// password from bridgeCredentials.
		assertTrue(bridge.getClientID().startsWith("BE"));
		assertEquals("bridger", ((ActiveMQConnection) bridge).getConnectionInfo().getUserName());
		assertEquals("pw", ((ActiveMQConnection) bridge).getConnectionInfo().getPassword());
		bridge.close();
		// Repeated calls give the same bridge factory object.
		assertSame(config.getBridgeConnectionFactory(), config.getBridgeConnectionFactory());
	}

	@Test
	public void pipeStateIsNormalWhenAbsentOrUnknown() throws Exception {
		assertEquals(BridgeState.NORMAL, configure("absent", entry(plain)).getPipeState());
		Map<String, Object> entry = entry(plain);
		entry.put("bridgeState", "paused");
		// A missing state and an unknown value such as "paused" both fall back to NORMAL.
		assertEquals(BridgeState.NORMAL, configure("unknown", entry).getPipeState());
	}

	@Test
	public void trustStoreGivesTlsConnection() throws Exception {
		Map<String, Object> entry = entry(secure);
		entry.put("trustStore", new File(stores, "truststore.p12").getPath());
		entry.put("trustStorePassword", XOREncoder.encode(TestBroker.STORE_PASSWORD));
		entry.put("trustStoreType", "PKCS12");
		Connection connection = configure("secure", entry).getConnectionFactory().createConnection();
		connection.start();
		assertTrue(((ActiveMQConnection) connection).getTransport().toString().startsWith("ssl://"));
		connection.close();
	}

	@Test
	public void badConfigurationsFail() throws Exception {
		MessagingConfigManager manager = MessagingConfigManager.getConnectionConfigManager();
		assertFails(() -> manager.getConnectionConfig("missing"));
		assertFails(() -> manager.getConnectionConfig(null));
		// This name has 21 letters and is refused, while the other names used here are shorter.
		assertFails(() -> configure("abcdefghijklmnopqrstu", entry(plain)));
		Map<String, Object> noHost = entry(plain);
		noHost.remove("hostname");
		assertFails(() -> configure("nohost", noHost));
		Map<String, Object> noPort = entry(plain);
		noPort.remove("port");
		assertFails(() -> configure("noport", noPort));
		MessagingConnectionConfig config = configure("plain", entry(plain));
		String longName = new String(new char[80]).replace('\0', 'q');
		assertFails(() -> config.getDestination(longName, false));
		// An 80-character name fails as an ordinary destination but is accepted when the third
		// argument is true, the form PipeContextFactory uses for the sync queue.
		assertEquals(longName, ((Queue) config.getDestination(longName, false, true)).getQueueName());
		// No homeBroker is set after clearConfiguration, so asking for the home broker fails.
		assertFails(() -> manager.getHomeBrokerConnectionConfig());

		MessagingConnectionConfig unbuilt = manager.getConnectionConfig("missing", true);
		assertNull(unbuilt.getPipeState());
		// With true as the second argument a missing entry still yields a configuration object,
		// but one with no pipe state and no usable connection factory.
		assertFails(() -> unbuilt.getConnectionFactory());
	}

	@Test
	public void resetDropsConfigsAndClosesPools() throws Exception {
		MessagingConnectionConfig config = configure("plain", entry(plain));
		PoolingAwareConnectionFactory factory = config.getConnectionFactory();
		Connection connection = factory.createConnection();
		factory.returnConnection(connection);
		// A returned connection is handed out again by the next createConnection, which shows the
		// factory pools it.
		assertSame(connection, factory.createConnection());
		factory.returnConnection(connection);

		MessagingConfigManager.resetConnectionConfigurations();
		assertTrue(((ActiveMQConnection) connection).isClosed());
		// After the reset, the pooled connection is closed and a lookup builds a new configuration
		// object.
		assertNotSame(config, MessagingConfigManager.getConnectionConfigManager().getConnectionConfig("plain"));
	}

	interface Call {
		void run() throws Exception;
	}

	/**
	 * Only ConnectionException counts as the expected failure; any other exception propagates and
	 * fails the test.
	 */
	static void assertFails(Call call) throws Exception {
		try {
			call.run();
			fail("no ConnectionException");
		} catch (ConnectionException expected) {
		}
	}
}
