/*
 * Stand-in for the host runtime's JMS connection helper, which cannot be had here.
 */
package zero.connection.jms.config;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;

import zero.messaging.externalclient.wrapper.impl.PoolingConnectionFactoryImpl;
import zero.messaging.externalclient.wrapper.util.XOREncoder;

public class ConnectionHelper {

	/**
	 * @param credentials a Map with userid and the XOR-encoded password, or null.
	 */
	public static Connection createConnection(PoolingAwareConnectionFactory factory, Map<String, Object> credentials) throws JMSException {
		if (credentials == null) {
			return factory.createConnection();
		}
		Object password = credentials.get("password");
		return factory.createConnection((String) credentials.get("userid"), XOREncoder.decode(password == null ? null : password.toString()));
	}

	public static String generateClientID(Object object) {
		return PoolingConnectionFactoryImpl.generateClientID(object);
	}
}
