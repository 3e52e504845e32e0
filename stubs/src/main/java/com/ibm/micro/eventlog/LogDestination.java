/*
 * Stand-in for the broker's event log, which cannot be had here: a place that takes the
 * broker's events.
 */
package com.ibm.micro.eventlog;

public interface LogDestination {

	/**
	 * @param severity LogManager.INFO, WARNING or ERROR
	 * @param brokerName the broker the event is about
	 */
	void log(int severity, String brokerName, String message);
}
