/*
 * Tests that a timer event handled by QueueKicker looks at a queue on the home broker, sends a
 * kick over POST when a message is waiting, and leaves that message on the queue. Before each test
 * a home broker is started, QueueKicker is bound to timer and KickRecorder to POST, and the
 * recorded kick is cleared. KickRecorder keeps the params of the last POST in a static field, so a
 * null value means no kick was sent.
 */
package zero.messaging.kicker;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.messaging.TestBroker;
import zero.messaging.broker.HomeBrokerSetup;
import zero.messaging.broker.LocalBrokerSetup;

public class QueueKickerTest {

	/** Takes the kick as the receiver would, and answers 200. */
	public static class KickRecorder {
		/**
		 * Static so the test can read what the handler instance saw; reset to null in start and in
		 * between the strategy checks.
		 */
		static Map<String, Object> kicked;

		public void onPOST() {
			kicked = GlobalContext.zget("/request/params");
			GlobalContext.zput("/request/status", 200);
		}
	}

	private int port;

	@Before
	public void start() throws Exception {
		port = HomeBrokerSetup.start();
		LocalBrokerSetup.handlers(new Object[] { "timer", QueueKicker.class }, new Object[] { "POST", KickRecorder.class });
		KickRecorder.kicked = null;
	}

	@After
	public void stop() throws Exception {
		HomeBrokerSetup.stop();
	}

	/**
	 * Fires a timer event with the kicker name as _taskName and returns the result map of the
	 * handlers.
	 */
	private static Map<String, Object> tick(String kicker, String queue) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("_taskName", kicker);
		data.put("queueName", queue);
		return EventEngine.fire("timer", data);
	}

	@Test
	public void bothStrategiesSeeAWaitingMessageAndLeaveIt() throws Exception {
		// With the queue empty, no kick is sent and _immediateReschedule stays unset.
		assertNull(tick("kicker", "orders").get("_immediateReschedule"));
		assertNull(KickRecorder.kicked);

		TestBroker.send(port, "orders", "waiting", null);
		// Default strategy: a waiting message gives a kick carrying queueName and kickerName, a
		// reschedule request, and the message stays (depth 1).
		assertEquals(true, tick("kicker", "orders").get("_immediateReschedule"));
		assertEquals("orders", KickRecorder.kicked.get("queueName"));
		assertEquals("kicker", KickRecorder.kicked.get("kickerName"));
		assertEquals(1, HomeBrokerSetup.depth(port, "orders"));

		// Strategy 1, stored as a long, is expected to do the same: kick, reschedule and leave the
		// message.
		GlobalContext.zput("/config/messaging/client/kickerStrategy", 1L);
		KickRecorder.kicked = null;
		assertEquals(true, tick("kicker", "orders").get("_immediateReschedule"));
		assertNotNull(KickRecorder.kicked);
		assertEquals(1, HomeBrokerSetup.depth(port, "orders"));
	}

	@Test
	public void missingHomeBrokerIsLoggedFromTheSecondTickOn() throws Exception {
		// Without a homeBroker setting, the first tick is expected to log nothing with CWPZA5301
		// and the second to log it; neither tick sends a kick.
		GlobalContext.zdelete("/config/messaging/client/homeBroker");
		LocalBrokerSetup.Records records = LocalBrokerSetup.Records.of(QueueKicker.class.getName());
		tick("lonely", "orders");
		assertFalse(records.has("CWPZA5301"));
		tick("lonely", "orders");
		assertTrue(records.has("CWPZA5301"));
		assertNull(KickRecorder.kicked);
	}
}
