package zero.messaging.broker.control;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.ibm.micro.eventlog.LogDestination;
import com.ibm.micro.eventlog.LogManager;

/**
 * Takes the broker's event log and writes it to java.util.logging, under the logger
 * zero.messaging.broker.&lt;broker name&gt;.
 */
public class ZeroLogDestination implements LogDestination {

	public void log(int severity, String brokerName, String message) {
		Level level = severity == LogManager.ERROR ? Level.SEVERE : severity == LogManager.WARNING ? Level.WARNING : Level.INFO;
		Logger.getLogger("zero.messaging.broker." + brokerName).log(level, message);
	}
}
