/*
 * Starts the local broker through Launcher as the messaging client's home broker, reached over the
 * loopback address, and counts the messages on one of its queues; stop undoes what start set up.
 */
package zero.messaging.broker;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Session;

import zero.core.context.GlobalContext;
import zero.messaging.broker.control.Launcher;
import zero.messaging.connection.config.MessagingConfigManager;

/** The local broker started by Launcher as the applications' home broker, and its queues. */
public class HomeBrokerSetup {

	public static int start() throws Exception {
		int port = LocalBrokerSetup.configure("home");
		Map<String, Object> entry = new HashMap<String, Object>();
		entry.put("hostname", "127.0.0.1");
		entry.put("port", (long) port);
		// The connection entry and the homeBroker name both point at "home", and the reset makes
		// later lookups build their configurations afresh from this entry rather than from any
		// cached earlier one.
		GlobalContext.zput("/config/connection/messaging/home", entry);
		GlobalContext.zput("/config/messaging/client/homeBroker", "home");
		MessagingConfigManager.resetConnectionConfigurations();
		new Launcher().onStartDaemon();
		return port;
	}

	public static void stop() throws Exception {
		MessagingConfigManager.resetConnectionConfigurations();
		LocalBrokerSetup.stopAndDelete();
		GlobalContext.zdelete("/config/connection/messaging", true);
		GlobalContext.zdelete("/config/messaging/client", true);
	}

	public static int depth(int port, String queue) throws Exception {
		Connection connection = LocalBrokerSetup.connect(port);
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// A browser reads the messages without consuming them, so asking for the depth leaves the
		// queue as it was.
		int depth = java.util.Collections.list(session.createBrowser(session.createQueue(queue)).getEnumeration()).size();
		connection.close();
		return depth;
	}
}
