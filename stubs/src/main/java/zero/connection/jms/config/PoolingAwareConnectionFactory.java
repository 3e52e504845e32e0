/*
 * Stand-in for the host runtime's pooling connection factory, which cannot be had here: a
 * returned connection is kept for the next createConnection with the same user.
 */
package zero.connection.jms.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

public class PoolingAwareConnectionFactory implements ConnectionFactory {

	private final ConnectionFactory factory;

	private final Map<Connection, String> users = new HashMap<Connection, String>();

	private final List<Connection> pool = new ArrayList<Connection>();

	public PoolingAwareConnectionFactory(ConnectionFactory factory) {
		this.factory = factory;
		PoolCleaner.register(this);
	}

	public Connection createConnection() throws JMSException {
		return createConnection(null, null);
	}

	public synchronized Connection createConnection(String userName, String password) throws JMSException {
		for (Connection pooled : pool) {
			if (String.valueOf(userName).equals(String.valueOf(users.get(pooled)))) {
				pool.remove(pooled);
				return pooled;
			}
		}
		Connection connection = userName == null ? factory.createConnection() : factory.createConnection(userName, password);
		users.put(connection, userName);
		return connection;
	}

	public synchronized void returnConnection(Connection connection) {
		if (connection != null && !pool.contains(connection)) {
			pool.add(connection);
		}
	}

	/** Closes the pooled connections. */
	public synchronized void close() {
		for (Connection connection : pool) {
			users.remove(connection);
			try {
				connection.close();
			} catch (JMSException e) {
				// already unusable
			}
		}
		pool.clear();
	}
}
