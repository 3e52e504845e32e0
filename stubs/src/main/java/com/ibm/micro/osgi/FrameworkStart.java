/*
 * Stand-in for the broker server's OSGi host, which cannot be had here. It launches an Equinox
 * framework whose system bundle exports the broker admin stand-in (com.ibm.micro.admin), starts
 * the Eclipse runtime bundles in it, registers BrokerFactory.INSTANCE as the service the broker
 * would register, and installs and starts the bundles named on its command line:
 *   FrameworkStart <instance area> <bundle jar>...
 */
package com.ibm.micro.osgi;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import com.ibm.micro.admin.BrokerFactory;

public class FrameworkStart {

	/** A class of each Eclipse runtime bundle, to find its jar by; core.runtime last. */
	private static final String[] RUNTIME_BUNDLE_CLASSES = { "org.eclipse.core.runtime.IProgressMonitor", "org.eclipse.core.runtime.jobs.Job",
			"org.eclipse.core.runtime.IExtensionRegistry", "org.osgi.service.prefs.Preferences", "org.eclipse.core.runtime.preferences.IEclipsePreferences",
			"org.eclipse.core.runtime.content.IContentType", "org.eclipse.equinox.app.IApplication", "org.eclipse.core.runtime.Platform" };

	public static void main(String[] args) throws Exception {
		Framework framework = launch(new File(args[0]), new File(args[0] + ".framework"));
		registerBrokerFactory(framework);
		for (int i = 1; i < args.length; i++) {
			startBundle(framework, new File(args[i]));
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				framework.stop();
				framework.waitForStop(30000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		framework.waitForStop(0);
	}

	/** Launches the framework with the instance area and the Eclipse runtime started. */
	public static Framework launch(File instanceArea, File storage) throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("org.osgi.framework.storage", storage.getAbsolutePath());
		properties.put("org.osgi.framework.storage.clean", "onFirstInit");
		properties.put("org.osgi.framework.system.packages.extra", "com.ibm.micro.admin");
		properties.put("osgi.instance.area", instanceArea.getAbsoluteFile().toURI().toString());
		properties.put("equinox.log.history.max", "100");
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
		framework.start();
		Bundle runtime = null;
		for (String className : RUNTIME_BUNDLE_CLASSES) {
			String jar = Class.forName(className).getProtectionDomain().getCodeSource().getLocation().toString();
			runtime = framework.getBundleContext().installBundle(jar);
		}
		runtime.start();
		return framework;
	}

	public static void registerBrokerFactory(Framework framework) {
		framework.getBundleContext().registerService(BrokerFactory.class.getName(), BrokerFactory.INSTANCE, null);
	}

	public static Bundle startBundle(Framework framework, File jar) throws Exception {
		Bundle bundle = framework.getBundleContext().installBundle(jar.getAbsoluteFile().toURI().toString());
		bundle.start();
		return bundle;
	}
}
