/*
 * Sends a connection's request body as a message to the destination named by the request URL, on
 * the broker given by the protocol configuration's connectionConfig, or else on the home broker.
 * Each request header becomes a string property. A pooled connection is taken from the broker's
 * connection factory, used through one session and returned to the pool only after a successful
 * send. JMS failures come back as a ConnectionException, and a successful send always answers 200
 * with an empty body.
 */
package zero.messaging.connection;

import java.io.Serializable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import zero.connection.jms.config.PoolingAwareConnectionFactory;
import zero.core.connection.ConnectionException;
import zero.core.connection.Transport;
import zero.messaging.connection.config.MessagingConfigManager;
import zero.messaging.externalclient.wrapper.util.LogHelper;

/**
 * The transport for the "messaging" protocol: it sends a connection's request body as a message
 * to the destination named by the connection's URL, on the broker named by the protocol
 * configuration's connectionConfig, else on the home broker. Each request header becomes a string
 * property of the message.
 */
public class MessagingTransport implements Transport {

	private static String CLASS_NAME = MessagingTransport.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME, MessagingTransport.class.getPackage().getName() + ".messages");

	public static final String PROTOCOL = "messaging";

	public String getProtocol() {
		return PROTOCOL;
	}

	public zero.core.connection.Connection.Response send(zero.core.connection.Connection request) throws ConnectionException {
		Map<String, Object> protocolConfig = request.getProtocolConfiguration();
		// A missing protocol configuration and a missing connectionConfig are both treated alike
		// and send to the home broker.
		Object broker = protocolConfig == null ? null : protocolConfig.get("connectionConfig");
		MessagingConfigManager manager = MessagingConfigManager.getConnectionConfigManager();
		MessagingConfigManager.MessagingConnectionConfig config = broker == null ? manager.getHomeBrokerConnectionConfig() : manager.getConnectionConfig(broker.toString());
		// The level check skips building the argument array when FINER is off.
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "send", "destination:{0} broker:{1}", new Object[] { request.getUrl(), config.getName() });
		}
		try {
			PoolingAwareConnectionFactory factory = config.getConnectionFactory();
			Connection connection = factory.createConnection();
			try {
				Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
				try {
					Message message = createMessage(session, request.getRequestBody());
					for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
						message.setStringProperty(header.getKey(), header.getValue());
					}
					session.createProducer(config.getDestination(request.getUrl(), false)).send(message);
				} finally {
					// The session is closed whether or not the send succeeds.
					session.close();
				}
			} catch (JMSException e) {
				// On a JMS failure the connection is closed rather than returned, so a possibly
				// broken connection does not go back into the pool before the error is rethrown.
				connection.close();
				throw e;
			}
			factory.returnConnection(connection);
		} catch (JMSException e) {
			// Both the inner rethrow and a failure to create the connection end here, wrapped with
			// the URL and broker name.
			throw new ConnectionException("Sending to " + request.getUrl() + " on " + config.getName() + " failed: " + e, e);
		}
		return new zero.core.connection.Connection.Response(200, new byte[0]);
	}

	/**
	 * Picks the message type from the body: a byte array gives a BytesMessage, a String or null
	 * gives a TextMessage, null giving one with no text, and any other body is sent as an
	 * ObjectMessage through a Serializable cast.
	 */
	private static Message createMessage(Session session, Object body) throws JMSException {
		if (body instanceof byte[]) {
			javax.jms.BytesMessage message = session.createBytesMessage();
			message.writeBytes((byte[]) body);
			return message;
		} else if (body instanceof String || body == null) {
			return session.createTextMessage((String) body);
		}
		return session.createObjectMessage((Serializable) body);
	}
}
