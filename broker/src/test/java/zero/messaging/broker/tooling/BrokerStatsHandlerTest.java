/*
 * Checks that a global-context miss at STATS yields a "no broker found" message before the broker
 * runs and the running broker's statistics after it starts. Two messages sent to the queue counted
 * show up in the receive counters, in the queue depth and in the client list of the TCP listener.
 * The /event/marker value checks that answering the miss leaves the caller's event context as it
 * was.
 */
package zero.messaging.broker.tooling;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Test;

import zero.core.context.GlobalContext;
import zero.messaging.broker.LocalBrokerSetup;
import zero.messaging.broker.control.Launcher;

public class BrokerStatsHandlerTest {

	private static final String STATS = "/app/messaging/brokerStats";

	@After
	public void stopBroker() throws Exception {
		LocalBrokerSetup.stopAndDelete();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void globalContextMissGivesTheRunningBrokersStatistics() throws Exception {
		int port = LocalBrokerSetup.configure("stats");
		LocalBrokerSetup.handlers(new Object[] { "gcMiss", BrokerStatsHandler.class, Collections.singletonMap("/event/path", STATS) });
		GlobalContext.zput("/event/marker", "outer");
		// Before the launch there is no local broker, so the miss yields a single-entry message
		// map instead of statistics.
		assertEquals(Collections.singletonMap("msg", "no broker found"), GlobalContext.zget(STATS));

		new Launcher().onStartDaemon();
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + port);
		// A fixed client ID lets the test find this connection in the listener's client list.
		factory.setClientID("statsClient");
		Connection connection = factory.createConnection();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer producer = session.createProducer(session.createQueue("counted"));
		producer.send(session.createTextMessage("one"));
		producer.send(session.createTextMessage("two"));

		Map<String, Object> stats = GlobalContext.zget(STATS);
		// The marker set before the miss is still "outer", so the handler's own event data did not
		// overwrite it.
		assertEquals("outer", GlobalContext.zget("/event/marker"));
		assertEquals("stats", stats.get("name"));
		assertEquals(2L, ((Map<String, Object>) stats.get("stats")).get("messagesReceived"));
		// Only a positive byte count is checked, since the exact size depends on how the messages
		// are encoded.
		assertTrue((Long) ((Map<String, Object>) stats.get("stats")).get("bytesReceived") > 0);
		assertEquals(2, ((Map<String, Object>) stats.get("persistence")).get("persistenceType"));
		Map<String, Object> queue = ((Map<String, Map<String, Object>>) stats.get("queues")).get("counted");
		assertEquals(2L, queue.get("currentDepth"));
		assertEquals(32768, queue.get("maxQueueDepth"));
		assertEquals(Collections.emptyMap(), stats.get("pipes"));
		Map<String, Map<String, Object>> listeners = (Map<String, Map<String, Object>>) stats.get("listeners");
		// Listeners are keyed by their type and port, here "MQTTTCP-" followed by the configured
		// port. A local listener of type MQTTLocal is listed beside it.
		Map<String, Object> tcp = listeners.get("MQTTTCP-" + port);
		assertEquals("MQTTTCP", tcp.get("type"));
		assertTrue(((Map<String, Object>) tcp.get("clients")).containsKey("statsClient"));
		assertTrue(listeners.values().stream().anyMatch(l -> "MQTTLocal".equals(l.get("type"))));
		connection.close();

		// A miss on a path other than STATS does not meet the handler's /event/path condition, so
		// the read stays null.
		assertNull(GlobalContext.zget("/app/messaging/other"));
	}
}
