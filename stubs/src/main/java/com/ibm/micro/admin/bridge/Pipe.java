/*
 * Stand-in for the bridge of the broker admin API, which cannot be had here. Started, a pipe
 * builds the JNDI initial context of its connection definition, looks up the connection factory
 * and sync queue and each flow's target there, connects to the remote broker, and from then on
 * forwards each message of each flow's source queues on the local broker to the flow's target,
 * through the flow's transformations. A message leaves the local queue only once the remote
 * send succeeded; when a send fails the pipe stops and the message stays.
 */
package com.ibm.micro.admin.bridge;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.RedeliveryPolicy;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.LocalBroker;
import com.ibm.micro.bridge.transformation.AbstractTransformationFactory;
import com.ibm.micro.bridge.transformation.BridgeMessage;
import com.ibm.micro.bridge.transformation.Transformation;
import com.ibm.micro.bridge.transformation.TransformationRegistry;

public class Pipe {

	/** One source queue of a flow, and where its messages go. */
	private static class Route {
		Session localSession;
		MessageConsumer consumer;
		MessageProducer producer;
		List<Transformation> transformations;
	}

	/** One run of the pipe, from start to stop or to a failed send. */
	private static class Run implements Runnable {
		final List<Route> routes = new ArrayList<Route>();
		Connection local;
		Connection remote;
		volatile boolean active = true;

		public void run() {
			while (active) {
				for (Route route : routes) {
					try {
						Message message = route.consumer.receive(100);
						if (message != null) {
							BridgeMessage bridgeMessage = new BridgeMessage(message);
							for (Transformation transformation : route.transformations) {
								bridgeMessage = transformation.doTransformation(bridgeMessage);
							}
							route.producer.send(bridgeMessage.getMessage());
							route.localSession.commit();
						}
					} catch (Exception e) {
						try {
							route.localSession.rollback();
						} catch (JMSException ignored) {
							// the local broker is going away
						}
						active = false;
						break;
					}
				}
			}
			close();
		}

		synchronized void close() {
			active = false;
			for (Connection connection : new Connection[] { local, remote }) {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (JMSException e) {
					// closed already
				}
			}
		}
	}

	private final LocalBroker broker;
	private final PipeDefinition definition;
	private volatile Run run;
	private Thread forwarder;

	Pipe(LocalBroker broker, PipeDefinition definition) {
		this.broker = broker;
		this.definition = definition;
	}

	public PipeDefinition getDefinition() {
		return definition;
	}

	public boolean isRunning() {
		Run current = run;
		return current != null && current.active;
	}

	/** Connected while it runs: a failed send ends the run and the connection. */
	public boolean isConnected() {
		return isRunning();
	}

	public synchronized void start() throws AdminException {
		if (isRunning()) {
			return;
		}
		Run next = new Run();
		try {
			JNDIConnectionDefinition connection = definition.getConnection();
			Hashtable<String, Object> environment = new Hashtable<String, Object>();
			environment.put(Context.INITIAL_CONTEXT_FACTORY, connection.getInitialContext());
			environment.put(Context.PROVIDER_URL, connection.getURL());
			Context context = new InitialContext(environment);
			ConnectionFactory factory = (ConnectionFactory) context.lookup(connection.getConnectionFactoryKey());
			context.lookup(connection.getSyncQKey());
			next.remote = factory.createConnection();
			next.remote.start();
			ActiveMQConnectionFactory localFactory = new ActiveMQConnectionFactory("vm://" + broker.getName() + "?create=false");
			RedeliveryPolicy keepForever = new RedeliveryPolicy();
			keepForever.setMaximumRedeliveries(RedeliveryPolicy.NO_MAXIMUM_REDELIVERIES);
			localFactory.setRedeliveryPolicy(keepForever);
			next.local = localFactory.createConnection();
			for (String flowName : definition.getOutboundFlowNames()) {
				FlowDefinition flow = definition.getOutboundFlow(flowName);
				Destination target = (Destination) context.lookup(flow.getTarget().getName());
				Session remoteSession = next.remote.createSession(false, Session.AUTO_ACKNOWLEDGE);
				for (DestinationDefinition source : flow.getSources()) {
					Route route = new Route();
					route.localSession = next.local.createSession(true, Session.SESSION_TRANSACTED);
					route.consumer = route.localSession.createConsumer(route.localSession.createQueue(source.getName()));
					route.producer = remoteSession.createProducer(target);
					route.producer.setDeliveryMode(flow.getQos() > 0 ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);
					route.transformations = transformations(flow);
					next.routes.add(route);
				}
			}
			next.local.start();
		} catch (Exception e) {
			next.close();
			throw new AdminException("Pipe " + definition.getName() + " did not start: " + e, e);
		}
		run = next;
		forwarder = new Thread(next, "pipe " + definition.getName());
		forwarder.setDaemon(true);
		forwarder.start();
	}

	public void stop() throws AdminException {
		Run current;
		Thread thread;
		synchronized (this) {
			current = run;
			thread = forwarder;
			run = null;
			forwarder = null;
		}
		if (current != null) {
			current.active = false;
			try {
				thread.join(10000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			current.close();
		}
	}

	private static List<Transformation> transformations(FlowDefinition flow) throws Exception {
		List<Transformation> transformations = new ArrayList<Transformation>();
		for (TransformationDefinition definition : flow.getTransformations().getTransformations()) {
			AbstractTransformationFactory factory = TransformationRegistry.INSTANCE.getTransformationFactory(definition.getClassName());
			if (factory == null) {
				throw new AdminException("No transformation factory " + definition.getClassName());
			}
			Transformation transformation = factory.getTransformation();
			Properties properties = new Properties();
			properties.putAll(definition.getInputs());
			transformation.setProperties(properties);
			transformation.initialise();
			transformations.add(transformation);
		}
		return transformations;
	}
}
