/*
 * Stand-in for the host runtime's JMS connection configuration manager, which cannot be had
 * here. Each named configuration is the Map at <key>/<name> in the global context, handed to the
 * subclass's buildConfig; its connection factory is built once and pooled.
 */
package zero.connection.jms.config;

import java.util.HashMap;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;

public abstract class AbstractConfigManager {

	private final String globalContextKey;

	private final Map<String, ConnectionConfig> configs = new HashMap<String, ConnectionConfig>();

	public AbstractConfigManager(String globalContextKey) {
		this.globalContextKey = globalContextKey;
	}

	protected abstract ConnectionConfig createConnectionConfig(String name, boolean silentIfMissing) throws ConnectionException;

	/**
	 * @return the named configuration; with silentIfMissing, an unbuilt one when it is not
	 *         configured.
	 */
	public synchronized ConnectionConfig getConnectionConfig(String name, boolean silentIfMissing) throws ConnectionException {
		ConnectionConfig config = configs.get(name);
		if (config == null) {
			config = createConnectionConfig(name, silentIfMissing);
			if (config.built) {
				configs.put(name, config);
			}
		}
		return config;
	}

	/** One named connection configuration. */
	public static abstract class ConnectionConfig {

		private final String name;

		private boolean built;

		private PoolingAwareConnectionFactory connectionFactory;

		@SuppressWarnings("unchecked")
		protected ConnectionConfig(AbstractConfigManager manager, String name, boolean silentIfMissing) throws ConnectionException {
			this.name = name;
			Object configMap = name == null ? null : GlobalContext.zget(manager.globalContextKey + "/" + name);
			if (configMap instanceof Map) {
				buildConfig(name, (Map<String, Object>) configMap);
				built = true;
			} else if (!silentIfMissing) {
				throw new ConnectionException("No connection configuration " + manager.globalContextKey + "/" + name);
			}
		}

		protected abstract void buildConfig(String connectionName, Map<String, Object> configMap) throws ConnectionException;

		protected abstract ConnectionFactory buildConnectionFactory() throws ConnectionException, JMSException;

		public String getName() {
			return name;
		}

		public synchronized PoolingAwareConnectionFactory getConnectionFactory() throws ConnectionException, JMSException {
			if (!built) {
				throw new ConnectionException("Connection configuration " + name + " is not configured");
			}
			if (connectionFactory == null) {
				connectionFactory = new PoolingAwareConnectionFactory(buildConnectionFactory());
			}
			return connectionFactory;
		}

		protected String readRequiredProperty(Map<String, Object> configMap, String key) throws ConnectionException {
			Object value = configMap.get(key);
			if (value == null) {
				throw new ConnectionException("Connection configuration " + name + " lacks " + key);
			}
			return value.toString();
		}

		protected int readIntegerProperty(Map<String, Object> configMap, String key, int defaultValue) throws ConnectionException {
			Object value = configMap.get(key);
			if (value == null) {
				return defaultValue;
			}
			try {
				return Integer.parseInt(value.toString().trim());
			} catch (NumberFormatException e) {
				throw new ConnectionException("Connection configuration " + name + ": " + key + " is no whole number: " + value, e);
			}
		}
	}
}
