/*
 * Starts and stops a single embedded MQTT broker for the daemon, configured from GlobalContext
 * keys under /config/messaging/broker. onStartDaemon runs startBroker, which reopens an existing
 * store or creates a new broker, starts it, and swaps its non-local listeners for one TCP or TLS
 * listener on the configured port. It then sets the bridge connection policy and trace level.
 * onStop runs quiesceBroker on a separate thread, bracketed by ShutdownCounter calls. The static
 * localBroker and haveCompletedBrokerConfig are shared state, and every method that reads or
 * writes them is synchronized on the class, so start, stop and status checks never interleave.
 */
package zero.messaging.broker.control;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.BrokerDefinition;
import com.ibm.micro.admin.BrokerFactory;
import com.ibm.micro.admin.Communications;
import com.ibm.micro.admin.Listener;
import com.ibm.micro.admin.LocalBroker;
import com.ibm.micro.admin.MQTTLocalListener;
import com.ibm.micro.admin.MQTTTCPListenerDefinition;
import com.ibm.micro.admin.MQTTTLSListenerDefinition;
import com.ibm.micro.admin.PersistenceDefinition;
import com.ibm.micro.admin.Trace;
import com.ibm.micro.admin.bridge.Bridge;
import com.ibm.micro.admin.transmissionControl.ConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.TransmissionControl;
import com.ibm.micro.bridge.transformation.TransformationRegistry;
import com.ibm.micro.eventlog.LogManager;
import com.ibm.micro.registry.AlreadyRegisteredException;
import com.ibm.micro.registry.RegistryException;
import com.ibm.mqttdirect.security.access.ClientAccessControllerFactory;

import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.ShutdownCounter;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.messaging.externalclient.wrapper.util.LogHelper;
import zero.core.security.JAASConfig;
import zero.messaging.externalclient.wrapper.util.XOREncoder;
import zero.messaging.broker.bridge.PipeActivityMonitor;
import zero.messaging.broker.security.user.authorisation.AccessControllerImpl;
import zero.network.internal.ssl.JSSEProvider;
import zero.network.internal.ssl.JSSEProviderFactory;
import zero.network.internal.ssl.provider.IBMJSSE2Provider;
import zero.network.internal.ssl.provider.SunJSSEProvider;

/**
 * Invoked by the Zero daemon to start and stop the broker.
 */
public class Launcher {
	
	/**
	 * Passed as the source class in every LogHelper call below.
	 */
	private static final String CLASS_NAME = Launcher.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME, "zero.messaging.broker.messages");
	
	/**
	 * Chosen for both the broker definition and the TLS listener only when the JSSE provider is
	 * IBMJSSE2Provider; the Sun provider and any other provider get SUN_TRUST_MANAGER.
	 */
	public static final String IBM_TRUST_MANAGER = "IbmX509";
	public static final String SUN_TRUST_MANAGER = "SunX509";
	
	/**
	 * Semicolon-separated list used as the cypherSuites default only with the IBM provider; with
	 * other providers the default is an empty string.
	 */
	private static String defaultIBMCipherSuites = "SSL_RSA_WITH_AES_128_CBC_SHA;SSL_RSA_WITH_3DES_EDE_CBC_SHA";
	private static String defaultTLSProtocol = "TLS";

	
	/**
	 * Default for destroyCurrentMessageStore; when the key is true, an existing store is deleted
	 * at start.
	 */
	private static final boolean defaultForceNew = false;

	/** maximum message size */
	private static final int defaultMaximumMessageSize = 512;

	/** maximum size of the message store */
	private static final long defaultMaxObjectStoreSize = Long.MAX_VALUE;

	/** minimum size of the message store */
	private static final long defaultMinObjectStoreSize = 3000;

	/** persistence level */
	private static final int defaultPersistenceLevel = 2;

	/**
	 * Default for the trace key, which is read as a byte.
	 */
	private static final byte defaultTraceLevel = 1;

	/** size of transaction log */
	private static final long defaultTransactionLogSize = 20000;

	/** limit the number of messages in a queue */
	private static final int defaultMaxQueueDepth = 32768;

	/** queue expiry */
	private static final boolean defaultQueueExpiry = false;

	/** limit the duration of bridge retries */
	private static final int defaultRetryDuration = 0;

	/** limit the interval between bridge retries */
	private static final int defaultRetryInterval = 30;
	
	/**
	 * Floor for the listener quiesce timeout; a smaller configured value is raised to this.
	 */
	private static final int minQuiesceTimeout = 3000;
	

	/**
	 * Broker created or reopened by startBroker; null before the first start and after
	 * quiesceBroker.
	 */
	private static LocalBroker localBroker;
	/**
	 * True only between a fully completed startBroker and the next quiesceBroker.
	 */
	private static boolean haveCompletedBrokerConfig;
		

	private static String getBrokerName(){
		// Null when unset, which canBrokerBeStarted treats as fatal.
		return getStringGlobalContextValue("/config/messaging/broker/name", null);
	}
	
	
	private static int getPortNumber(){
		// 0 when unset, which canBrokerBeStarted rejects; non-numeric text throws
		// NumberFormatException.
		return getIntGlobalContextValue("/config/messaging/broker/port", 0);
	}
	

	public static boolean isSecure(){
		// The presence of the key alone selects TLS; its settings are read through the #keyStore,
		// #keyStoreType, #keyStorePassword and #cypherSuites sub-keys.
		return GlobalContext.zcontains("/config/messaging/broker/sslconfig");
	}
	
	
	/**
	 * Checks the port before the name, so when both are missing only the port warning is logged.
	 * Example: with the port unset it reads 0, logs CWPZA5180 at WARNING and returns false; with
	 * port 1883 and a name set it logs CWPZA5182 with "1883" and returns true.
	 */
	private static boolean canBrokerBeStarted() {
		int port = getPortNumber();
		String name = getBrokerName();
		if (port <= 0) {
			LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "canBrokerBeStarted", "CWPZA5180",
					new Object[] { "/config/messaging/broker/port" });
			return false;
		}
		if (name == null) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "canBrokerBeStarted", "CWPZA5181",
					new Object[] { "/config/messaging/broker/name" });
			return false;
		}
		LogHelper.log(_logger, Level.INFO, CLASS_NAME, "canBrokerBeStarted", "CWPZA5182", new Object[] { name, port + "" });
		return true;
	}
	
	
	/**
	 * Runs startBroker on the caller's thread; that method logs its admin, registry and runtime
	 * failures instead of throwing them, so this usually returns normally even when no broker was
	 * started.
	 */
	public void onStartDaemon(){
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onStartDaemon", "ENTRY this:{0}", this);
		}

		startBroker();

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onStartDaemon", "EXIT this:{0}", this);
		}
	}
	

	/**
	 * Returns at once; the broker is stopped on the "shutdown broker" thread.
	 */
	public void onStop() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onStop", "ENTRY this:{0}", this);
		}

		// Raised before the thread starts; shutdownFinished is called on that thread once
		// quiesceBroker has returned.
		ShutdownCounter.startShutdown();
		Thread shutdownThread = new Thread("shutdown broker"){
			@Override
			public void run() {
				if (_logger.isLoggable(Level.FINER)) {
					LogHelper.log(_logger, Level.FINER, CLASS_NAME, "run", "Shutdown broker");
				}
				quiesceBroker();
				ShutdownCounter.shutdownFinished();
			}
		};
		shutdownThread.start();

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onStop", "EXIT this:{0}", this);
		}
	}


	/**
	 * Does nothing when a broker is already running or canBrokerBeStarted fails. Otherwise it
	 * builds a definition from configuration, reopens or creates the named broker, starts it,
	 * replaces its listeners, sets the bridge policy and trace, marks configuration complete and
	 * fires messagingStart. RegistryException, AdminException and RuntimeException, including
	 * NumberFormatException from a malformed numeric key, are logged as CWPZA5185. In that case
	 * localBroker may already be set while haveCompletedBrokerConfig stays false.
	 */
	private static synchronized void startBroker() {
		try {
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "startBroker", "ENTRY localBroker:{0}",new Object[]{localBroker});
			}
			
			// A stopped broker is replaced. Because of the && order, canBrokerBeStarted and its
			// INFO log run only when no broker is running.
			if ((localBroker == null || !localBroker.isRunning()) && canBrokerBeStarted()) {

				try {
					// An earlier registration raises AlreadyRegisteredException, which is only
					// logged at FINE so a restart can continue.
					TransformationRegistry.INSTANCE.registerTransformationFactory(new PipeActivityMonitor());
				} catch (AlreadyRegisteredException e) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "startBroker", "e:{0}", new Object[] { e }, e);
				}

				LogManager lm = LogManager.getInstance();
				lm.serviceRegistered(new ZeroLogDestination());

				// read configured or default broker settings and instantiate broker
				
				// create or reconnect to brokerName
				String brokerName = getBrokerName();
				
				BrokerFactory factory = BrokerFactory.INSTANCE;
				boolean brokerExists = factory.exists(brokerName);

				if (_logger.isLoggable(Level.FINEST)) {
					LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "startBroker", "brokerName:{0} brokerExists:{1}",
							new Object[] { brokerName, brokerExists });
				}

				if (brokerExists) {
					boolean forceNew = getBooleanGlobalContextValue("/config/messaging/broker/destroyCurrentMessageStore", defaultForceNew);
					// After the delete, the create branch below runs, so the fresh broker gets the
					// configured port and TLS settings.
					if (forceNew) {
						LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "onStartDaemon", "CWPZA5183",	new Object[] { "/config/messaging/broker/destroyCurrentMessageStore" });
						factory.delete(brokerName);
						brokerExists = false;
					} 
				}

				BrokerDefinition model = factory.createBrokerDefinition(brokerName);
				
				// Admin user and password are each 16 random alphanumeric characters, drawn anew
				// on every start and not kept by this class.
				model.setAdminUser(getRandomName(16));
				model.setAdminPassword(getRandomName(16));

				// Falls back to the relative directory name messageStore when the key is unset.
				model.setDataDirectory(getStringGlobalContextValue("/config/messaging/broker/messageStore", "messageStore"));

				model.setMaximumMessageSize(getIntGlobalContextValue("/config/messaging/broker/maxMessageSize", defaultMaximumMessageSize));
				model.getQueuingDefinition().setMaximumDepthDefault(getIntGlobalContextValue("/config/messaging/broker/maxQueueDepth", defaultMaxQueueDepth));
				model.getQueuingDefinition().setQueueExpiryEnabled(getBooleanGlobalContextValue("/config/messaging/broker/queueExpiry", defaultQueueExpiry));
				
				// messageStore
				PersistenceDefinition pd = model.getPersistenceDefinition();
				pd.setPersistenceType(getIntGlobalContextValue("/config/messaging/broker/persistence", defaultPersistenceLevel));
				pd.setMaxObjectStoreSize(getLongGlobalContextValue("/config/messaging/broker/maxObjectStoreSize", defaultMaxObjectStoreSize));
				pd.setMinObjectStoreSize(getLongGlobalContextValue("/config/messaging/broker/minObjectStoreSize", defaultMinObjectStoreSize));
				pd.setLogSize(getLongGlobalContextValue("/config/messaging/broker/transactionLogSize", defaultTransactionLogSize));
				model.setPersistenceDefinition(pd);
				
				// A reopened broker keeps its stored definition, and model is used only for the
				// comparisons below. Changed settings therefore take effect only after the store
				// is recreated, for example with destroyCurrentMessageStore.
				if (brokerExists) {
					localBroker = factory.getByName(brokerName);
					if (_logger.isLoggable(Level.FINEST)) {
						LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "startBroker", "found localBroker:{0}", new Object[] { localBroker });
					}
					BrokerDefinition actual = localBroker.getDefinition();
					// Warn if current store is out of sync with what we have configured
					warnIfBrokerConfigMismatch("/config/messaging/broker/maxMessageSize",		model.getMaximumMessageSize(),						actual.getMaximumMessageSize());
					warnIfBrokerConfigMismatch("/config/messaging/broker/maxQueueDepth",		model.getQueuingDefinition().getMaximumDepthDefault(),	actual.getQueuingDefinition().getMaximumDepthDefault());
					warnIfBrokerConfigMismatch("/config/messaging/broker/persistence",			model.getPersistenceDefinition().getPersistenceType(),	actual.getPersistenceDefinition().getPersistenceType());
					warnIfBrokerConfigMismatch("/config/messaging/broker/maxObjectStoreSize",	model.getPersistenceDefinition().getMaxObjectStoreSize(),	actual.getPersistenceDefinition().getMaxObjectStoreSize());
					warnIfBrokerConfigMismatch("/config/messaging/broker/minObjectStoreSize",	model.getPersistenceDefinition().getMinObjectStoreSize(),	actual.getPersistenceDefinition().getMinObjectStoreSize());
					warnIfBrokerConfigMismatch("/config/messaging/broker/transactionLogSize",	model.getPersistenceDefinition().getMaxLogSize(),	actual.getPersistenceDefinition().getMaxLogSize());
					warnIfBrokerConfigMismatch("/config/messaging/broker/queueExpiry",			model.getQueuingDefinition().isQueueExpiryEnabled(),	actual.getQueuingDefinition().isQueueExpiryEnabled());
				} else {
					LogHelper.log(_logger, Level.INFO, CLASS_NAME, "onStartDaemon", "CWPZA5184",new Object[] { brokerName });

					// Port and TLS settings go into the definition only when the broker is
					// created.
					if (isSecure()){
						if (_logger.isLoggable(Level.FINEST)) {
							LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "startBroker", "creating secure broker");
						}

						model.setTLSPort(getPortNumber());
						model.setTLSKeystore(getStringGlobalContextValue("/config/messaging/broker/sslconfig#keyStore", ""));
						model.setTLSKeystoreType(getStringGlobalContextValue("/config/messaging/broker/sslconfig#keyStoreType", ""));
						// The configured password is passed through XOREncoder.decode, and the
						// result serves as both the keystore password and the key password.
						String pwd = XOREncoder.decode(getStringGlobalContextValue("/config/messaging/broker/sslconfig#keyStorePassword", ""));
						model.setTLSKeystorePassword(pwd);
						model.setTLSKeyPassword(pwd);
						model.setTLSProtocol(defaultTLSProtocol);
					
						String defaultSuites = ""; // so we always have something
						JSSEProvider provider = JSSEProviderFactory.getInstance();
		
						// Sun and unknown providers keep the empty default suite list; only the
						// IBM provider also switches the default to defaultIBMCipherSuites. An
						// explicit cypherSuites value overrides either default.
						if (provider instanceof SunJSSEProvider) {
							model.setTLSTrustManagerAlgorithm(SUN_TRUST_MANAGER);
						} else if (provider instanceof IBMJSSE2Provider) {
							model.setTLSTrustManagerAlgorithm(IBM_TRUST_MANAGER);
							defaultSuites = defaultIBMCipherSuites;
						} else {
							model.setTLSTrustManagerAlgorithm(SUN_TRUST_MANAGER);
						} 
						model.setTLSCipherSuites(getStringGlobalContextValue("/config/messaging/broker/sslconfig#cypherSuites", defaultSuites));
						model.setTLSRequireClientCertificate(false);
						model.setTLSProtocol(defaultTLSProtocol);
						localBroker = factory.createSecureBroker(model, "");
					} else {
						if (_logger.isLoggable(Level.FINEST)) {
							LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "startBroker", "creating broker");
						}
						model.setPort(getPortNumber());
						localBroker = factory.create(model);
					}
					if (_logger.isLoggable(Level.FINEST)) {
						LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "startBroker", "created localBroker:{0}", new Object[] { localBroker });
					}


				}

				// Logs the broker's own definition, which for a reopened store may differ from the
				// configuration.
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "startBroker", "maxMessageSize:{0} maxQueueDepth:{1} persistence:{2} minObjectStoreSize:{3} maxObjectStoreSize:{4} transactionLogSize:{5}",
							new Object[] { 
							localBroker.getDefinition().getMaximumMessageSize(),
							localBroker.getDefinition().getQueuingDefinition().getMaximumDepthDefault(),
							localBroker.getDefinition().getPersistenceDefinition().getPersistenceType(),
							localBroker.getDefinition().getPersistenceDefinition().getMinObjectStoreSize(),
							localBroker.getDefinition().getPersistenceDefinition().getMaxObjectStoreSize(),
							localBroker.getDefinition().getPersistenceDefinition().getMaxLogSize()
					});
				}

				LogHelper.log(_logger, Level.INFO, CLASS_NAME, "onStartDaemon", "CWPZA5186", new Object[] { brokerName, localBroker.getDefinition().getDataDirectory() });

				if (isSecure()){
					// JAAS is initialized only when TLS is configured.
					JAASConfig.initialize();
				}
				    
				// Names AccessControllerImpl as the client access controller class; this is set
				// before the broker starts.
				ClientAccessControllerFactory.setClientAccessControllerClass(AccessControllerImpl.class.getName());

				if (_logger.isLoggable(Level.FINEST)) {
					LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "startBroker", "starting broker");
				}

				localBroker.start();

				// keep only local listeners; stop the broker if that fails
				boolean haveRemoveListeners = false;
				// Removes every listener that is not an MQTTLocalListener, leaving only in-process
				// ones before the port listener is added below. If a removal throws,
				// haveRemoveListeners stays false, the finally block calls stop(false), and the
				// exception reaches the outer catch.
				try {
					Communications c = localBroker.getCommunications();
					Listener[] listeners = c.getListeners();
					for (int i = 0; i < listeners.length; i++) {
						boolean local = listeners[i] instanceof MQTTLocalListener;
						if (!local) {
							listeners[i].remove();
						}
					}
					haveRemoveListeners = true;
				} finally {
					if (!haveRemoveListeners) {
						localBroker.stop(false);
					}
				}

				// Example: unset gives 3000, 1000 becomes 3000, and 5000 stays 5000. The result
				// applies to whichever listener is added.
				int quiesceTimeout = Math.max(getIntGlobalContextValue("/config/messaging/broker/quiesceTimeout", minQuiesceTimeout), minQuiesceTimeout);
				// Run secure?
				if (isSecure()){
					if (_logger.isLoggable(Level.FINEST)) {
						LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "startBroker", "configuring secure listener");
					}

					Communications c = localBroker.getCommunications();
					// Repeats the keystore, password, provider and suite rules used for the broker
					// definition, because this listener is configured on every start, including
					// for a reopened broker.
					MQTTTLSListenerDefinition secListener = c.createMQTTTLSListenerDefinition(getPortNumber());
					
					secListener.setTLSKeystore(getStringGlobalContextValue("/config/messaging/broker/sslconfig#keyStore", ""));
						
					secListener.setTLSKeystoreType(getStringGlobalContextValue("/config/messaging/broker/sslconfig#keyStoreType", ""));
					String pwd = XOREncoder.decode(getStringGlobalContextValue("/config/messaging/broker/sslconfig#keyStorePassword", ""));
					secListener.setTLSKeystorePassword(pwd);
					secListener.setTLSKeyPassword(pwd);
					secListener.setTLSProtocol(defaultTLSProtocol);
					String defaultSuites = ""; // so we always have something
					JSSEProvider provider = JSSEProviderFactory.getInstance();
					if (provider instanceof SunJSSEProvider) {
						secListener.setTLSTrustManagerAlgorithm(SUN_TRUST_MANAGER);
					} else if (provider instanceof IBMJSSE2Provider) {
						secListener.setTLSTrustManagerAlgorithm(IBM_TRUST_MANAGER);
						defaultSuites = defaultIBMCipherSuites;
					} else {
						secListener.setTLSTrustManagerAlgorithm(SUN_TRUST_MANAGER);
					}				
					secListener.setTLSCipherSuites(getStringGlobalContextValue("/config/messaging/broker/sslconfig#cypherSuites", defaultSuites));
					secListener.setTLSRequireClientCertificate(false);
					secListener.setQuiesceTimeout(quiesceTimeout);
					c.addTLSListener(secListener);

				}else {
					if (_logger.isLoggable(Level.FINEST)) {
						LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "startBroker", "configuring listener");
					}
					
					Communications c = localBroker.getCommunications();
					// Plain TCP listener on the same configured port when no sslconfig key exists.
					MQTTTCPListenerDefinition ourListener = c.createMQTTTCPListenerDefinition(getPortNumber());
					ourListener.setQuiesceTimeout(quiesceTimeout);
					c.addTCPListener(ourListener);
				}
				
							
				// bridge related settings
				Bridge bridge = localBroker.getBridge();
				TransmissionControl transmissionControl = bridge.createTransmissionControl();
				ConnectionPolicyDefinition policy = transmissionControl.createAlwaysConnectedConnectionPolicyDefinition();
				int retryDuration = getIntGlobalContextValue("/config/messaging/broker/bridgeRetryDuration", defaultRetryDuration);
				// Any non-positive duration, including the default 0, is passed as -2, and a
				// positive value is passed unchanged. Example: 0 gives -2, and 60 gives 60.
				policy.setConnectionRetryDuration(retryDuration <= 0 ? -2 : retryDuration);
				int retryInterval = getIntGlobalContextValue("/config/messaging/broker/bridgeRetryInterval", defaultRetryInterval);
				// Default 30; passed to the policy without a range check.
				policy.setConnectionRetryInterval(retryInterval);

				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "startBroker", "retryDuration:{0} retryInterval:{1}",
							new Object[] { policy.getConnectionRetryDuration(), policy.getConnectionRetryInterval() });
				}
				transmissionControl.setConnectionPolicy(policy);

				// trace level
				Trace trace = localBroker.getTrace();
				// Byte.parseByte rejects text outside -128 to 127 with NumberFormatException,
				// which the outer catch logs after the broker is already running.
				trace.setTraceLevel(getByteGlobalContextValue("/config/messaging/broker/trace", defaultTraceLevel));

				// Set only after listeners, bridge policy and trace are all configured, so
				// isLocalBrokerRunning reports false for a broker that is running but only partly
				// set up. quiesceBroker resets it with the broker.
				haveCompletedBrokerConfig = true;
				
				  // A failure while firing messagingStart is logged at FINE and does not undo the
				  // start or clear the completion flag.
				  try{
				   EventEngine.fire("messagingStart", null);
				   }catch(Exception e){
					   LogHelper.log(_logger, Level.FINE, CLASS_NAME, "startBroker", "e:{0}", new Object[] { e }, e);
				   }
			}

		} catch (RegistryException e) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "startBroker", "CWPZA5185", new Object[] { e }, e);
		} catch (AdminException e) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "startBroker", "CWPZA5185", new Object[] { e }, e);
		} catch (RuntimeException e) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "startBroker", "CWPZA5185", new Object[] { e }, e);
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "startBroker", "EXIT localBroker:{0}", new Object[] { localBroker });
		}
	}


	/**
	 * Calls stop(true), unlike the stop(false) used after a failed listener removal. localBroker
	 * and the completion flag are cleared even when stop throws, so a later startBroker creates or
	 * reopens a broker again. Does nothing when no broker exists.
	 */
	private static synchronized void quiesceBroker() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "quiesceBroker", "ENTRY localBroker:{0}", new Object[] { localBroker });
		}

		if (localBroker != null) {
			try {
				LogHelper.log(_logger, Level.INFO, CLASS_NAME, "quiesceBroker", "CWPZA5188", new Object[] { localBroker.getName() });
				localBroker.stop(true);
			} catch (AdminException e) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "quiesceBroker", "CWPZA5189", new Object[] { e }, e);
			}
			localBroker = null;
			haveCompletedBrokerConfig = false;
		}

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "quiesceBroker", "EXIT localBroker:{0}", new Object[] { localBroker });
		}
	}


	/**
	 * Logs CWPZA5187 with the key, the configured value and the stored value only when they
	 * differ. model arrives autoboxed from a primitive, so it is never null here.
	 */
	private static void warnIfBrokerConfigMismatch(String key, Object model, Object actual) {
		if (!model.equals(actual)) {
			LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "warnIfBrokerConfigMismatch", "CWPZA5187", new Object[] { key, model, actual });
		}
	}
	
	
	/**
	 * Picks each of length characters independently from the 62 digits and letters, using
	 * SecureRandom. For example, length 16 yields a 16-character mixed-case alphanumeric string,
	 * and length 0 returns an empty string.
	 */
	private static String getRandomName(int length){
		String chars="0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		SecureRandom random = new SecureRandom();
		String result="";
		for(int i=0;i<length;i++){
			result+=chars.charAt(random.nextInt(chars.length()));
		}
		return result;
	}
	

	/**
	 * May return a broker that is stopped or only partly configured; isLocalBrokerRunning checks
	 * both.
	 */
	public static synchronized LocalBroker getLocalBroker() {
		return localBroker;
	}

	
	/**
	 * True only when the broker reports running and startBroker finished configuring it. An
	 * AdminException from isRunning is logged at FINE and treated as not running.
	 */
	public static synchronized boolean isLocalBrokerRunning() {
		if (localBroker == null) {
			return false;
		}
		try {
			return localBroker.isRunning() && haveCompletedBrokerConfig;
		} catch (AdminException e) {
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "isBrokerRunning", "e:{0}", new Object[] { e }, e);
			return false;
		}

	}
	
	
	/**
	 * Any stored object is converted with toString; only an absent key or a null value yields
	 * defaultValue.
	 */
	public static String getStringGlobalContextValue(String gcKey, String defaultValue) {
		Object value = GlobalContext.zget(gcKey, null);
		return value == null ? defaultValue : value.toString();
	}

	
	/**
	 * parseBoolean returns true only for "true" in any letter case. Any other present text, such
	 * as "yes", gives false rather than the default.
	 */
	public static boolean getBooleanGlobalContextValue(String gcKey, boolean defaultValue) {
		String value = getStringGlobalContextValue(gcKey, null);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	
	/**
	 * The default applies only when the key is absent; present but malformed or out-of-range text
	 * throws NumberFormatException.
	 */
	public static byte getByteGlobalContextValue(String gcKey, byte defaultValue) {
		String value = getStringGlobalContextValue(gcKey, null);
		return value == null ? defaultValue : Byte.parseByte(value);
	}

	
	/**
	 * The default applies only when the key is absent; text such as "12k" throws
	 * NumberFormatException instead of falling back.
	 */
	public static int getIntGlobalContextValue(String gcKey, int defaultValue) {
		String value = getStringGlobalContextValue(gcKey, null);
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	
	/**
	 * Same rule as the int reader: an absent key gives the default, and malformed text throws
	 * NumberFormatException.
	 */
	public static long getLongGlobalContextValue(String gcKey, long defaultValue) {
		String value = getStringGlobalContextValue(gcKey, null);
		return value == null ? defaultValue : Long.parseLong(value);
	}

}
