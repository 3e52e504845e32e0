/*
 * Stand-in for the broker admin API's local broker, which cannot be had here. start() runs an
 * embedded ActiveMQ broker (JMX off) with the definition's data directory and persistence, the
 * in-JVM listener under the broker's name (vm://<name>), and a TLS listener on the definition's
 * TLS port or else a TCP listener on its port. A broker filter counts what the broker receives
 * and sends, keeps track of its clients, and asks the client access controller about each new
 * connection.
 */
package com.ibm.micro.admin;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.activemq.ActiveMQConnectionMetaData;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.ConsumerBrokerExchange;
import org.apache.activemq.broker.ProducerBrokerExchange;
import org.apache.activemq.broker.region.Subscription;
import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.apache.activemq.broker.region.policy.PolicyMap;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.activemq.command.ConsumerInfo;
import org.apache.activemq.command.Message;
import org.apache.activemq.command.MessageAck;
import org.apache.activemq.command.MessageDispatch;
import org.apache.activemq.store.kahadb.KahaDBPersistenceAdapter;

import com.ibm.micro.admin.bridge.Bridge;
import com.ibm.micro.eventlog.LogManager;
import com.ibm.mqttdirect.security.access.ClientAccessController;
import com.ibm.mqttdirect.security.access.ClientAccessControllerFactory;

public class LocalBroker implements Broker {

	/** Inactive queues expire after this long when the definition enables queue expiry. */
	static final long QUEUE_EXPIRY_MILLIS = 60 * 60 * 1000L;

	private final BrokerDefinition definition;
	private final boolean secure;
	private final Communications communications = new Communications(this);
	private final Bridge bridge = new Bridge(this);
	private final Trace trace = new Trace();
	private BrokerService service;
	private long startTime;
	private final AtomicLong bytesReceived = new AtomicLong(), bytesSent = new AtomicLong();
	private final AtomicLong messagesReceived = new AtomicLong(), messagesSent = new AtomicLong();
	final Map<Object, Client> clients = new ConcurrentHashMap<Object, Client>();

	LocalBroker(BrokerDefinition definition, boolean secure) {
		this.definition = definition;
		this.secure = secure;
	}

	File dataDirectory() {
		// With no data directory set, the broker name is used as a path relative to the working
		// directory.
		return new File(definition.getDataDirectory() == null ? definition.getName() : definition.getDataDirectory());
	}

	/** The running ActiveMQ broker. */
	public synchronized BrokerService getService() throws BrokerNotConnectedException {
		if (!running()) {
			throw new BrokerNotConnectedException("Broker " + getName() + " is not running");
		}
		return service;
	}

	public synchronized void start() throws AdminException {
		if (isRunning()) {
			return;
		}
		BrokerService broker = new BrokerService();
		broker.setBrokerName(getName());
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		broker.setAdvisorySupport(false);
		broker.setSchedulerSupport(false);
		broker.setDataDirectoryFile(dataDirectory());
		try {
			// Persistence type 0 gives a non-persistent broker; any other value selects KahaDB
			// under the data directory's kahadb folder.
			if (definition.getPersistenceDefinition().getPersistenceType() == 0) {
				broker.setPersistent(false);
			} else {
				KahaDBPersistenceAdapter store = new KahaDBPersistenceAdapter();
				store.setDirectory(new File(dataDirectory(), "kahadb"));
				broker.setPersistenceAdapter(store);
			}
			if (definition.getQueuingDefinition().isQueueExpiryEnabled()) {
				PolicyEntry policy = new PolicyEntry();
				policy.setGcInactiveDestinations(true);
				policy.setInactiveTimeoutBeforeGC(QUEUE_EXPIRY_MILLIS);
				PolicyMap policies = new PolicyMap();
				policies.setDefaultEntry(policy);
				broker.setDestinationPolicy(policies);
			}
			String controllerClass = ClientAccessControllerFactory.getClientAccessControllerClass();
			ClientAccessController controller = controllerClass == null ? null
					: (ClientAccessController) Class.forName(controllerClass).getConstructor().newInstance();
			// Filter.addConnection throws before passing a refused connection on, so it never
			// enters clients; a null controller admits every connection.
			broker.setPlugins(new org.apache.activemq.broker.BrokerPlugin[] { next -> new Filter(next, controller) });
			broker.start();
			broker.waitUntilStarted();
		} catch (Exception e) {
			throw new AdminException("Broker " + getName() + " did not start: " + e, e);
		}
		service = broker;
		startTime = System.currentTimeMillis();
		LogManager.getInstance().log(LogManager.INFO, getName(), "Broker " + getName() + " started");
		communications.addLocalListener();
		// Only one network listener is opened: TLS when the broker is secure and has a TLS port,
		// else TCP when the port is positive, so a secure broker with no TLS port falls back to
		// TCP.
		if (secure && definition.getTLSPort() > 0) {
			communications.addListener(definition, definition.getTLSPort(), true);
		} else if (definition.getPort() > 0) {
			communications.addListener(definition, definition.getPort(), false);
		}
	}

	/** Stops the broker; quiescing first closes its listeners so that no new work arrives. */
	public synchronized void stop(boolean quiesce) throws AdminException {
		if (service == null) {
			return;
		}
		try {
			if (quiesce) {
				communications.removeAll();
			}
			service.stop();
			service.waitUntilStopped();
		} catch (Exception e) {
			throw new AdminException("Broker " + getName() + " did not stop: " + e, e);
		} finally {
			// Cleared in finally so a failed stop still leaves the broker not running and the
			// client map empty.
			service = null;
			communications.stopped();
			clients.clear();
			LogManager.getInstance().log(LogManager.INFO, getName(), "Broker " + getName() + " stopped");
		}
	}

	public synchronized boolean isRunning() throws AdminException {
		return running();
	}

	private boolean running() {
		return service != null && service.isStarted();
	}

	public BrokerDefinition getDefinition() {
		return definition;
	}

	public Trace getTrace() {
		return trace;
	}

	public String getName() {
		return definition.getName();
	}

	public long getUptime() throws AdminException {
		getService();
		return System.currentTimeMillis() - startTime;
	}

	public String getVersion() {
		return ActiveMQConnectionMetaData.PROVIDER_VERSION;
	}

	public long getBytesReceived() {
		return bytesReceived.get();
	}

	public long getBytesSent() {
		return bytesSent.get();
	}

	public long getMessagesReceived() {
		return messagesReceived.get();
	}

	public long getMessagesSent() {
		return messagesSent.get();
	}

	public MessagingEngine getMessagingEngine() throws AdminException {
		return new MessagingEngine(this, getService());
	}

	public Bridge getBridge() throws AdminException {
		return bridge;
	}

	public Communications getCommunications() {
		return communications;
	}

	public Persistence getPersistence() throws AdminException {
		try {
			return new Persistence(definition.getPersistenceDefinition(), getService().getPersistenceAdapter());
		} catch (java.io.IOException e) {
			throw new AdminException("Store of broker " + getName() + " not read: " + e, e);
		}
	}

	/** Counts messages, tracks clients and admits connections. */
	private class Filter extends BrokerFilter {

		private final ClientAccessController controller;

		Filter(org.apache.activemq.broker.Broker next, ClientAccessController controller) {
			super(next);
			this.controller = controller;
		}

		@Override
		public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception {
			if (controller != null && !controller.isAuthorised(info.getClientId(), info.getUserName(), info.getPassword())) {
				throw new SecurityException("Client " + info.getClientId() + " of user " + info.getUserName() + " is refused");
			}
			super.addConnection(context, info);
			clients.put(info.getConnectionId(), new Client(info.getClientId(), context));
		}

		@Override
		public void removeConnection(ConnectionContext context, ConnectionInfo info, Throwable error) throws Exception {
			clients.remove(info.getConnectionId());
			super.removeConnection(context, info, error);
		}

		@Override
		public Subscription addConsumer(ConnectionContext context, ConsumerInfo info) throws Exception {
			Subscription subscription = super.addConsumer(context, info);
			// A consumer id's parent is its session and the session's parent its connection, which
			// is the key the clients map uses.
			Client client = clients.get(info.getConsumerId().getParentId().getParentId());
			if (client != null) {
				client.subscriptions.put(info.getConsumerId(), subscription);
			}
			return subscription;
		}

		@Override
		public void removeConsumer(ConnectionContext context, ConsumerInfo info) throws Exception {
			Client client = clients.get(info.getConsumerId().getParentId().getParentId());
			if (client != null) {
				client.subscriptions.remove(info.getConsumerId());
			}
			super.removeConsumer(context, info);
		}

		@Override
		public void send(ProducerBrokerExchange exchange, Message message) throws Exception {
			super.send(exchange, message);
			messagesReceived.incrementAndGet();
			bytesReceived.addAndGet(message.getSize());
			touch(exchange.getConnectionContext());
		}

		@Override
		public void acknowledge(ConsumerBrokerExchange exchange, MessageAck ack) throws Exception {
			super.acknowledge(exchange, ack);
			touch(exchange.getConnectionContext());
		}

		@Override
		public void postProcessDispatch(MessageDispatch dispatch) {
			super.postProcessDispatch(dispatch);
			// Dispatches without a message are skipped so they are not counted as sent.
			if (dispatch.getMessage() != null) {
				messagesSent.incrementAndGet();
				bytesSent.addAndGet(dispatch.getMessage().getSize());
			}
		}

		private void touch(ConnectionContext context) {
			Client client = context == null ? null : clients.get(context.getConnectionId());
			if (client != null) {
				client.lastActivityTime = System.currentTimeMillis();
			}
		}
	}
}
