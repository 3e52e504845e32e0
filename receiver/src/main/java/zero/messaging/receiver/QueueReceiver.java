/*
 * Pulls at most one message from a named queue when a POST asks for it, and hands any message
 * found to the event engine as a "message" event. onPOST reads the queue and kicker names from the
 * request parameters, stops the same kicker/queue pair from running twice at once through a static
 * map, and calls processMessages. processMessages opens a connection to the home broker and a
 * transacted session. readAndProcessOneMessage waits up to receiveTimeout for one message, passes
 * it to fireMessageEvent, and commits or rolls back depending on the result. fireMessageEvent
 * fills the request context with the message details before firing, and the final outcome becomes
 * HTTP status 200 or 500.
 */
package zero.messaging.receiver;

import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import zero.connection.jms.config.ConnectionHelper;
import zero.connection.jms.config.PoolingAwareConnectionFactory;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.HandlerInfo;
import zero.core.events.dispatcher.EventDispatcher;
import zero.messaging.externalclient.wrapper.util.LogHelper;
import zero.messaging.connection.config.MessagingConfigManager;

/**
 * This class is responsible for processing POST requests on a queue which
 * represent kicking a particular MessgeKicker to search for messages on a
 * queue.
 *
 * Once a message is found, it fires a message event containing information
 * about that message.
 */
public class QueueReceiver {
    private static final String CLASS_NAME = QueueReceiver.class.getName();
    /**
     * The logger is bound to the resource bundle named after this package plus ".messages";
     * java.util.logging uses it to localize logged keys such as the CWPZA identifiers below.
     */
    private static Logger _logger = Logger.getLogger(CLASS_NAME,
	    QueueReceiver.class.getPackage().getName() + ".messages");

    /**
     * The name of the queue requested.
     */
    public static final String QUEUE_NAME = "queueName";

    /**
     * The name of the local module or application kicking this queue.
     */
    public static final String KICKER_NAME = "kickerName";

    /**
     * The name of the queue for which the message event is being generated.
     * Provided to the event to help the handler determine which queue the message
     * came from.
     */
    public static final String QUEUE = "queue";

    /**
     * The event fired when a message is available.
     */
    public static final String MESSAGE_EVENT = "message";

    /**
     * This hashmap contains a record of all queues that are being reviewed for
     * incoming messages. It protects against the framework receiving a POST on a
     * queue more than once simultaneously.
     */
    private static ConcurrentMap<String, Boolean> processingRecords = new ConcurrentHashMap<String, Boolean>();

    /**
     * The time to wait for a message, in milliseconds.
     */
    private long receiveTimeout = 5 * 1000; // 5 seconds

    /**
     * Process HTTP POST events on the queue's URL.
     * 
     * It starts by identifying which queue name and kicker name were requested,
     * ensuring there is not concurrent processing on the queue, then calling the
     * {@link #processMessages(String, String)} method to process those messages.
     * 
     */
    public void onPOST() {
	boolean finest = _logger.isLoggable(Level.FINEST);
	// FINEST is a finer level than FINER, so finer is true whenever finest is; both are computed
	// once so the tracing calls cost nothing when tracing is off.
	boolean finer = finest || _logger.isLoggable(Level.FINER);

	if (finer) {
	    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onPOST", //
		    "ENTRY: this:{0}", //
		    new Object[] { this });
	}

	boolean success = false;
	// The default of null means an absent queueName parameter comes back as null rather than
	// throwing.
	String queueName = (String) GlobalContext.zget("/request/params/queueName", null);

	// A missing queue name is logged and leaves success false, so the response status becomes 500.
	if (queueName == null) {
	    LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "onPOST", //
		    "CWPZA5410", //
		    new Object[] { QUEUE_NAME });
	} else {
	    String kickerName = (String) GlobalContext.zget("/request/params/kickerName", null);

	    if (kickerName == null) {
		LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "onPOST", //
			"CWPZA5411", //
			new Object[] { KICKER_NAME });
	    } else {
		// The key joins both names, so kicker "app" and queue "orders" give "app##orders";
		// different kickers may read the same queue at once, but one kicker cannot run twice on
		// the same queue.
		String processingKey = kickerName + "##" + queueName;
		// put is atomic: it stores TRUE and returns the previous value, so of two simultaneous
		// requests for one key exactly one sees null and proceeds.
		Boolean processingFlag = processingRecords.put(processingKey, Boolean.TRUE);

		// A non-null previous value means another request for this key is still running; this one
		// reads nothing and reports failure, giving a 500.
		if (processingFlag != null) {
		    success = false;
		} else {
		    // The key is removed in finally so that even an exception from processMessages does
		    // not leave the pair blocked for later POSTs.
		    try {
			// This method fires the message event, if a
			// message was found.
			success = processMessages(queueName, kickerName);
		    } finally {
			// Allow later processing of the same queue
			processingRecords.remove(processingKey);
		    }
		} // Make sure we don't process the queue more
		  // than
		  // once concurrently
	    }
	} // requires queue destination

	// The status is written on every path: 200 only when a message was handled or the queue was
	// empty, 500 for missing parameters, concurrent requests or failures.
	GlobalContext.zput("/request/status", (success ? 200 : 500));

	if (finer) {
	    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onPOST", //
		    "EXIT: this:{0} success:{1}", //
		    new Object[] { this, success });
	}
    }

    /**
     * Process messages for a particular queue and kicker name.
     * 
     * Return a boolean indicating its success.
     */
    private boolean processMessages(String queueName, String kickerName) {
	boolean finest = _logger.isLoggable(Level.FINEST);
	boolean finer = finest || _logger.isLoggable(Level.FINER);

	if (finer) {
	    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "processMessages", //
		    "ENTRY: this:{0} queueName:{1} kickerName:{2}", //
		    new Object[] { this, queueName, kickerName });
	}

	boolean success = false;
	PoolingAwareConnectionFactory connectionFactory = null;
	Connection connection = null;

	try {
	    // The connection always goes to the home broker configuration; the requested queue name is
	    // resolved against that same configuration below.
	    MessagingConfigManager.MessagingConnectionConfig connectionConfig = MessagingConfigManager.getConnectionConfigManager()
		    .getHomeBrokerConnectionConfig();
	    connectionFactory = connectionConfig.getConnectionFactory();

	    // The credentials setting is optional: when absent, null is passed on to ConnectionHelper,
	    // but a value that is not a Map is logged and nothing is read, leaving success false and
	    // no connection.
	    Object configMap = GlobalContext.zget("/config/messaging/client/receiverCredentials");

	    if (configMap != null && !(configMap instanceof Map)) {
		    LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "processMessages", //
			    "CWPZA5405", //
			    new Object[] { "/config/messaging/client/receiverCredentials"});
	    } else {

		connection = ConnectionHelper.createConnection(connectionFactory, (Map) configMap);
		
		Destination queue = connectionConfig.getDestination(queueName, false);

		// Passing true makes the session transacted, so under JMS the acknowledge mode is ignored
		// and the receive only becomes final when readAndProcessOneMessage commits.
		Session session = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);

		// Consumer and session are closed in nested finally blocks, in reverse order of creation,
		// even when reading fails; the connection itself is not closed here because it is returned
		// to the pool below.
		try {
		    MessageConsumer consumer = session.createConsumer(queue);

		    try {
			// JMS delivers no messages to a consumer until its connection is started, so this must
			// come before the receive.
			connection.start();

			success = readAndProcessOneMessage(connectionConfig.getName(), kickerName, //
				consumer, session, queue, queueName);
		    } finally {
			consumer.close();
		    }

		} finally {
		    session.close();
		}
	    }

	} catch (ConnectionException e) {

	    LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "processMessages", //
		    "CWPZA5401", //
		    new Object[] { e }, e);

	    // A failed connection is closed instead of being returned to the pool
	    try {
		// A failed connection is closed and then set to null in both the try and the finally, so
		// the check before returnConnection skips it even if close throws.
		if (connection != null) {
		    connection.close();
		}

		connection = null;
	    } catch (JMSException closeException) {

		LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "processMessages", //
			"CWPZA5403", //
			new Object[] { closeException }, closeException);
	    } finally {
		connection = null;
	    }
	} catch (JMSException e) {

	    LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "processMessages", //
		    "CWPZA5402", //
		    new Object[] { e }, e);

	    // Same handling as above for a JMS failure: close the connection, log any close error, and
	    // null it so it is never returned to the pool.
	    try {
		if (connection != null) {
		    connection.close();
		}

		connection = null;
	    } catch (JMSException closeException) {

		LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "processMessages", //
			"CWPZA5404", //
			new Object[] { closeException }, closeException);
	    } finally {
		connection = null;
	    }
	}

	// Only reached with a non-null connection when no exception was caught, so only connections
	// that worked are handed back to the factory for reuse.
	if (connection != null) {
	    connectionFactory.returnConnection(connection);
	}

	if (finer) {
	    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "processMessages", //
		    "EXIT: this:{0} success:{1}", //
		    new Object[] { this, success });
	}

	return success;
    }

    /**
     * Receive one message from the receiver.
     * 
     * If no message is received before the {@link #receiveTimeout}, then this
     * method returns success.
     * 
     * If the message processing to here was successful, then the session is
     * committed. Otherwise, the session is rolled back.
     * 
     * If an exception occurs receiving the message, it is logged, and false is
     * returned.
     * 
     * @param connectionName
     *                The connection config from which the queuemessage came.
     * @param kickerName
     *                The name of the kicker requesting the messages
     * @param consumer
     *                The MessageConsumer to use to receive the message.
     * @param session
     *                The session associated with the consumer and the current
     *                message
     * @param queue
     *                The queue associated with the consumer and the current message
     * @param queueName
     *                The name if the queue associated with the consumer and the
     *                current message
     * @return A boolean indicating its success as a whole. Successful processing of
     *         a message is not required.
     */
    private boolean readAndProcessOneMessage(String connectionName, String kickerName, //
	    MessageConsumer consumer, Session session, Destination queue, String queueName) {
	boolean finest = _logger.isLoggable(Level.FINEST);
	boolean finer = finest || _logger.isLoggable(Level.FINER);
	if (finer) {
	    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "readAndProcessOneMessage", //
		    "ENTRY: this:{0} connectionName:{1} kickerName:{2} queueName:{3} " + //
			    "consumer:{4} session:{5} queue:{6} queueName:{7}", //
		    new Object[] { this, connectionName, kickerName, queueName, consumer, //
			    session, queue, queueName });
	}

	// success starts false so that an exception from receive leads to a rollback in the finally
	// block.
	boolean success = false;

	try {
	    try {
		// This will block until message received OR timeout expires.
		Message message = consumer.receive(this.receiveTimeout);

		// receive returns null when the timeout passes with no message; an empty queue counts as
		// success, so the empty transaction is committed and the POST gets 200.
		if (message != null) {
		    // fireMessageEvent returns false when no handler ran, which causes a rollback so the
		    // message is not consumed; a JMSException it throws while reading properties lands in
		    // the catch below.
		    success = fireMessageEvent(connectionName, kickerName, queueName, message,
			    session, queue);
		} else {
		    // This is a successful reception,
		    // even though we have ended up
		    // with no message
		    success = true;
		}

	    } catch (JMSException e) {
		LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "readAndProcessOneMessage", //
			"CWPZA5400", //
			new Object[] { e }, e);
	    }
	} finally {
	    // Commit makes the message's removal from the queue final, while rollback undoes the
	    // receive; errors from either are logged and not rethrown, and a failed commit is a failure.
	    if (success) {
		try {
		    session.commit();
		} catch (JMSException e) {
		    success = false;
		    LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "readAndProcessOneMessage", //
			    "CWPZA5406", //
			    new Object[] { e }, e);
		}
	    } else {
		try {
		    session.rollback();
		} catch (JMSException e) {
		    LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "readAndProcessOneMessage", //
			    "CWPZA5407", //
			    new Object[] { e }, e);
		}
	    }
	}

	if (finer) {
	    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "readAndProcessOneMessage", //
		    "EXIT: this:{0} success{1}", //
		    new Object[] { this, success });
	}

	return success;
    }

    /**
     * The specific extensions of the dispatcher that we know if the events was
     * dispatched or not.
     */
    public class Dispatcher extends EventDispatcher {
	/**
	 * A new Dispatcher is created for each fired event, so this flag covers only that one event
	 * and starts false.
	 */
	private boolean dispatched;

	@Override
	public boolean invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
	    // The flag is set only after super.invoke returns; if invoke throws, the flag stays
	    // unchanged and the exception reaches fireMessageEvent's catch blocks.
	    boolean result = super.invoke(handlerInfo);

	    if (_logger.isLoggable(Level.FINEST)) {
		LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "invoke", //
			"handlerInfo:{0}", //
			new Object[] { handlerInfo });
	    }

	    // Set whatever super.invoke returned, so it records that a handler was invoked, not that
	    // the handler succeeded.
	    this.dispatched = true;

	    return result;
	}

	/**
	 * Return a boolean indicating whether or not the event ever got dispatched.
	 */
	public boolean eventDispatched() {
	    return dispatched;
	}
    }

    /**
     * Preset the messaging context and fire the message event.
     * 
     * If no handler gets the event, an error will be logged but the processing
     * will continue.
     * 
     * @param connectionName
     *                The configuration the message came from.
     * @param kickerName
     *                The name of the module or application the message came from.
     * @param queueName
     *                The name of the queue (defined within the connection
     *                configuration) from which the message was received.
     * @param message
     *                The message.
     * @param session
     *                The session on which the message was received.
     * @param destination
     *                The destination on which the message was received.
     *
     * @return A boolean indicating wether or not the message was consumed. If false
     *         is returned, then no handler got the message.
     */
    private boolean fireMessageEvent(String connectionName, String kickerName, String queueName, //
	    Message message, Session session, Destination destination) throws JMSException {
	boolean finer = _logger.isLoggable(Level.FINER);
	if (finer) {
	    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "fireMessageEvent", //
		    "ENTRY: this:{0} connectionName:{1} kickerName:{2} " + //
			    "queueName:{3} message:{4} session:{5} destination:{6}", //
		    new Object[] { this, connectionName, kickerName, queueName, message, //
			    session, destination });
	}

	boolean success = false;

	// Expose the connection config name and the session to the handlers.
	GlobalContext.zdelete("/request/connection/messaging", true);
	// The subtree was deleted first so that a connection name or session from an earlier message
	// cannot survive into this one.
	GlobalContext.zput("/request/connection/messaging/connectionConfig", connectionName);
	GlobalContext.zput("/request/connection/messaging/session", session);

	// Clearing /request/messaging also drops headers copied for an earlier message before the new
	// kicker, queue and message are stored.
	GlobalContext.zdelete("/request/messaging", true);
	GlobalContext.zput("/request/messaging/kicker", kickerName);
	GlobalContext.zput("/request/messaging/queue", queueName);
	GlobalContext.zput("/request/messaging/message", message);

	// Copy the message headers.
	@SuppressWarnings("unchecked")
	Enumeration<String> props = (Enumeration<String>) message.getPropertyNames();

	// Each JMS property is copied under its own name; for example, a property contentType lands at
	// /request/messaging/headers/contentType, where ReceiveMessageActivityHandler reads it.
	while (props.hasMoreElements()) {
	    String name = props.nextElement();
	    String key = "/request/messaging/headers/" + name;
	    Object property = message.getObjectProperty(name);
	    GlobalContext.zput(key, property);
	}

	try {
	    // The event data carries only the queue name, under the key "queue", so the map is sized
	    // for one entry.
	    Map<String, Object> eventData = new HashMap<String, Object>(1);
	    eventData.put(QUEUE, queueName);
	    Dispatcher dispatcher = new Dispatcher();
	    // Our Dispatcher is passed to the engine, and whether any handler ran is read from it
	    // after fire returns.
	    EventEngine.fire(MESSAGE_EVENT, eventData, dispatcher);
	    success = dispatcher.eventDispatched();

	    // No handler for the event is logged as an error and returns false, which makes the caller
	    // roll the session back.
	    if (!success) {
		LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "readAndProcessOneMessage", //
			"CWPZA5412", //
			new Object[] { MESSAGE_EVENT, queueName });
	    }

	} catch (FileNotFoundException e) {
	    // Failures locating or invoking a handler are logged and leave success false, so the
	    // message is rolled back as well.
	    LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "readAndProcessOneMessage", //
		    "CWPZA5408", //
		    new Object[] { e }, e);
	} catch (NoSuchMethodException e) {
	    LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "readAndProcessOneMessage", //
		    "CWPZA5409", //
		    new Object[] { e }, e);
	}

	if (finer) {
	    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "fireMessageEvent", //
		    "EXIT: this:{0} success:{1}", //
		    new Object[] { this, success });
	}

	return success;
    }

}
