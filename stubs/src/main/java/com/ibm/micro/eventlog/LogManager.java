/*
 * Stand-in for the broker's event log, which cannot be had here: each event (broker started or
 * stopped, listener added or removed) goes to every registered destination, one of each class.
 */
package com.ibm.micro.eventlog;

import java.util.ArrayList;
import java.util.List;

public class LogManager {

	public static final int INFO = 0, WARNING = 1, ERROR = 2;

	private static final LogManager INSTANCE = new LogManager();

	private final List<LogDestination> destinations = new ArrayList<LogDestination>();

	public static LogManager getInstance() {
		return INSTANCE;
	}

	public synchronized void serviceRegistered(LogDestination destination) {
		destinations.removeIf(registered -> registered.getClass() == destination.getClass());
		destinations.add(destination);
	}

	public synchronized void log(int severity, String brokerName, String message) {
		for (LogDestination destination : destinations) {
			destination.log(severity, brokerName, message);
		}
	}
}
