package zero.messaging.broker;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;

import com.ibm.micro.admin.BrokerFactory;

import zero.core.ShutdownCounter;
import zero.core.context.GlobalContext;
import zero.messaging.TestBroker;
import zero.messaging.broker.control.Launcher;

/** Configures, starts and stops the local broker as the runtime does, on a free loopback port. */
public class LocalBrokerSetup {

	/** Records what a logger logs. */
	public static class Records extends Handler {
		public final List<LogRecord> records = new ArrayList<LogRecord>();

		public static Records of(String loggerName) {
			Records records = new Records();
			Logger.getLogger(loggerName).addHandler(records);
			return records;
		}

		public boolean has(String message) {
			return records.stream().anyMatch(r -> message.equals(r.getMessage()));
		}

		@Override
		public void publish(LogRecord record) {
			records.add(record);
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	}

	/** Configures a broker of this name on a free port, with its store in a new directory. */
	public static int configure(String name) throws Exception {
		int port = TestBroker.freePort();
		GlobalContext.zdelete("/config/messaging/broker", true);
		GlobalContext.zput("/config/messaging/broker/name", name);
		GlobalContext.zput("/config/messaging/broker/port", (long) port);
		GlobalContext.zput("/config/messaging/broker/messageStore", Files.createTempDirectory("store").toString());
		return port;
	}

	/** Registers handlers as the configuration would: {event, handler class, conditions or null}. */
	public static void handlers(Object[]... handlers) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Object[] handler : handlers) {
			Map<String, Object> entry = new HashMap<String, Object>();
			entry.put("events", handler[0]);
			entry.put("handler", ((Class<?>) handler[1]).getName());
			if (handler.length > 2) {
				entry.put("conditions", handler[2]);
			}
			list.add(entry);
		}
		GlobalContext.zput("/config/handlers", Arrays.asList(list.toArray()));
	}

	/** Stops the local broker, if one runs, and forgets every broker. */
	public static void stopAndDelete() throws Exception {
		if (Launcher.getLocalBroker() != null) {
			new Launcher().onStop();
			ShutdownCounter.waitForShutdown(30000);
		}
		for (String name : new String[] { "local", "local2", "secure", "stats", "home", "sandf" }) {
			if (BrokerFactory.INSTANCE.exists(name)) {
				BrokerFactory.INSTANCE.delete(name);
			}
		}
		GlobalContext.zdelete("/config/messaging/broker", true);
		GlobalContext.zdelete("/config/handlers");
	}

	public static Connection connect(int port) throws JMSException {
		Connection connection = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + port).createConnection();
		connection.start();
		return connection;
	}
}
