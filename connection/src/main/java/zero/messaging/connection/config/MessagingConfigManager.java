/*
 * Reads messaging broker connection settings from the global context under
 * /config/connection/messaging and turns each named entry into a MessagingConnectionConfig that
 * builds MQTT-backed JMS connection factories and destinations. One shared manager is created
 * lazily by getConnectionConfigManager. resetConnectionConfigurations discards that manager and
 * closes the current pools through PoolCleaner. Each config's buildConfig copies a config map into
 * its fields, and buildConnectionFactory and getBridgeConnectionFactory later read those fields.
 * The home broker is found by reading a broker name from /config/messaging/client/homeBroker and
 * resolving it through this same manager.
 */
package zero.messaging.connection.config;

import com.ibm.msg.client.jms.JmsConnectionFactory;
import com.ibm.msg.client.jms.JmsFactoryFactory;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;

import zero.connection.jms.config.AbstractConfigManager;
import zero.connection.jms.config.ConnectionHelper;
import zero.connection.jms.config.PoolCleaner;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.messaging.externalclient.wrapper.util.LogHelper;
import zero.messaging.externalclient.wrapper.util.XOREncoder;
import zero.messaging.connection.MessagingTransport;
import zero.network.internal.ssl.JSSEProvider;
import zero.network.internal.ssl.JSSEProviderFactory;
import zero.network.internal.ssl.provider.IBMJSSE2Provider;
import zero.network.internal.ssl.provider.SunJSSEProvider;

/**
 * The manager for messaging connection configuration. This class loads and maintains connection
 * configurations for message brokers, either our home messaging broker or other messaging brokers
 * that we bridge to.
 * 
 * <PRE>
 * 
 * The following parameters will be read on each call:
 * 
 * 		hostname: the target host for this connection
 * 		port: the connection port
 * 		trustStore: (optional) if present, the path to a trust store on this node; a TLS connection is used
 * 		trustStorePassword: (optional, used only for a TLS connection) the password for the trust store on this node
 * 		trustStoreType: (optional, used only for a TLS connection) the type of the trust store on this node
 * 		cypherSuites: (optional) if present, the set of cypher suites to implement the TLS connection; a TLS connection is used
 * 		bridgeCredentials.userid/bridgeCredentials.password: (optional) if userid is present, the userid/password for the bridge connection
 *		bridgeState: (optional) if present, one of the following:
 * 			NORMAL: bridging should proceed as usual
 * 			QUIESCED: bridging should halt until state returns to NORMAL, but changes to bridged queues should be retained
 * 			PURGED: any queued or undelivered entries for bridged queues should be purged
 * 		deliveryTimeout: (optional) if present, the delivery timeout for MQTT transmission, in milliseconds (defaults to 60000 if absent)
 * 
 * </PRE>
 * 
 */
public class MessagingConfigManager extends AbstractConfigManager {

	private static String CLASS_NAME = MessagingConfigManager.class.getCanonicalName();
	/**
	 * The logger is bound to the ".messages" resource bundle in the MessagingTransport package, so
	 * the message keys passed in the SEVERE log calls below are looked up there.
	 */
	private static Logger _logger = Logger.getLogger(CLASS_NAME, MessagingTransport.class.getPackage().getName() + ".messages");

	/**
	 * Name of the hostname parameter, relative to the connection configuration.
	 */
	public static final String HOSTNAME = "hostname";

	/**
	 * Name of the port parameter, relative to the connection configuration.
	 */
	public static final String PORT = "port";

	/**
	 * Name of the trustStore parameter, relative to the connection configuration.
	 */
	public static final String TRUST_STORE = "trustStore";

	/**
	 * Name of the trustStorePassword parameter, relative to the connection configuration.
	 */
	public static final String TRUST_STORE_PASSWORD = "trustStorePassword";

	/**
	 * Name of the trustStoreType parameter, relative to the connection configuration.
	 */
	public static final String TRUST_STORE_TYPE = "trustStoreType";

	/**
	 * Name of the cypherSuites parameter, relative to the connection configuration.
	 */
	public static final String CYPHER_SUITES = "cypherSuites";

	/**
	 * Name of the bridgeState parameter, relative to the connection configuration.
	 */
	public static final String BRIDGE_STATE = "bridgeState";

	/**
	 * Name of the bridgeCredentials parameter, relative to the connection configuration.
	 */
	public static final String BRIDGE_CREDENTIALS = "bridgeCredentials";

	/**
	 * Name of the mqtt delivery timeout parameter, relative to the connection configuration.
	 */
	public static final String MQTT_RETRY = "deliveryTimeout";

	/**
	 * Default delivery timeout, in milliseconds.
	 */
	public static final int defaultMqttRetry = 60000;

	/**
	 * Upper bound on connection names. The MessagingConnectionConfig constructor and
	 * StoreAndForwardName.toString both enforce it, so a 21-character broker name is rejected in
	 * either place.
	 */
	public static final int MAX_BROKER_NAME_LENGTH = 20;
	/**
	 * Upper bound on destination names. getDestination checks it unless the destination is a
	 * system destination, and StoreAndForwardName checks it for queue and topic names.
	 */
	public static final int MAX_QUEUE_NAME_LENGTH = 79;

	/**
	 * Trust manager algorithm names for the TrustManagerAlg property. buildConnectionFactory picks
	 * one to match the JSSE provider detected when the factory is built.
	 */
	private static final String IBM_TRUST_MANAGER = "IbmX509";
	private static final String SUN_TRUST_MANAGER = "SunX509";

	/**
	 * The internal holder of the configuration manager. To reset all internal storage, simply set
	 * this to null.
	 */
	private static MessagingConfigManager theConfigManager = null;

	/**
	 * @return the configuration manager.
	 */
	public synchronized static MessagingConfigManager getConnectionConfigManager() {
		// Creation happens under the class lock, so concurrent callers never get two managers. The
		// same instance is returned until resetConnectionConfigurations sets the field back to
		// null.
		if (theConfigManager == null) {
			theConfigManager = new MessagingConfigManager("/config/connection/messaging");
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getConnectionConfigManager", "theConfigManager:{0}", new Object[] { theConfigManager });
			}
		}
		return theConfigManager;
	}

	/**
	 * Discard all buffered configurations.
	 */
	public synchronized static void resetConnectionConfigurations() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "resetConnectionConfigurations", "theConfigManager:{0}", new Object[] { theConfigManager });
		}
		// The next getConnectionConfigManager call builds a new manager, so configurations held by
		// the old one are no longer handed out. Because both methods are synchronized on the
		// class, no caller can obtain the old manager while its pools are being closed.
		theConfigManager = null;
		PoolCleaner.closeAllCurrentPools();
	}

	/**
	 * The state of the pipe -- NORMAL means that transfers should proceed as usual, QUIESCED means
	 * that we should stop transferring but retain messages and sessions, and PURGED means
	 * that all queued messages should be purged and sessions re-established.
	 */
	public static enum BridgeState {
		/**
		 * buildConfig falls back to NORMAL when bridgeState is absent or unrecognised.
		 */
		NORMAL,
		QUIESCED,
		PURGED,
	}

	/**
	 * Collects together and maintains configuration for a JMS messaging connection.
	 */
	public class MessagingConnectionConfig extends AbstractConfigManager.ConnectionConfig {

		/**
		 * The host name of the service provider.
		 */
		private String brokerHost;

		/**
		 * The host port of the service provider.
		 */
		private int brokerPort;

		/**
		 * Location of the trust store, or null if default is to be used.
		 */
		private String trustStore;

		/**
		 * Trust store password, or null if none specified.
		 */
		private String trustStorePassword;

		/**
		 * Trust store type, or null if none specified.
		 */
		private String trustStoreType;

		/**
		 * Cypher suites that must be used in a TLS connection.
		 */
		private String cypherSuites;

		/**
		 * The userid for this connection.
		 */
		private String bridgeUserid;

		/**
		 * The password for this connection. This value should be considered encoded, and must be
		 * converted with XOREncoder before it is used in an actual connection request.
		 */
		private String bridgePassword;

		/**
		 * The delivery timeout for this connection, in milliseconds.
		 */
		private int mqttRetry;

		/**
		 * The JMS connection factory.
		 */
		private ConnectionFactory bridgeConnectionFactory;

		/**
		 * The state of the pipe.
		 */
		private BridgeState bridgeState;

		/**
		 * Create a named connection configuration based on the global context tree. Note that a
		 * configuration is expected to be a map with specific keys and defined values; if any
		 * required key is missing, or is supplied with an invalid value, an exception is raised.
		 * 
		 * @param connectionName
		 *            the name of the connection configuration.
		 * @param silentIfMissing
		 *            if true, do not throw an exception if the broker config item is missing;
		 *            otherwise, throw an exception.
		 * @throws ConnectionException
		 *             if the broker configuration is invalid or missing.
		 */
		protected MessagingConnectionConfig(String connectionName, boolean silentIfMissing) throws ConnectionException {
			super(MessagingConfigManager.this, connectionName, silentIfMissing);
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "MessagingConnectionConfig", "this:{0}", new Object[] { this });
			}
			// The name is checked after the base constructor returns. A null name fails here, and
			// so does an over-long one: a 25-character name logs a SEVERE message and throws
			// ConnectionException.
			if (connectionName == null || connectionName.length() > MAX_BROKER_NAME_LENGTH) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "MessagingConnectionConfig", "CWPZA5002", new Object[] { connectionName });
				throw new ConnectionException("Broker connection name invalid: " + connectionName);
			}
		}

		/**
		 * This is where the config map, which has already been cleared of templates, is marshalled
		 * into this object. Note that all expressions are expected to have already been cleared.
		 * 
		 * @param connectionName
		 *            the name of this connection.
		 * @param configMap
		 *            the configuration map for this connection
		 */
		@SuppressWarnings("unchecked")
		@Override
		synchronized protected void buildConfig(String connectionName, Map<String, Object> configMap) throws ConnectionException {
			if (_logger.isLoggable(Level.FINER)) {
				// only the keys are logged, the map holds the trust store and bridge passwords
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "buildConfig", "this:{0} connectionName:{1} configMap:{2}", new Object[] { this, connectionName,
						configMap == null ? null : configMap.keySet() });
			}
			// hostname is required; its value becomes the host part of the URL built in
			// buildConnectionFactory.
			brokerHost = readRequiredProperty(configMap, HOSTNAME);
			// The value from this call is discarded. It is there so that a port key must exist
			// before readIntegerProperty parses it, with 0 passed as that call's fallback.
			readRequiredProperty(configMap, PORT);
			brokerPort = readIntegerProperty(configMap, PORT, 0);
			trustStore = configMap.get(TRUST_STORE) == null ? null : configMap.get(TRUST_STORE).toString();
			trustStorePassword = configMap.get(TRUST_STORE_PASSWORD) == null ? null : configMap.get(TRUST_STORE_PASSWORD).toString();
			trustStoreType = configMap.get(TRUST_STORE_TYPE) == null ? null : configMap.get(TRUST_STORE_TYPE).toString();
			cypherSuites = configMap.get(CYPHER_SUITES) == null ? null : configMap.get(CYPHER_SUITES).toString();
			// Credentials are read only when bridgeCredentials is a nested map holding userid and
			// password keys. Any other value type leaves the credential fields untouched.
			Object bridgeCredentials = configMap.get(BRIDGE_CREDENTIALS);
			if (bridgeCredentials instanceof Map) {
				Object userid = ((Map<String, Object>) bridgeCredentials).get("userid");
				Object password = ((Map<String, Object>) bridgeCredentials).get("password");
				bridgeUserid = userid == null ? null : userid.toString();
				bridgePassword = password == null ? null : password.toString();
			}
			// The delivery timeout falls back to 60000 ms when the key is absent.
			// buildConnectionFactory uses it for both retry and keepAlive.
			mqttRetry = readIntegerProperty(configMap, MQTT_RETRY, defaultMqttRetry);
			// The state is reset to NORMAL on every build, so removing bridgeState from the config
			// returns the pipe to NORMAL.
			bridgeState = BridgeState.NORMAL;
			Object obj = configMap.get(BRIDGE_STATE);
			if (obj != null) {
				try {
					// Matching ignores case and surrounding spaces, so " quiesced " becomes
					// QUIESCED. An unknown word such as "paused" makes valueOf throw, and NORMAL
					// stays in place.
					String val = obj.toString().trim().toUpperCase();
					bridgeState = BridgeState.valueOf(val);
				} catch (IllegalArgumentException e) { // ignore, assume default is correct
				}
			}
		}

		/**
		 * The base class uses this method to construct a connection factory for this type. This
		 * method should return a valid javax.jms.ConnectionFactory bound to the underlying JMS
		 * implementation.
		 * 
		 * @return a valid ConnectionFactory.
		 * @throws ConnectionException
		 *             if the JSSE provider is unknown.
		 * @throws JMSException
		 *             if the error corresponded to an error in the JMS implementation.
		 */
		@Override
		synchronized protected ConnectionFactory buildConnectionFactory() throws ConnectionException, JMSException {
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "buildConnectionFactory", "ENTRY this:{0}", new Object[] { this });
			}
			// The MQTT provider's factory-factory is looked up on every build. All properties
			// below are set on the fresh connection factory it creates.
			JmsFactoryFactory jmsFactory = JmsFactoryFactory.getInstance("com.ibm.msg.client.mqtt");
			if (_logger.isLoggable(Level.FINEST)) {
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getConnectionFactory", "this:{0} jmsFactory:{1}", new Object[] { this, jmsFactory });
			}
			JmsConnectionFactory newConnectionFactory = jmsFactory.createConnectionFactory();
			if (trustStore != null || cypherSuites != null) {
				newConnectionFactory.setStringProperty("url", "tls://" + brokerHost + ":" + brokerPort);
				if (trustStore != null) {
					newConnectionFactory.setStringProperty("Truststore", trustStore);
				}
				if (trustStorePassword != null) {
					// The password is stored in XOREncoder form and decoded only at the point it
					// is handed to the factory.
					newConnectionFactory.setStringProperty("TruststorePwd", XOREncoder.decode(trustStorePassword));
				}
				if (trustStoreType != null) {
					newConnectionFactory.setStringProperty("TruststoreType", trustStoreType);
				}
				if (cypherSuites != null) {
					newConnectionFactory.setStringProperty("CipherSuites", cypherSuites);
				}
				// The trust manager algorithm must match the active JSSE provider. Any provider
				// other than the Sun or IBM ones aborts the build with a ConnectionException.
				JSSEProvider provider = JSSEProviderFactory.getInstance();
				if (provider instanceof SunJSSEProvider) {
					newConnectionFactory.setStringProperty("TrustManagerAlg", SUN_TRUST_MANAGER);
				} else if (provider instanceof IBMJSSE2Provider) {
					newConnectionFactory.setStringProperty("TrustManagerAlg", IBM_TRUST_MANAGER);
				} else {
					throw new ConnectionException("Unknown provider: " + provider.getClass());
				}
			} else {
				newConnectionFactory.setStringProperty("url", "tcp://" + brokerHost + ":" + brokerPort);
			}
			// retry takes the delivery timeout directly. keepAlive is three times that value but
			// never less than 60000: 60000 gives 180000, while 10000 gives max(60000, 30000) =
			// 60000.
			newConnectionFactory.setIntProperty("retry", mqttRetry);
			newConnectionFactory.setIntProperty("keepAlive", Math.max(60000, mqttRetry * 3));
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "buildConnectionFactory", "EXIT this:{0} newConnectionFactory:{1}", new Object[] { this, newConnectionFactory });
			}
			return newConnectionFactory;
		}

		/**
		 * Obtain a {@link javax.jms.Destination} instance by parsing the destination name. This
		 * represents the target queue or topic for a particular connection; if the desired queue or
		 * topic is not present on that broker, it will be automatically created.
		 * 
		 * @param destinationName
		 *            a valid destination
		 * @param isTopic
		 *            whether this destination is a topic or queue.
		 * @return a Destination instance, either a Queue or Topic, as desired.
		 * @throws ConnectionException
		 *             if the name was null or did not yield a valid destination.
		 * @throws JMSException
		 *             if the error corresponded to an error in the JMS implementation.
		 */
		public Destination getDestination(String destinationName, boolean isTopic) throws ConnectionException, JMSException {
			// Passes isSystemDestination as false, so the MAX_QUEUE_NAME_LENGTH limit applies.
			return getDestination(destinationName, isTopic, false);
		}

		/**
		 * Obtain a {@link javax.jms.Destination} instance by parsing the destination name. This
		 * represents the target queue or topic for a particular connection; if the desired queue or
		 * topic is not present on that broker, it will be automatically created.
		 * 
		 * @param destinationName
		 *            a valid destination
		 * @param isTopic
		 *            whether this destination is a topic or queue.
		 * @param isSystemDestination
		 *            whether the destination is a system function (e.g., transaction or control)
		 * @return a Destination instance, either a Queue or Topic, as desired.
		 * @throws ConnectionException
		 *             if the name was null or did not yield a valid destination.
		 * @throws JMSException
		 *             if the error corresponded to an error in the JMS implementation.
		 */
		public Destination getDestination(String destinationName, boolean isTopic, boolean isSystemDestination) throws ConnectionException, JMSException {
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getDestination", "ENTRY this:{0} destinationName:{1} isTopic:{2} isSystemDestination:{3}", new Object[] { this,
						destinationName, isTopic, isSystemDestination });
			}
			// A null name is always rejected. The 79-character limit is skipped only for system
			// destinations, so an 80-character name fails unless isSystemDestination is true.
			if (destinationName == null || (!isSystemDestination && destinationName.length() > MAX_QUEUE_NAME_LENGTH)) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getDestination", "CWPZA5001", new Object[] { destinationName });
				throw new ConnectionException("Destination name invalid: " + destinationName);
			}
			// The factory-factory is looked up again here instead of being kept, so this method
			// does not depend on buildConnectionFactory having run.
			JmsFactoryFactory jmsFactory = JmsFactoryFactory.getInstance("com.ibm.msg.client.mqtt");
			if (_logger.isLoggable(Level.FINEST)) {
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getDestination", "this:{0} jmsFactory:{1}", new Object[] { this, jmsFactory });
			}
			Destination result = isTopic ? jmsFactory.createTopic(destinationName) : jmsFactory.createQueue(destinationName);
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getDestination", "EXIT this:{0} result:{1}", new Object[] { this, result });
			}
			return result;
		}

		/**
		 * Generate a new bridge connection factory, or use one that has already been generated.
		 * 
		 * @return a JMS connection factory for this broker.
		 * @throws ConnectionException
		 *             if the connection factory could not be built.
		 * @throws JMSException
		 *             if the JMS implementation produced an exception.
		 */
		synchronized public ConnectionFactory getBridgeConnectionFactory() throws ConnectionException, JMSException {
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getBridgeConnection", "ENTRY");
			}
			// The factory is built once per config and then cached. Later calls return the same
			// instance with the same client ID and credentials, even if buildConfig changes the
			// fields afterwards.
			if (bridgeConnectionFactory == null) {
				JmsConnectionFactory newConnectionFactory = (JmsConnectionFactory) buildConnectionFactory();
				// The bridge factory's client ID is the ID generated by ConnectionHelper with a
				// leading B.
				newConnectionFactory.setStringProperty("XMSC_CLIENT_ID", "B" + ConnectionHelper.generateClientID(newConnectionFactory));
				if (_logger.isLoggable(Level.FINEST)) {
					// Only the userid is logged, never the password.
					LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getBridgeConnection", "bridgeUserid:{0}", bridgeUserid);
				}
				// Credentials are set only when a userid was configured. The stored password is
				// decoded from its XOREncoder form at this point.
				if (bridgeUserid != null) {
					newConnectionFactory.setStringProperty("XMSC_USERID", bridgeUserid);
					newConnectionFactory.setStringProperty("XMSC_PASSWORD", XOREncoder.decode(bridgePassword));
				}
				bridgeConnectionFactory = newConnectionFactory;
			}
			return bridgeConnectionFactory;
		}

		/**
		 * @return the pipe state for this broker. Returns one of NORMAL, QUIESCED, or PURGED.
		 */
		synchronized public BridgeState getPipeState() {
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getPipeState", "this:{0} pipeState:{1}", new Object[] { this, bridgeState });
			}
			// Reflects the state set by the most recent buildConfig.
			return bridgeState;
		}

	}

	/**
	 * Create a new ConnectionConfigManager for the existing independent global context key.
	 * 
	 * @param globalContextKey
	 *            the key where the connection configurations reside.
	 */
	public MessagingConfigManager(String globalContextKey) {
		super(globalContextKey);
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "MessagingConfigManager", "this:{0} globalContextKey:{1}", new Object[] { this, globalContextKey });
		}
	}

	@Override
	protected ConnectionConfig createConnectionConfig(String name, boolean silentIfMissing) throws ConnectionException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createConnectionConfig", "this:{0} name:{1}", new Object[] { this, name });
		}
		// Factory hook for the base manager. Every config made here is a
		// MessagingConnectionConfig, which the casts in getConnectionConfig rely on.
		return new MessagingConnectionConfig(name, silentIfMissing);
	}

	@Override
	public MessagingConnectionConfig getConnectionConfig(String name, boolean silentIfMissing) throws ConnectionException {
		// The cast relies on the base manager's configs coming from createConnectionConfig, which
		// always returns a MessagingConnectionConfig.
		return (MessagingConnectionConfig) super.getConnectionConfig(name, silentIfMissing);
	}

	synchronized public MessagingConnectionConfig getConnectionConfig(String name) throws ConnectionException {
		// Passes silentIfMissing as false, so a missing configuration raises ConnectionException
		// instead of passing silently.
		return getConnectionConfig(name, false);
	}

	/**
	 * @return the configuration for our home broker, taken from the global context parameter /config/messaging/client/homeBroker
	 * @throws ConnectionException
	 *             if no home broker is specified, or the named configuration cannot be obtained from this manager.
	 */
	synchronized public MessagingConnectionConfig getHomeBrokerConnectionConfig(boolean silentIfMissing) throws ConnectionException {
		String URI = "/config/messaging/client/homeBroker";

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getHomeBrokerConnectionConfig", "ENTRY this:{0}", new Object[] { this });
		}
		// The home broker setting holds the name of a connection entry, not the settings
		// themselves; its toString form is looked up in this manager.
		Object homeBroker = GlobalContext.zget(URI);
		// A missing home broker setting always throws, whatever silentIfMissing says. That flag
		// only governs the lookup of the named configuration.
		if (homeBroker == null) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getHomeBrokerConnectionConfig", "CWPZA5000", new Object[] { URI });
			throw new ConnectionException("No home broker specified.");
		}
		MessagingConnectionConfig homeConfig = getConnectionConfig(homeBroker.toString(), silentIfMissing);
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getHomeBrokerConnectionConfig", "ENTRY this:{0} homeConfig:{1}", new Object[] { this, homeConfig });
		}
		return homeConfig;

	}

	synchronized public MessagingConnectionConfig getHomeBrokerConnectionConfig() throws ConnectionException {
		// Passes silentIfMissing as false, so a missing home broker configuration throws.
		return getHomeBrokerConnectionConfig(false);
	}

}
