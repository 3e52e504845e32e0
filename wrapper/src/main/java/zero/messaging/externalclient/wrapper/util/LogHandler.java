/*
 * Log file handler configured by properties prefixed with this class's name.
 */
package zero.messaging.externalclient.wrapper.util;

import java.io.IOException;

public class LogHandler extends BaseFileHandler {
	public LogHandler() throws IOException, SecurityException {
		super(LogHandler.class);
	}
}
