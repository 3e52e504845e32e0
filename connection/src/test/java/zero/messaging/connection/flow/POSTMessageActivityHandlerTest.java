/*
 * Tests that firing the POSTMessageActivity event puts a message on the broker named in its
 * attributes, or on the home broker when none is named. Once per class, two test brokers are
 * started, each broker's host and port go under /config/connection/messaging/<broker name>, home
 * is set as home broker, and the handler class is bound to the event under /config/handlers;
 * connection configurations are then reset. Each test sends through post, which builds the event
 * data in the shape the handler reads, and reads the result back with receive from the broker it
 * expects.
 */
package zero.messaging.connection.flow;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.messaging.TestBroker;
import zero.messaging.connection.config.MessagingConfigManager;

public class POSTMessageActivityHandlerTest {

	private static BrokerService home;
	private static BrokerService remote;

	@BeforeClass
	public static void start() throws Exception {
		home = TestBroker.start("home");
		remote = TestBroker.start("remote");
		for (BrokerService broker : new BrokerService[] { home, remote }) {
			Map<String, Object> entry = new HashMap<String, Object>();
			entry.put("hostname", "127.0.0.1");
			entry.put("port", (long) TestBroker.port(broker));
			GlobalContext.zput("/config/connection/messaging/" + broker.getBrokerName(), entry);
		}
		GlobalContext.zput("/config/messaging/client/homeBroker", "home");
		Map<String, Object> handler = new HashMap<String, Object>();
		handler.put("events", "POSTMessageActivity");
		handler.put("handler", POSTMessageActivityHandler.class.getName());
		GlobalContext.zput("/config/handlers", Arrays.asList(handler));
		MessagingConfigManager.resetConnectionConfigurations();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Only the handler entry put in start is removed; the broker entries and the homeBroker
		// setting stay in the global context.
		GlobalContext.zdelete("/config/handlers");
		MessagingConfigManager.resetConnectionConfigurations();
		home.stop();
		remote.stop();
	}

	/**
	 * The attributes carry destination and broker, where a null broker names none; contentType may
	 * be null; the body is the only element of inputs.
	 */
	private static void post(String destination, String broker, String contentType, Object body) throws Exception {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("destination", destination);
		attributes.put("broker", broker);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("attributes", attributes);
		data.put("contentType", contentType);
		data.put("inputs", Arrays.asList(body));
		EventEngine.fire("POSTMessageActivity", data);
	}

	private static Message receive(BrokerService broker, String queue) throws Exception {
		// Reads one message from the named queue on the test port of the given broker.
		return TestBroker.receive(TestBroker.port(broker), queue, 5000);
	}

	@Test
	public void postsBodyWithContentTypeToTheRightBroker() throws Exception {
		// A String body with no broker named is expected on home as a TextMessage, with the
		// content type copied into its contentType string property.
		post("orders", null, "application/json", "{\"id\":1}");
		TextMessage onHome = (TextMessage) receive(home, "orders");
		assertEquals("{\"id\":1}", onHome.getText());
		assertEquals("application/json", onHome.getStringProperty("contentType"));

		// A byte array body sent to remote with no content type is expected there as a 3-byte
		// BytesMessage, with the handler's DEFAULT_CONTENT_TYPE filled in.
		post("orders", "remote", null, new byte[] { 1, 2, 3 });
		BytesMessage onRemote = (BytesMessage) receive(remote, "orders");
		assertEquals(3, onRemote.getBodyLength());
		assertEquals(POSTMessageActivityHandler.DEFAULT_CONTENT_TYPE, onRemote.getStringProperty("contentType"));
	}

	@Test
	public void postsToStoreAndForwardQueueOnHomeBroker() throws Exception {
		// A storeAndForward:remote/... destination is expected on the home broker, not on remote,
		// under that full string as its queue name.
		post("storeAndForward:remote/queue/orders", null, "text/plain", "forward me");
		assertEquals("forward me", ((TextMessage) receive(home, "storeAndForward:remote/queue/orders")).getText());
	}
}
