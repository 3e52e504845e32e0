/*
 * Tests the receive path: a timer tick runs QueueKicker, whose kick reaches QueueReceiver, which
 * takes one message from a queue on the home broker and fires the message event for it. Each test
 * starts a home broker and empties MessageRecorder.seen; register binds the given message handlers
 * together with the timer, POST and receiveMessageActivity handlers. tick drives the whole path
 * through the kicker, while post calls QueueReceiver.onPOST directly on a fresh /request and
 * returns the status it set. The tests cover delivery one message per tick, rollback when no
 * message handler exists, rejected posts, and rendering a view through FlowMessageHandler.
 */
package zero.messaging.receiver;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.messaging.TestBroker;
import zero.messaging.broker.HomeBrokerSetup;
import zero.messaging.broker.LocalBrokerSetup;
import zero.messaging.kicker.QueueKicker;
import zero.messaging.receiver.flow.FlowMessageHandler;

public class QueueReceiverTest {

	/** A message handler that records what it sees, then runs the receive message activity as a flow would. */
	public static class MessageRecorder {
		/**
		 * Shared by all handler instances and cleared before each test; entry 0 is the first
		 * message handled.
		 */
		static List<Map<String, Object>> seen = new ArrayList<Map<String, Object>>();

		public void onMessage() throws Exception {
			Map<String, Object> record = new HashMap<String, Object>();
			Object message = GlobalContext.zget("/request/messaging/message");
			// A non-text message records null as text; its body is seen only through the result of
			// the activity.
			record.put("text", message instanceof TextMessage ? ((TextMessage) message).getText() : null);
			record.put("contentType", GlobalContext.zget("/request/messaging/headers/contentType"));
			record.put("queue", GlobalContext.zget("/event/queue"));
			// The map that the receive activity returns, such as result and resultContentType, is
			// merged into the record.
			record.putAll(EventEngine.fire("receiveMessageActivity", null));
			seen.add(record);
		}
	}

	private int port;

	@Before
	public void start() throws Exception {
		port = HomeBrokerSetup.start();
		MessageRecorder.seen.clear();
	}

	@After
	public void stop() throws Exception {
		HomeBrokerSetup.stop();
		// Only the view test sets zero.root; clearing it keeps the setting from reaching later
		// tests.
		System.clearProperty("zero.root");
	}

	private static void register(Object[]... messageHandlers) {
		// Copied into an ArrayList because Arrays.asList gives a fixed-size list, on which add
		// would throw.
		List<Object[]> handlers = new ArrayList<Object[]>(Arrays.asList(messageHandlers));
		// The caller's handlers are listed before these fixed ones; the view test treats entry 0
		// of /config/handlers as its message handler.
		handlers.add(new Object[] { "timer", QueueKicker.class });
		handlers.add(new Object[] { "POST", QueueReceiver.class });
		handlers.add(new Object[] { "receiveMessageActivity", zero.messaging.receiver.flow.ReceiveMessageActivityHandler.class });
		LocalBrokerSetup.handlers(handlers.toArray(new Object[0][]));
	}

	private static Map<String, Object> tick() throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("_taskName", "kicker");
		data.put("queueName", "orders");
		return EventEngine.fire("timer", data);
	}

	private static int post(Map<String, Object> params) throws Exception {
		// Replaces the whole /request with a map holding only params, so no status from an earlier
		// post is left behind.
		GlobalContext.zput("/request", new HashMap<String, Object>(Collections.singletonMap("params", params)));
		new QueueReceiver().onPOST();
		// The status is unboxed to int, so a post that sets no status throws NullPointerException
		// here.
		return GlobalContext.<Integer> zget("/request/status");
	}

	@Test
	public void kickedReceiverDeliversOneMessageATimeToTheMessageHandler() throws Exception {
		register(new Object[] { "message", MessageRecorder.class });
		TestBroker.send(port, "orders", "first", "application/json");
		TestBroker.send(port, "orders", new byte[] { 7, 8 }, null);

		// First tick: the text and its contentType reach the recorder, the activity gives back the
		// same text and type, and one message remains, so one message is taken per tick.
		assertEquals(true, tick().get("_immediateReschedule"));
		Map<String, Object> first = MessageRecorder.seen.get(0);
		assertEquals("first", first.get("text"));
		assertEquals("application/json", first.get("contentType"));
		assertEquals("orders", first.get("queue"));
		assertEquals("first", first.get("result"));
		assertEquals("application/json", first.get("resultContentType"));
		assertEquals(1, HomeBrokerSetup.depth(port, "orders"));

		// Second tick: the byte body comes back as result, and because no content type was sent,
		// resultContentType is expected to be text/plain; charset=UTF-8.
		assertEquals(true, tick().get("_immediateReschedule"));
		Map<String, Object> second = MessageRecorder.seen.get(1);
		assertArrayEquals(new byte[] { 7, 8 }, (byte[]) second.get("result"));
		assertEquals("text/plain; charset=UTF-8", second.get("resultContentType"));
		assertEquals(0, HomeBrokerSetup.depth(port, "orders"));

		// With the queue now empty the third tick asks for no reschedule and records nothing new.
		assertNull(tick().get("_immediateReschedule"));
		assertEquals(2, MessageRecorder.seen.size());
	}

	@Test
	public void messageWithoutHandlerIsRolledBackWithStatus500() throws Exception {
		// With no message handler registered, the tick is expected not to reschedule, and the
		// message stays on the queue.
		register();
		TestBroker.send(port, "orders", "unhandled", null);
		assertNull(tick().get("_immediateReschedule"));
		assertEquals(1, HomeBrokerSetup.depth(port, "orders"));

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("queueName", "orders");
		params.put("kickerName", "kicker");
		// Posting directly also gives 500, and the message is still on the queue afterwards, as
		// after a rollback.
		assertEquals(500, post(params));
		assertEquals(1, HomeBrokerSetup.depth(port, "orders"));
	}

	@Test
	public void incompleteOrConcurrentPostsGive500() throws Exception {
		register(new Object[] { "message", MessageRecorder.class });
		// A post that lacks kickerName or lacks queueName gives 500.
		assertEquals(500, post(Collections.singletonMap("queueName", "orders")));
		assertEquals(500, post(Collections.singletonMap("kickerName", "kicker")));

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("queueName", "empty");
		params.put("kickerName", "kicker");
		// The first post on the empty queue is expected to still be running after the 1000 ms
		// sleep, so the second post for the same queue and kicker gets 500 while the first later
		// ends with 200.
		Thread first = new Thread(() -> {
			try {
				assertEquals(200, post(params));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		first.start();
		Thread.sleep(1000);
		assertEquals(500, post(params));
		first.join();
	}

	@Test
	public void flowMessageHandlerRendersTheNamedView() throws Exception {
		// Builds an application root with views/received.html and points zero.root at it.
		File root = Files.createTempDirectory("app").toFile();
		new File(root, "views").mkdir();
		Files.write(new File(root, "views/received.html").toPath(), "<p>order received</p>".getBytes());
		System.setProperty("zero.root", root.getPath());
		register(new Object[] { "message", FlowMessageHandler.class });
		Map<String, Object> handlers = ((List<Map<String, Object>>) GlobalContext.<List<Map<String, Object>>> zget("/config/handlers")).get(0);
		// The view name is passed to the message handler as instanceData on its handler entry.
		handlers.put("instanceData", Collections.singletonMap("view", "received.html"));
		TestBroker.send(port, "orders", "rendered", null);

		// The rendered view is expected on standard output, so System.out is captured during the
		// tick and restored in finally even if the assertion fails.
		PrintStream out = System.out;
		ByteArrayOutputStream rendered = new ByteArrayOutputStream();
		System.setOut(new PrintStream(rendered, true));
		try {
			assertEquals(true, tick().get("_immediateReschedule"));
		} finally {
			System.setOut(out);
		}
		assertEquals("<p>order received</p>", rendered.toString());
		// Once the view has been rendered, /request/view is expected to be empty.
		assertNull(GlobalContext.zget("/request/view"));
	}
}
