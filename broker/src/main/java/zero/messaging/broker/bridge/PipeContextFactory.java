package zero.messaging.broker.bridge;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import zero.messaging.connection.config.MessagingConfigManager;
import zero.messaging.connection.config.StoreAndForwardName;

/**
 * The JNDI initial context factory that the pipes' connection definitions name. Its context
 * resolves store-and-forward names through the messaging connection configuration:
 * storeAndForward:&lt;b&gt;/connectionFactory is the bridge connection factory of connection
 * config &lt;b&gt;, storeAndForward:&lt;b&gt;/syncQueue the bridge's system queue on &lt;b&gt;, and
 * storeAndForward:&lt;b&gt;/queue/&lt;q&gt; and .../topic/&lt;t&gt; that destination on &lt;b&gt;.
 */
public class PipeContextFactory implements InitialContextFactory {

	/** The system queue that pipes synchronise through on the remote broker. */
	public static final String SYNC_QUEUE_NAME = "SYSTEM.BRIDGE.SYNC.QUEUE";

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		return new InitialContext(true) {
			@Override
			public Object lookup(String name) throws NamingException {
				return resolve(name);
			}
		};
	}

	static Object resolve(String name) throws NamingException {
		try {
			StoreAndForwardName parsed = StoreAndForwardName.parse(name);
			MessagingConfigManager.MessagingConnectionConfig config = MessagingConfigManager.getConnectionConfigManager().getConnectionConfig(parsed.getBrokerName());
			switch (parsed.getResourceType()) {
			case CONNECTION_FACTORY:
				return config.getBridgeConnectionFactory();
			case SYNC_QUEUE:
				return config.getDestination(SYNC_QUEUE_NAME, false, true);
			default:
				return config.getDestination(parsed.getResourceName(), parsed.getResourceType() == StoreAndForwardName.Type.TOPIC);
			}
		} catch (Exception e) {
			NamingException ne = new NamingException("Cannot resolve " + name + ": " + e);
			ne.setRootCause(e);
			throw ne;
		}
	}
}
