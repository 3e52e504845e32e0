package com.ibm.micro.gettingstarted;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.BrokerDefinition;
import com.ibm.micro.admin.BrokerFactory;
import com.ibm.micro.admin.LocalBroker;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/* 
 * A bundle activator that creates and starts a MicroBroker once a broker factory service is available.
 */
public class OutOftheBoxActivator implements BundleActivator, ServiceTrackerCustomizer {
	ServiceTracker tracker = null;
	BundleContext bundleContext = null;
	ServiceReference logServiceRef = null;
	
	/*
	 * When the bundle is started
	 */
	public void start(BundleContext context) throws Exception {
		// Kept for the tracker callbacks and stop, which use this context rather than the one
		// passed in.
		bundleContext = context;
		
		// open a tracker for a MicroBroker
		tracker = new ServiceTracker(context, 
				                     "com.ibm.micro.admin.BrokerFactory",
				                     this);
		tracker.open();
	}

	/*
	 * When the bundle is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		// Closing the tracker calls removedService for each tracked factory, so this must run
		// while bundleContext is still set.
		tracker.close();
		
		// Only the most recent log reference is held; each getLogService call releases the
		// one before it.
		if (logServiceRef != null) {
		    bundleContext.ungetService(logServiceRef);
		}
		
		bundleContext = null;
	}
	
	/*
	 * Create a new MicroBroker when a broker factory service is found.
	 */
	public Object addingService(ServiceReference reference) {
		// retrieve broker factory service
		BrokerFactory brokerFactoryService = (BrokerFactory)bundleContext.getService(reference);
		
		// name the broker
		String brokerName = "FirstBroker";
		
		// compute the path to a location where the broker's data will be stored
		String dataDirectory = computePath();
		
		// Failures are logged instead of thrown, so a broker that cannot be created never stops
		// the factory from being tracked.
		try {
			// only create the broker if it hasn't been created before
			if (!brokerFactoryService.exists(brokerName)) {
				
				// create a broker definition
				BrokerDefinition brokerDef = brokerFactoryService.createBrokerDefinition(brokerName);
		
				// set the broker definition's data directory
				brokerDef.setDataDirectory(dataDirectory);
		
				// create a local MicroBroker
				LocalBroker broker = brokerFactoryService.create(brokerDef);
		
				// start the broker
				broker.start();
			}
		} catch (AdminException e) {
			// log error creating broker
			String errorMsg = new StringBuffer().append("Failed to create MicroBroker called '")
			                                    .append(brokerName)
			                                    .append("' in the '")
			                                    .append(dataDirectory)
			                                    .append("' directory.")
			                                    .toString();
			LogService logService = getLogService();
			if (logService != null) {
			    logService.log(LogService.LOG_ERROR, errorMsg, e);
			} else {
				System.err.println(errorMsg);
			}
		}
		// Returning the factory, not null, makes the tracker keep tracking it; removedService then
		// releases the reference taken by getService above.
		return brokerFactoryService;
	}

	/*
	 * Obtains the OSGi Log Service, or null if none is registered
	 * (callers then fall back to stderr).
	 */
	private LogService getLogService() {
		String logServiceName = "org.osgi.service.log.LogService";
		// Looked up on every failure rather than cached at start, so a log service registered
		// later is still used.
		if (logServiceRef != null) {
		    bundleContext.ungetService(logServiceRef);
		}
		logServiceRef = bundleContext.getServiceReference(logServiceName);
		if (logServiceRef != null) {
		    return (LogService)bundleContext.getService(logServiceRef);
		} else {
			return null;
		}
	}
	
	/*
	 * Compute and return the path to use when storing the broker's data
	 */
	private String computePath() {
		// obtain the location of the instance area
		Location location = Platform.getInstanceLocation();
		// Assumes the instance location is set and file-based; a null location or URL would throw
		// before the try block is entered.
		String instanceAreaPath = location.getURL().getPath();
		
		// create a path that points to a microbroker directory
		// within the instance area
		File f = new File(instanceAreaPath);
		// The absolute form keeps the data directory fixed, e.g. an instance path "/ws/" gives
		// "/ws/microbroker" on Unix.
		StringBuffer dataPath = new StringBuffer(f.getAbsolutePath());
		dataPath.append(File.separatorChar).append("microbroker");
		
		return dataPath.toString();
	}
	
	//----------------------------------------------------------------------------
	// The remaining methods are required by the ServiceTrackerCustomizer interface
	//----------------------------------------------------------------------------
	public void modifiedService(ServiceReference reference, Object service) {}

	public void removedService(ServiceReference reference, Object service) {
		// Balances the getService call in addingService, whose non-null return value is what the
		// tracker passes back here.
		bundleContext.ungetService(reference);
	}

}
