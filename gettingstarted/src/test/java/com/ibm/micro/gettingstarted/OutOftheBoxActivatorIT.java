/*
 * Integration tests that launch an OSGi framework with fresh instance and storage areas, start the
 * built getting-started bundle and check what it does with the shared BrokerFactory.INSTANCE. The
 * first test expects the bundle to create and run a broker named FirstBroker with its data under
 * microbroker in the instance area. It also expects the bundle to release the factory service when
 * stopped and to reuse that same broker when started again. The second test makes the instance
 * area a plain file, so creation fails, and expects exactly one error log entry. After each test
 * the framework is stopped and FirstBroker deleted, since the static factory and its broker map
 * outlive the framework.
 */
package com.ibm.micro.gettingstarted;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;

import com.ibm.micro.admin.BrokerFactory;
import com.ibm.micro.admin.LocalBroker;
import com.ibm.micro.osgi.FrameworkStart;

/** Runs the getting-started bundle, as built, in an Equinox framework. */
public class OutOftheBoxActivatorIT {

	/**
	 * Read from the gettingstarted.bundle system property when the class loads; if that property
	 * is unset, new File(null) throws NullPointerException.
	 */
	private static final File BUNDLE = new File(System.getProperty("gettingstarted.bundle"));

	private Framework framework;

	@After
	public void stopFramework() throws Exception {
		framework.stop();
		// Waits up to 30 seconds for the framework and its bundles to finish stopping before the
		// broker is removed.
		framework.waitForStop(30000);
		// Checked first because the failure test never creates the broker, and delete looks the
		// broker up by name.
		if (BrokerFactory.INSTANCE.exists("FirstBroker")) {
			BrokerFactory.INSTANCE.delete("FirstBroker");
		}
	}

	private static Bundle user(ServiceReference<?> reference) {
		Bundle[] users = reference.getUsingBundles();
		// OSGi gives null from getUsingBundles when no bundle uses the service, so null here means
		// the factory is not in use.
		return users == null ? null : users[0];
	}

	@Test
	public void createsFirstBrokerOnceInTheInstanceArea() throws Exception {
		File instance = Files.createTempDirectory("instance").toFile();
		framework = FrameworkStart.launch(instance, Files.createTempDirectory("storage").toFile());
		FrameworkStart.registerBrokerFactory(framework);
		Bundle bundle = FrameworkStart.startBundle(framework, BUNDLE);

		LocalBroker broker = BrokerFactory.INSTANCE.getByName("FirstBroker");
		assertTrue(broker.isRunning());
		assertEquals(new File(instance, "microbroker").getAbsolutePath(), broker.getDefinition().getDataDirectory());

		// The reference is taken once, so the same reference shows who uses the factory across the
		// bundle's stop and start.
		ServiceReference<?> factory = framework.getBundleContext().getServiceReference(BrokerFactory.class.getName());
		bundle.stop();
		assertNull(user(factory));
		bundle.start();
		// assertSame expects the restart to pick up the existing broker rather than create a
		// second one.
		assertSame(broker, BrokerFactory.INSTANCE.getByName("FirstBroker"));
		assertTrue(broker.isRunning());
		assertEquals(bundle, user(factory));
	}

	@Test
	public void failureToCreateTheBrokerReachesTheLogService() throws Exception {
		// A regular file, not a directory, is given as the instance area, so the broker's data
		// directory beneath it cannot be made.
		File instance = File.createTempFile("instance", ".file");
		framework = FrameworkStart.launch(instance, Files.createTempDirectory("storage").toFile());
		BundleContext context = framework.getBundleContext();
		// Copy-on-write because the listener adds entries from the log thread while the test
		// thread reads the list.
		List<LogEntry> errors = new java.util.concurrent.CopyOnWriteArrayList<LogEntry>();
		context.getService(context.getServiceReference(LogReaderService.class)).addLogListener(entry -> {
			if (entry.getLevel() == LogService.LOG_ERROR) {
				errors.add(entry);
			}
		});
		// Unlike the first test, the bundle starts before the factory service is registered; the
		// assertions below still expect the bundle to end up using the factory.
		Bundle bundle = FrameworkStart.startBundle(framework, BUNDLE);
		FrameworkStart.registerBrokerFactory(framework);

		assertFalse(BrokerFactory.INSTANCE.exists("FirstBroker"));
		// Polls at most 50 times 100 ms, about 5 seconds, and stops as soon as one error has
		// arrived.
		for (int wait = 0; wait < 50 && errors.isEmpty(); wait++) {
			Thread.sleep(100); // log listeners are told on a thread of their own
		}
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().startsWith("Failed to create MicroBroker called 'FirstBroker'"));
		ServiceReference<?> factory = context.getServiceReference(BrokerFactory.class.getName());
		assertEquals(bundle, user(factory));
		bundle.stop();
		assertNull(user(factory));
	}
}
