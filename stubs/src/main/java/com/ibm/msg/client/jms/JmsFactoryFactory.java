/*
 * Stand-in for the JMS client's factory factory, which cannot be had here. It hands out
 * JmsConnectionFactory objects that make ActiveMQ connections, and ActiveMQ destinations.
 */
package com.ibm.msg.client.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;

public class JmsFactoryFactory {

	private static final JmsFactoryFactory INSTANCE = new JmsFactoryFactory();

	/** Every provider name is served by the same ActiveMQ-backed factory. */
	public static JmsFactoryFactory getInstance(String providerName) throws JMSException {
		return INSTANCE;
	}

	public JmsConnectionFactory createConnectionFactory() throws JMSException {
		return new JmsConnectionFactory();
	}

	public JmsConnectionFactory createQueueConnectionFactory() throws JMSException {
		return new JmsConnectionFactory();
	}

	public Queue createQueue(String name) throws JMSException {
		return new ActiveMQQueue(name);
	}

	public Topic createTopic(String name) throws JMSException {
		return new ActiveMQTopic(name);
	}
}
