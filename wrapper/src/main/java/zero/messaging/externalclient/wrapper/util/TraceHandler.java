/*
 * Trace file handler configured by properties prefixed with this class's name.
 */
package zero.messaging.externalclient.wrapper.util;

import java.io.IOException;

public class TraceHandler extends BaseFileHandler {
	public TraceHandler() throws IOException, SecurityException {
		super(TraceHandler.class);
	}
}
