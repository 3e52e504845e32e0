/*
 * Stand-in for the broker admin API's broker factory, which cannot be had here. It creates the
 * brokers of this JVM, each an embedded ActiveMQ broker (see LocalBroker); the factory is also
 * the service object that an OSGi framework hands out under this class's name.
 */
package com.ibm.micro.admin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class BrokerFactory {

	public static final BrokerFactory INSTANCE = new BrokerFactory();

	private final Map<String, LocalBroker> brokers = new HashMap<String, LocalBroker>();

	public BrokerDefinition createBrokerDefinition(String name) {
		return new BrokerDefinition(name);
	}

	public synchronized boolean exists(String name) {
		return brokers.containsKey(name);
	}

	public synchronized LocalBroker create(BrokerDefinition definition) throws AdminException {
		return add(new LocalBroker(definition, false));
	}

	public synchronized LocalBroker createSecureBroker(BrokerDefinition definition, String password) throws AdminException {
		return add(new LocalBroker(definition, true));
	}

	public synchronized LocalBroker getByName(String name) throws AdminException {
		LocalBroker broker = brokers.get(name);
		if (broker == null) {
			throw new ResourceNotFoundException("No broker " + name);
		}
		return broker;
	}

	/** Stops the broker if it runs, and removes it and its data. */
	public synchronized void delete(String name) throws AdminException {
		LocalBroker broker = getByName(name);
		if (broker.isRunning()) {
			broker.stop(false);
		}
		brokers.remove(name);
		if (!broker.dataDirectory().exists()) {
			return;
		}
		try (Stream<Path> files = Files.walk(broker.dataDirectory().toPath())) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (IOException e) {
			throw new AdminException("Data of broker " + name + " not deleted: " + e, e);
		}
	}

	private LocalBroker add(LocalBroker broker) throws AdminException {
		String name = broker.getName();
		if (name == null || brokers.containsKey(name)) {
			throw new AdminException("Broker name " + name + " is taken or missing");
		}
		File directory = broker.dataDirectory();
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new AdminException("Data directory " + directory + " cannot be made");
		}
		brokers.put(name, broker);
		return broker;
	}
}
