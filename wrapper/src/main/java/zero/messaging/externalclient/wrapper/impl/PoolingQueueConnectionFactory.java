/*
 * Supplies queue-typed connections from the pooling connection factory: each create call gets a
 * connection from the inherited createConnection overloads and wraps it in a QueueConnectionImpl.
 * The constructors only pass the broker name, host, port and optional credentials up to the
 * superclass.
 */
package zero.messaging.externalclient.wrapper.impl;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

/**
 * The pooling connection factory as a {@link QueueConnectionFactory}.
 */
public class PoolingQueueConnectionFactory extends PoolingConnectionFactoryImpl implements QueueConnectionFactory {

	public PoolingQueueConnectionFactory(String brokerName, String brokerHostName, int portNumber) throws JMSException {
		super(brokerName, brokerHostName, portNumber);
	}

	public PoolingQueueConnectionFactory(String brokerName, String brokerHostName, int portNumber, String userid, String password) throws JMSException {
		super(brokerName, brokerHostName, portNumber, userid, password);
	}

	public QueueConnection createQueueConnection() throws JMSException {
		// The cast requires the inherited factory to hand back a ConnectionImpl; anything else
		// fails here with a ClassCastException.
		return new QueueConnectionImpl((ConnectionImpl) createConnection());
	}

	public QueueConnection createQueueConnection(String username, String password) throws JMSException {
		return new QueueConnectionImpl((ConnectionImpl) createConnection(username, password));
	}
}
