/*
 * Stand-in for the broker admin API, which cannot be had here: the broker's trace level, which
 * sets how much the embedded ActiveMQ broker logs (0 nothing, 1 warnings, 2 information, 3 and
 * up more detail).
 */
package com.ibm.micro.admin;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Trace {

	private static final Level[] LEVELS = { Level.OFF, Level.WARNING, Level.INFO, Level.FINE, Level.FINEST };

	private static final Logger activemq = Logger.getLogger("org.apache.activemq");

	public void setTraceLevel(byte level) {
		activemq.setLevel(LEVELS[Math.max(0, Math.min(level, LEVELS.length - 1))]);
	}
}
