/*
 * Adapts a pooled ConnectionImpl to the QueueConnection interface, handing queue sessions and
 * queue consumers on to the wrapped connection.
 */
package zero.messaging.externalclient.wrapper.impl;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

/**
 * A pooled connection that is a {@link QueueConnection}.
 */
public class QueueConnectionImpl extends ConnectionImpl implements QueueConnection {

	public QueueConnectionImpl(ConnectionImpl ci) {
		super(ci);
	}

	public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
		// Assumes the wrapped connection is itself a QueueConnection; otherwise this cast throws
		// ClassCastException.
		return ((QueueConnection) _wrappedConnection).createQueueSession(transacted, acknowledgeMode);
	}

	public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		// The Destination cast selects the inherited general overload; without it Java would pick
		// this Queue overload again and recurse until the stack overflows.
		return createConnectionConsumer((javax.jms.Destination) queue, messageSelector, sessionPool, maxMessages);
	}
}
