package com.ibm.micro.internal.bridge.connection.jms.common;

import com.ibm.micro.bridge.transformation.BridgeDestination;
import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.bridge.transformation.BridgeMessage;
import com.ibm.micro.bridge.transformation.BridgeQueueDestination;
import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.bridge.BridgeConnection;
import com.ibm.micro.internal.bridge.BridgeMessageProvider;
import com.ibm.micro.internal.bridge.Flow;
import com.ibm.micro.internal.bridge.NullMessageException;
import com.ibm.micro.internal.bridge.Pipe;
import com.ibm.micro.internal.bridge.QueuePriorityTable;
import com.ibm.micro.internal.clients.persistence.MessagePropertiesProvider;
import com.ibm.micro.internal.transmissionControl.TransmissionControlException;
import com.ibm.micro.internal.transmissionControl.events.MessageSentEvent;
import com.ibm.micro.internal.transmissionControl.events.TransmissionControlEvent;
import com.ibm.micro.internal.transmissionControl.events.impl.MessageReceivedEventImpl;
import com.ibm.micro.internal.transmissionControl.events.impl.MessageSentEventImpl;
import com.ibm.micro.payloads.MapPayload;
import com.ibm.micro.payloads.MessagePayload;
import com.ibm.micro.payloads.ObjectPayload;
import com.ibm.micro.payloads.PayloadFactory;
import com.ibm.micro.payloads.StreamPayload;
import com.ibm.micro.payloads.TextPayload;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.MessageProperties;
import com.ibm.micro.spi.MessageState;
import com.ibm.micro.spi.PayloadBuffer;
import com.ibm.micro.spi.PropertiesMessage;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.spi.QueueInUseException;
import com.ibm.micro.spi.QueueLockedException;
import com.ibm.micro.spi.QueuedMessage;
import com.ibm.micro.trace.core.Trace;
import com.ibm.mqttdirect.core.CommsMgrCallback;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.IProvider;
import com.ibm.mqttdirect.core.IRequestor;
import com.ibm.mqttdirect.core.IStackAnchor;
import com.ibm.mqttdirect.core.Initiator;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

public abstract class JMSBridgeConnection extends Initiator implements IProtocolHandler, ExceptionListener, BridgeConnection, IProvider {

    public String NAME;

    private static final String MESSAGE_STATE = "msgState";

    public static final String PROPERTY_JMS_SELECTOR = "jmsSelector";

    protected static final String PROPERTY_SYNC_Q_NAME = "syncQName";

    protected static final String PROPERTY_DEAD_LTR_DEST = "deadLetterQueue";

    private static final String JMS_MSG_ID = "JMSMsgID";

    private static final long UNHANDLED_JMS_TYPE_LOGID = 3037L;

    protected Pipe pipe;
    
    protected String connectionName;
    
    protected String[] connNameObj;

    // Name of the Default Destination for Sync Messages
    protected String syncQName;

    // Name of the Default Destination for Dead Letter Messages
    protected String dldName; 
    
    private Hashtable listenerTable = null;
    
    // Factory that will be used to create JMS connections
    protected ConnectionFactory connectionFactory;
    
    // JMS Connection used to talk to the target provider
    protected Connection connection = null;
    
    // Session used for sending messages transactionally (QoS = 2) to JMS 
    private Session sendingTransactedSession = null;
    
    // Session used for sending messages non-transactionally (non-QoS = 2) to JMS
    private Session sendingNonTransactedSession = null;
    
    // Hashtable used for storing the MessageProducers for recently used destinations
    // Used to restrict the need to create new MessageProducers every time a message is sent
    // for transactional sending
    private Hashtable sendingTransactedMessages = null;
    
    // MessageProducer used to send Sync Q messages
    private MessageProducer sendingSyncQMessages = null;
    
    // MessageProducer used to send Dead Letters
    private MessageProducer sendingDeadLetterMessages = null;
  
    // MessageConsumer used to receive Sync Q messages back from JMS
    private MessageConsumer receivingSyncQMessages = null;
   
    // JMS Destination that Sync Q messages will update
    // Used to send sync Q messages
    // It's stored so that we don't look up the destination every time
    // its needed
    private Destination syncQDestination = null;
    
    // JMS Destination that Dead Letters will go to
    private Destination deadLetterDestination = null;

    // used to set connection behaviour
    protected boolean closeIfQoS2Unsupported = false;

    // Hashtable used for storing the MessageProducers for recently used destinations
    // Used to restrict the need to create new MessageProducers every time a message is sent
    // for non-transactional sending
    private Hashtable sendingNonTransactedMessages = null;
    
    // Connection to the broker
    private BrokerConnection  broker = null;
    
    protected IComponentLog bridgeLog = null;

    protected Trace trace = null;

    protected String brokerName = null;
    
    private Object waitForDispatcherLock = null;
    private boolean dispatcherLockNotified = false;
    
    private static final byte RUNNING = 0;
    private static final byte SEND_STOPPED = 1;
    private static final byte RECEIVE_STOPPED = 2;
    
    private byte moduleState = SEND_STOPPED | RECEIVE_STOPPED;
    
    private Object moduleDiscSync = null;
    private Object dispatcherSync = null;
    private boolean dispatcherRunning = false;
    
	protected boolean initialised = false;
	
	private static final int MAX_MSGS_PER_DISPATCH = 25;
	
	// Used to store whether the pipe has been opened only for the purpose of purging messages
	private boolean purging = false;

	protected String errorConnecting = null;

    public JMSBridgeConnection() {
        moduleDiscSync = new Object();
        waitForDispatcherLock  = new Object();
        dispatcherSync = new Object();
        openQueueTable = new HashMap();
    }

	/**
	 * Initialise the connection
	 * This includes creating a connection factory
	 * @throws BridgeException
	 */
	protected void initialise() throws BridgeException {
	    
        // Store the name of the connection	    
	    connectionName = pipe.getName();
	    
	    connNameObj = new String[] {connectionName};
		try {
		    // Create the connection factory
			connectionFactory = initialiseConnectionFactory(pipe.getConnectionPrefs());
			trace.traceOneArg((byte) 1, this, (short) 15501, connectionName );
			// Register this connection with the pipe for outbound messages
			pipe.registerOutboundConnection(this);
            trace.traceOneArg((byte) 1, this, (short) 15502, connectionName);
		} catch (JMSException e) {
		    trace.traceTwoArgs((byte) 1, this, (short) 15503, connectionName, e);
		    BridgeException be = new BridgeException(3011L, new Object[] {connectionName, e});
			be.initCause(e);
		    throw be;
		} 
	}

	/**
	 * Initialise the connection Factory
	 * @param properties
	 * @throws JMSException
	 * @throws BridgeException
	 */
	protected abstract ConnectionFactory initialiseConnectionFactory(Hashtable properties) throws JMSException, BridgeException;

	/**
	 * Open the connection and create the sessions in JMS that will be
	 * used by this connection
	 * 
	 * @throws JMSException
	 * @throws BridgeException
	 */
	private void connect() throws JMSException, BridgeException {
		trace.traceOneArg((byte) 1, this, (short) 15504, connectionName );
		sendingTransactedMessages = new Hashtable();
		sendingNonTransactedMessages = new Hashtable();
		
		// The dispatcher is not running, obviously
		dispatcherRunning = false;
		dispatcherLockNotified = false;
		
		// Create the connection
		connection = connectionFactory.createConnection();
        
        if (connection.getClientID() == null) {
            connection.setClientID(brokerName+pipe.getName());
        }

	    
		// All Exceptions received on the Connection are delivered to this module
		connection.setExceptionListener(this);
		trace.traceOneArg((byte) 16, this, (short) 15505, connectionName );
		try {
			// Create a Transacted Session used to send: Sync messages, messages with QoS=2, Dead Letters
			createTransactedSessionForSending();
			trace.traceOneArg((byte) 16, this, (short) 15506, connectionName );
			
			// Create a Non-Transacted Session for sending all other messages
			createNonTransactedSessionForSending(); 
			trace.traceOneArg((byte) 16, this, (short) 15507, connectionName );
			
			// Create the SyncQ JMS destination
			createTransactedSyncQDestination();
			trace.traceOneArg((byte) 16, this, (short) 15508, connectionName );
			
			// Create the MessageProducer that will be used to send messages
			// to the SyncQ
			createTransactedSyncQProducer();
			trace.traceOneArg((byte) 16, this, (short) 15509, connectionName);
			
			// Create the MessageConsumer used to receive messages from
			// the SyncQ
			createTransactedSyncQConsumer();
            trace.traceOneArg((byte) 16, this, (short) 15510, connectionName);
            
            // Test the DeadLetter Q location to prevent wasted effort
            testTransactedDLDestinationExists();
			
			// Finally start the connection
			connection.start();
			trace.traceOneArg((byte) 1, this, (short) 15511, connectionName );
		} catch(JMSException e) {
		    trace.traceTwoArgs((byte) 1, this, (short) 15512, connectionName, e);
		    BridgeException be = new BridgeException(3016L, new Object[] {connectionName, e});
		    be.initCause(e);
            be.setMessage(bridgeLog);
		    throw be;
		}
	}
	
	/**
	 * Create a Transacted Session
	 * that will be used to send messages that require
	 * transactional guarantees
	 * 
	 * @throws JMSException
	 */
	private void createTransactedSessionForSending() throws JMSException {
		if (connection != null) {
		    sendingTransactedSession = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
		} 
	}
	/**
	 * Create a Non-Transacted Session
	 * that will be used to send messages that do not require
	 * transactional guarantees
	 * 
	 * @throws JMSException
	 */
	private void createNonTransactedSessionForSending() throws JMSException {
		if (connection != null) {
		    sendingNonTransactedSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		} 
	}
	
	/**
	 * Create the JMS Destination object for the SyncQ
	 * and store it in syncQDestination
	 * @throws JMSException
	 * @throws BridgeException
	 */
	private void createTransactedSyncQDestination() throws JMSException, BridgeException {
		if (sendingTransactedSession != null) {
		    
            BridgeDestination syncQDest = getSyncQDestination();
            if (syncQDest == null)
                return;
		    
			try{
			    syncQDestination = createDestination(sendingTransactedSession, syncQDest);
			} catch (InvalidDestinationException ide) {
			    trace.traceTwoArgs((byte) 1, this, (short) 15513, connectionName, ide);
			    BridgeException be = new BridgeException(3007L, new Object[]{connectionName, syncQName, ide});
				be.initCause(ide);
	            be.setMessage(bridgeLog);
			    throw be;
			}
		}
	}
	
	/**
     * Check the DeadLetter destination if it is present check that it can be opened
     * for transactional sending.  If found close the destination.
     * If not found throw a Bridge Exception
     * 
     * @throws JMSException
     * @throws BridgeException
     */
    protected void testTransactedDLDestinationExists() throws JMSException, BridgeException {
        if (sendingTransactedSession != null) {
            
            BridgeDestination dld = getDeadLetterDestination();
            
            try{
                deadLetterDestination = createDestination(sendingTransactedSession, dld);
                // If the dead letter destination exists then we close it and set it to null
                if (sendingTransactedSession != null & deadLetterDestination != null) {
                    sendingDeadLetterMessages = sendingTransactedSession.createProducer(deadLetterDestination);
                
                    sendingDeadLetterMessages.close();
                    sendingDeadLetterMessages = null;
                    deadLetterDestination = null;
                }
            } catch (InvalidDestinationException ide) {
                trace.traceTwoArgs((byte) 1, this, (short) 15514, connectionName, ide);
                BridgeException be = new BridgeException(3036L, new Object[]{connectionName, deadLetterDestination, ide});
                be.initCause(ide);
                be.setMessage(bridgeLog);
                throw be;
            }
        }
    }

    /**
     * Get the Bridge Destination object for the Sync Destination
     * 
     * @return
     * @throws BridgeException
     */
    protected abstract BridgeDestination getSyncQDestination() throws BridgeException;
    
    /**
     * Get the Bridge Destination object for the Dead Letter Destination
     * 
     * @return
     * @throws BridgeException
     */
    protected abstract BridgeDestination getDeadLetterDestination() throws BridgeException;
    
    /**
     * Create a JMS Destination object from the supplied Bridge Dest
     * 
     * @param session
     * @param destination
     * @return
     * @throws JMSException
     * @throws BridgeException
     */
    protected abstract Destination createDestination(Session session, BridgeDestination destination) throws JMSException, BridgeException;
	
	/**
     * Create a MessageProducer that will be used
     * to send Sync messages back to the SyncQ
     * 
     * @throws JMSException
     */
	private void createTransactedSyncQProducer() throws JMSException {
		if (sendingTransactedSession != null & syncQDestination != null) {
			sendingSyncQMessages = sendingTransactedSession.createProducer(syncQDestination);
		} 
	}
	
	/**
     * Create a Consumer that will be used to receive 
     * Sync Messages from the syncQ
     * 
     * @throws JMSException
     */
	private void createTransactedSyncQConsumer() throws JMSException {
		if (sendingTransactedSession != null & syncQDestination != null) {
			receivingSyncQMessages = sendingTransactedSession.createConsumer(syncQDestination, "pipe = \'" + connectionName + "\' AND " 
			        + "Name" + " = \'" + brokerName + "\'");
		}
	}
	
	/**
     * Create and append a MessageListener to each of the Inbound
     * flows.
     * Each MessageListener must have it's own session as JMS will deliver them
     * on separate threads at the same time.  One session cannot be shared between
     * threads.
     * 
     * @param purging
     * @throws BridgeException
     */
	private void startListening(boolean purging) throws BridgeException {
	    
	    listenerTable = new Hashtable();
	    
	    Vector flows = pipe.getInboundFlows();
	    
	    Enumeration sourceQueuesEnum = flows.elements();
	    
	    Flow flow = null;
	    try {
	        while (sourceQueuesEnum.hasMoreElements()) {
	            flow = (Flow) sourceQueuesEnum.nextElement();
	            
	            JMSBridgeMessageListener listener = new JMSBridgeMessageListener(flow, connection, this, purging);
	            listenerTable.put(flow.getName(), listener);
	            trace.traceTwoArgs((byte) 16, this, (short) 15515, connectionName, flow.getName() );
	        }
        } catch (BridgeException e) {
            trace.traceTwoArgs((byte) 1, this, (short) 15516, connectionName, e);
            bridgeLog.error(e.getMsgId(), e.getInserts(), e.getCause());
            throw new BridgeException(3105L, new Object[] {connectionName, flow.getName()});
	    }
	}
	
	/**
	 * Start Message listeners on all of the inbound flows
	 * 
	 * @throws BridgeException
	 */
	public void startListening() throws BridgeException {
	    startListening(false);
	}
	
	/**
     * An Incoming message has arrived
	 * on one of the destinations that is a source for one of the
	 * inbound flows.
	 * First pass it on to the Broker, then acknowledge on the JMS
	 * source
	 * 
     * @param flow
     * @param queueName
     * @param jmsMessage
     */
	public void incomingMessageArrived
	(
	    Flow flow,
        BridgeDestination queueName,
	    Message jmsMessage
	) {
	    trace.traceTwoArgs((byte) 16, this, (short) 15517, queueName, connectionName);
	    dispatcher.dispatchReceive(this, this, null);
	    synchronized(waitForDispatcherLock){
	        // Wait for the dispatcher to be ready to send another message
			while (!dispatcherLockNotified){
				try {
		    		// Wait for the dispatcher to notify this thread that it may continue
					if (!dispatcherShuttingDown) {
						waitForDispatcherLock.wait();
					} else {
						// Need to rollback any outstanding messages from the message listeners
						dispatcherLockNotified = true;
                        // Get the message listener related to this flow
                        lookupListener(flow.getName()).getSession().rollback();
						return;
					}
				} catch (InterruptedException e) {
				} catch (JMSException e) {
				    trace.traceTwoArgs((byte) 1, this, (short) 15620, connectionName, e);
				    try{
						convertJMSException(e);
					}
					catch(BridgeException e2)
					{
					    bridgeLog.error(e2.getMsgId(), e2.getInserts());
						waitForDispatcherLock.notifyAll();
						return;
					}
				}catch (BridgeException e) {
					trace.traceTwoArgs((byte) 1, this, (short) 15621, connectionName, e);
					if (e.getMsgId()!=0){
						if (e.getInserts()!=null)
							bridgeLog.error(e.getMsgId(), e.getInserts());
						else
							bridgeLog.error(e.getMsgId());
					}
					try{
						fatalErrorClosePipe(e);
					}
					catch(BridgeException e2)
					{
						trace.traceTwoArgs((byte) 1, this, (short) 15622, connectionName, e2);
						bridgeLog.error(e2.getMsgId(), e2.getInserts());
						waitForDispatcherLock.notifyAll();
						return;
					}
				}
			}
	        dispatcherLockNotified = false;
	        try {
	        	if (dispatcherShuttingDown) {
	        		// The connection is in the process of being closed
	        		// need to rollback any outstanding messages from the message listeners
	        		
	                // Get the message listener related to this flow
	                lookupListener(flow.getName()).getSession().rollback();

	                return;
	            }
	        	MessageReceivedEventImpl impl = new MessageReceivedEventImpl();
	        	getTrace().traceNoArgs((byte) 8, this, (short) 17511);
	        	pipe.handleEvent(impl);
	            // Create a BridgeMessage object from the JMS message
	            // Message is in a format that is usable by Pipe
	            BridgeMessageProvider message;
	            try {
	            	message = buildBridgeMessage(queueName, jmsMessage, flow);
	                trace.traceOneArg((byte) 16, this, (short) 15590, connectionName );
	            } catch (IOException e) {
	                trace.traceTwoArgs((byte) 1, this, (short) 15518, connectionName, e);
	                
	                // commit the message on the JMS source and return control to the caller
	                BridgeMessageProvider message1 = new BridgeMessageProvider();
	                handleExceptionsInBuildingMsg(flow, message1, jmsMessage);
	                
	                return;
	            } catch (BridgeException be) {
	                trace.traceTwoArgs((byte) 1, this, (short) 15519, connectionName, be);
	                if (be.getMsgId() == UNHANDLED_JMS_TYPE_LOGID) {
	                    // commit the message on the JMS source and return control to the caller
	                    BridgeMessageProvider message1 = new BridgeMessageProvider();
	                    handleExceptionsInBuildingMsg(flow, message1, jmsMessage);
	                
	                    return;
	                } else {
	                    throw be;
	                }
	            }

	            // If this message is required then pass it on to the broker
	            if (transformMessage(flow, message, queueName)) {
	                try {
	                    message.setFlow(flow.getName());
	                    message.setTransformationProperty(JMS_MSG_ID, jmsMessage.getJMSMessageID());
	                    
	                    // if we have been asked to shutdown then this is not complete so we must not
	                    // send it to the broker
	                    synchronized (connectionShutdownRequestThread) {
	                        if (!connectionShutdownRequested ) {
	                            putIncomingMessage(message, flow);    
	                        } else {
	                            // Need to rollback any outstanding messages from the message listeners
	                            
	                            // Get the message listener related to this flow
	                            lookupListener(flow.getName()).getSession().rollback();
	                        }
	                    }	
	                    
	                    trace.traceTwoArgs((byte) 16, this, (short) 15582, connectionName, flow.getName() );
	                } catch (JMSException e) {
	                    trace.traceTwoArgs((byte) 1, this, (short) 15520, connectionName, e);
	                    try {
	                        convertJMSException(e);
	                        // FIXME: Do we need to roll back/commit the transaction with JMS?
	                    }
	                    catch(BridgeException e2) {
	                        bridgeLog.error(e2.getMsgId(), e2.getInserts());
	                        waitForDispatcherLock.notifyAll();
	                        return;
	                    }
	                }
	                
	            } else {
	            	commitMsgFromListener(message);
                    trace.traceTwoArgs((byte) 16, this, (short) 15583, connectionName, flow.getName() );
				} 
            	waitForDispatcherLock.notifyAll();
	        } catch (BridgeException e) {
                trace.traceTwoArgs((byte) 1, this, (short) 15521, connectionName, e);
                if (e.getMsgId()!=0){
                    if (e.getInserts()!=null)
                        bridgeLog.error(e.getMsgId(), e.getInserts());
                    else
                        bridgeLog.error(e.getMsgId());
                }
                try{
                    fatalErrorClosePipe(e);
                }
                catch(BridgeException e2)
                {
                    trace.traceTwoArgs((byte) 1, this, (short) 15522, connectionName, e2);
                    bridgeLog.error(e2.getMsgId(), e2.getInserts());
                    waitForDispatcherLock.notifyAll();
                    return;
                }
	        } catch (TransmissionControlException tce) {
	            trace.traceTwoArgs((byte) 1, this, (short) 15523, connectionName, tce);
                try{
                    fatalErrorClosePipe(tce);
                }
                catch(BridgeException e2) {
                    trace.traceTwoArgs((byte) 1, this, (short) 15524, connectionName, e2);
                    bridgeLog.error(e2.getMsgId(), e2.getInserts());
                    waitForDispatcherLock.notifyAll();
                    return;
                }
            }catch (Exception e) {
            	trace.traceTwoArgs((byte) 1, this, (short) 15604, connectionName, e);
            	bridgeLog.ffdc(e, false);
            	throw new RuntimeException(e);
            }
	    }
	}
	
	private void handleExceptionsInBuildingMsg(Flow flow, BridgeMessageProvider message, Message jmsMessage) throws BridgeException{
        
        try {
            message.setFlow(flow.getName());
            message.setTransformationProperty(JMS_MSG_ID, jmsMessage.getJMSMessageID());
        } catch (JMSException e2) {
            trace.traceTwoArgs((byte) 1, this, (short) 15525, connectionName, e2);
            try {
                convertJMSException(e2);
                // FIXME: Do we need to roll back/commit the transaction with JMS?
            }
            catch(BridgeException e) {
                trace.traceTwoArgs((byte) 1, this, (short) 15526, connectionName, e);
                bridgeLog.error(e.getMsgId(), e.getInserts());
                waitForDispatcherLock.notifyAll();
                return;
            }
        }
        
        commitMsgFromListener(message);   
        // Release the lock
        waitForDispatcherLock.notifyAll();
	}
	
	/**
	 * Build a BridgeMessage object from the JMS message
	 * 
	 * @param sourceDestination
	 * @param jmsMessage
	 * @return
	 * @throws BridgeException
	 * @throws IOException
	 */
	private BridgeMessageProvider buildBridgeMessage(BridgeDestination sourceDestination, Message jmsMessage, Flow flow) throws BridgeException, IOException {
		
		MessagePayload messagePayload = null;
		boolean nullText = false;
		try {
		    if (jmsMessage instanceof BytesMessage) {
				BytesMessage jmsBytesMessage = (BytesMessage) jmsMessage;
				byte[] messageBytes = new byte[(int) ((BytesMessage) jmsMessage).getBodyLength()];
				jmsBytesMessage.readBytes(messageBytes);
				messagePayload = PayloadFactory.createBytesPayload(messageBytes);
			} else if (jmsMessage instanceof TextMessage) {
				TextMessage jmsTextMessage = (TextMessage) jmsMessage;
				if(jmsTextMessage.getText() == null){
			    	nullText = true;
				}
				messagePayload = PayloadFactory.createTextPayload(jmsTextMessage.getText());
			} else if (jmsMessage instanceof ObjectMessage) {
				ObjectMessage jmsObjectMessage = (ObjectMessage) jmsMessage;
				messagePayload = PayloadFactory.createObjectPayload(jmsObjectMessage.getObject());
			} else if (jmsMessage instanceof MapMessage) {
            	MapMessage jmsMapMessage = (MapMessage) jmsMessage;
            	Enumeration e = jmsMapMessage.getMapNames();
            	messagePayload = PayloadFactory.createMapPayload(new Hashtable());
            	while (e.hasMoreElements()) {
            			String key = (String) e.nextElement();
            			((MapPayload)messagePayload).put(key, jmsMapMessage.getObject(key));
            	}
			} else if (jmsMessage instanceof StreamMessage) {
		        StreamMessage jmsStreamMessage = (StreamMessage) jmsMessage; 
                jmsStreamMessage.reset();
                
                boolean moreObjects = true;
                LinkedList objectList = new LinkedList();
                while (moreObjects) {
                    try {
                        Object nextObject = jmsStreamMessage.readObject();
                        objectList.add(nextObject);
                    } catch (MessageEOFException ex) {
                        moreObjects = false;
                    }
                }
                messagePayload = PayloadFactory.createStreamPayload(objectList);
			} else {
				messagePayload = PayloadFactory.createEmptyPayload();
				
			}
		} catch (JMSException e) {
		    trace.traceTwoArgs((byte) 1, this, (short) 15527, connectionName, e);
		    BridgeException be = new BridgeException(3010L, connNameObj);
			be.initCause(e);
		    throw be;
		}
        
		BridgeMessageProvider message = new BridgeMessageProvider();	
		message.setMessagePayload(messagePayload);
		if(jmsMessage instanceof TextMessage && nullText == true){
			message.setBooleanProperty("JMS_IBM_PAYLOAD_NULL", true);
		}
		

        try {
            Enumeration props = jmsMessage.getPropertyNames();
            while (props.hasMoreElements()) {
                String key = (String)props.nextElement();
                Object value = jmsMessage.getObjectProperty(key);
                message.setObjectProperty(key, value);
            }
        } catch (JMSException e) {
            trace.traceTwoArgs((byte) 1, this, (short) 15528, connectionName, e);
            bridgeLog.warning(3050L, new String[] {connectionName, e.toString()});
        }
            
		// Set the Source Destination for this message
		Destination sourceJMSDestination = null;
		try{
			sourceJMSDestination = jmsMessage.getJMSDestination();
			if (sourceJMSDestination != null) {
			    if (sourceJMSDestination instanceof Topic) {
			        message.setSource(message.createTopic(((Topic)sourceJMSDestination).getTopicName()));
                } else if (sourceJMSDestination instanceof Queue) {
                    message.setByteProperty("MQTT_DESTINATION_TYPE", (byte) 1);
                    message.setSource(message.createQueue(((Queue)sourceJMSDestination).getQueueName()));
                }
                else {
                    throw new BridgeException(2503L, new Object[] {sourceJMSDestination});
                }
            } else {
                // No JMSDestination then use the sourceDestination supplied when the message listener has been created
                if (sourceDestination.getType().equalsIgnoreCase("QUEUE")) {
                    message.setByteProperty("MQTT_DESTINATION_TYPE", (byte) 1);
                    message.setSource(message.createQueue(sourceDestination.getName()));
                } else if (sourceDestination.getType().equalsIgnoreCase("TOPIC")) {
                    message.setSource(message.createTopic(sourceDestination.getName()));
                } else if (sourceDestination.getType().equalsIgnoreCase("JNDI")) {
                    message.setSource(message.createJNDIDestination(sourceDestination.getName()));
                } else {
                    throw new BridgeException(2503L, new Object[] {sourceDestination.getType()});
				}
			}	
		} catch (JMSException e){
            trace.traceTwoArgs((byte) 1, this, (short) 15529, connectionName, e);
		    BridgeException be = new BridgeException(3009L, new Object[] {connectionName, e});
			be.initCause(e);
			throw be;
		}
        
		// Now work through the supported JMS Headers and set them
		try {
            return copyJMSProperties(jmsMessage, message);
        } catch (JMSException e) {
            trace.traceTwoArgs((byte) 1, this, (short) 15530, connectionName, e);
            bridgeLog.warning(3050L, new String[] {connectionName, e.toString()});
            return message;
        }
    }
	
	/**
	 * Copy standard headers and combine with user-defined properties to get all message properties for the it
	 * @param jmsMessage - JMS message
	 * @param bridgeMsg - bridge message that contains user-defined properties
	 * @return
	 * @throws JMSException
	 */
	private BridgeMessageProvider copyJMSProperties (Message jmsMessage, BridgeMessageProvider bridgeMsg) throws JMSException {
		// Header fields
		try{
			bridgeMsg.setStringProperty("JMSCorrelationID", jmsMessage.getJMSCorrelationID());
		} catch (BridgeException e) {
		}
		bridgeMsg.setIntProperty("JMSDeliveryMode", jmsMessage.getJMSDeliveryMode());
		bridgeMsg.setLongProperty("JMSExpiration", jmsMessage.getJMSExpiration());
		try{
			bridgeMsg.setStringProperty("JMSMessageID", jmsMessage.getJMSMessageID());
		} catch (BridgeException e) {
		}
		bridgeMsg.setIntProperty("JMSPriority", jmsMessage.getJMSPriority());
		bridgeMsg.setBooleanProperty("JMSRedelivered", jmsMessage.getJMSRedelivered());
		bridgeMsg.setLongProperty("JMSTimestamp", jmsMessage.getJMSTimestamp());
		try{
			bridgeMsg.setStringProperty("JMSType", jmsMessage.getJMSType());
		}catch(BridgeException e){
		}
        return bridgeMsg;
    }
	
	/**
	 * Check the flow target and the transformations
	 * to see if this message should be published 
	 * or put to a queue
	 * @param flow
	 * @param message
	 * @param sourceName
	 * @throws BridgeException
	 */
	private boolean transformMessage(Flow flow, BridgeMessageProvider message, BridgeDestination sourceName) throws BridgeException {
		boolean alreadyAQueue = false;
	    String target;
	    String type;    
		try {
			target = flow.getTarget().getName();
			type = flow.getTarget().getType();
			alreadyAQueue = type.equals("QUEUE");
		} catch (BridgeException e) {
		    trace.traceOneArg((byte) 1, this, (short) 15048, connectionName);
			BridgeDestination destOnMess = message.getSource();
			target = destOnMess.getName();
			type = destOnMess.getType();
		}
	    // Create a BridgeDestination object for this target
        if (type.equalsIgnoreCase("TOPIC")) {
            message.setTarget(message.createTopic(target));
		}
        else if (type.equalsIgnoreCase("QUEUE")) {
            message.setTarget(message.createQueue(target));
		}
        else if (type.equalsIgnoreCase("JNDI")) {
            message.setTarget(message.createJNDIDestination(target));
		}
        else {
            throw new BridgeException(2503L, new Object[] {sourceName.getType()});
		}
        // overwrite with the overridden values
		int qos = flow.getQos();
        message.setQoS(qos);
		
		// Override retained flag
		boolean retained = false;
		String newRetainedString = flow.getRetain();
		if (newRetainedString.equals("true")) {
			retained = true;
		} 
		message.setRetained(retained);
		
		boolean sendMsg = true;
		try{
			message = pipe.transformMessage(message, flow, true);
			
			boolean changedToQueue = (message.getTarget().getType() != "TOPIC") && (alreadyAQueue==false);
			boolean modifedQueueInTransform = false;
			
			if ((message.getTarget().getType() == "QUEUE") && (alreadyAQueue==true)){
				if (message.getTarget().getName()!=target)
					modifedQueueInTransform= true;
			}
				
			if (changedToQueue || modifedQueueInTransform){
		        trace.traceOneArg((byte) 16, this, (short) 15049, connectionName);
				
		        BridgeQueueDestination qDest = (BridgeQueueDestination) message.getTarget();
		        
                try{
                    if (!flow.getTarget().getName().equals(qDest.getName())&& !isQueueOpenForPut(qDest.getName())) {
                        broker.openQueueForPut(qDest.getName(), qDest.isExclusive(), flow.getName()+qDest.getName());
                        updateOpenQueueTable(qDest.getName(), flow.getName()+qDest.getName());
                        broker.commit(true);
                    }
                } catch (QueueLockedException e) {
                    trace.traceOneArg((byte) 16, this, (short) 15050, e.getMessage());
                } catch (BrokerComponentException bce) {
                    trace.traceOneArg((byte) 16, this, (short) 15070, bce.getMessage());
                    if (bce instanceof QueueInUseException){
                        bridgeLog.error(2641L, new Object[] {getName(), qDest.getName(), flow.getName()});
                        throw new BridgeException(2641L);                        
                    }
                    else
                        throw new BridgeException(2641L);
                }
			}
		}
		catch(NullMessageException e)
		{
			sendMsg = false;
		}
		trace.traceTwoArgs((byte) 16, this, (short) 15591, connectionName, new Boolean(sendMsg));
		return sendMsg;
	}
	
	private void updateOpenQueueTable(String qName, Object handle){
	    openQueueTable.put(qName, handle);
	}
	
    private boolean isQueueOpenForPut(String qName) {
       if (openQueueTable.containsKey(qName))
           return true;
       else
           return false;
    }
	
	private void  putIncomingPointToPointMessage(BridgeMessage message, Flow flow) throws BrokerComponentException, BridgeException {
	    BridgeQueueDestination target = (BridgeQueueDestination) message.getTarget();
        
        QueuedMessage queuedMessage = null;
        
        try{
            queuedMessage = broker.createQueuedMessage(connectionName, 
                    target.getName(), 
                    message.getQoS(), 
                    message.getPriority(),
                    MessagePropertiesProvider.createPropertiesFromObjects(message.getMessageProperties()), 
                    new PayloadBuffer(message.getBody(), message.getOffset()));
            broker.commit(true);
        } catch (BrokerComponentException ex) {
            // if we had an error in creating the message we roll back (QoS > 0) or ack the original on the JMS source
            if (message.getQoS() > 0) {
                rollbackMsgFromListener(message);
            } else {
                commitMsgFromListener(message);
            }
            
            throw ex;
        }
        
        if (message.getQoS() > 0) {
            BridgeDestination source = message.getSource();
            String jmsMsgID = message.getTransformationProperty(JMS_MSG_ID);
            // Add the message state to the broker 
            try {
                broker.addReceiveState(jmsMsgID, queuedMessage, source);
                broker.commit(true);
            } catch (BrokerComponentException bce) {
                rollbackMsgFromListener(message);
                throw bce;
            }
        } 
        
        boolean success = commitMsgFromListener(message);
        
        if(message.getQoS() > 0){
            broker.removeReceiveState(message.getTransformationProperty(JMS_MSG_ID));
        } 
        
    	if(success){
    		// get the open queue handle we have for this queue
        	Object handleKey = getHandleKeyForQueue(message.getTarget().getName());
        	if(handleKey == null) {
        		handleKey = flow;
        	}
        	broker.sendQueuedMessage(handleKey, queuedMessage);
			broker.commit(true);	
    	} 
	}

    private Object getHandleKeyForQueue(String qName) {
        return openQueueTable.get(qName);
    }
	
	private void putIncomingMessage(BridgeMessage message, Flow flow) throws BridgeException {
		try{
            boolean isQueue = message.getTarget().getType() != "TOPIC";
            
            if (isQueue){
                putIncomingPointToPointMessage(message, flow);
            } else {
    			// Lock the transaction lock
    			synchronized(pipe.getBrokerTransactionLock()){
    			    Publication pub = createPublication(message);
    			    
    			    int qos = message.getQoS();
    			    if(qos == 2){
    			    	publishIncomingQoS2Msg(message, pub);
    			    }
    			    else {
    			    	publishIncomingNonQoS2Message(message, pub);
    			    }
    			}
            }
	    } catch (BrokerComponentException bce) {
	        trace.traceTwoArgs((byte) 1, this, (short) 15531, connectionName, bce);
	        if (bce instanceof QueueFullException) {
	            // Since this is a recoverable error don't throw a bridge exception
	        } else {
	            log.ffdc(bce, false);
	            BridgeException be = new BridgeException(3010L, connNameObj);
	            be.initCause(bce);
			    throw be;
            }
        }
    }
	
	/**
     * Publish a new message that that has been received
     * On a non QoS = 2 Flow
     * 
     * @param message
     * @throws QueueFullException
     * @throws BridgeException
     */
    private void publishIncomingNonQoS2Message(BridgeMessage message,
            Publication pub) throws QueueFullException, BridgeException {
        // Publish this message on on the broker
		try{
    	    broker.publish(pub);
    	    broker.commit(true);
    	    trace.traceThreeArgs((byte) 16, this, (short) 15584, connectionName, pub.getTopic(), new Integer(pub.getQos()));
		}
		catch(BrokerComponentException e3){
			trace.traceTwoArgs((byte) 1, this, (short) 15533, connectionName, e3);
			// Something went wrong when publishing to the broker
			// backout and roll back the JMS message
			try {
				broker.backout(true);
			} catch (BrokerComponentException e4) {
				trace.traceTwoArgs((byte) 1, this, (short) 15532, connectionName, e4);
			    log.ffdc(e4, false);
			    BridgeException be = new BridgeException(3008L, new Object[] {connectionName, e4});
				be.initCause(e4);
			    throw be;
			}
			rollbackMsgFromListener(message);
			
			if (e3 instanceof QueueFullException)
				throw (QueueFullException) e3;
			else {
			    log.ffdc(e3, false);
			    BridgeException be = new BridgeException(3012L, new Object[] {connectionName, e3});
			    be.initCause(e3);
	    		throw be;
			}
		}
		
		// Success, we can acknowledge JMS
		commitMsgFromListener(message);
	}
	
	/**
     * Publish a new QoS = 2 message that that has been received
     * 
     * @param message
     * @param pub
     * @throws QueueFullException if the broker queue is full
     */
    private void publishIncomingQoS2Msg(BridgeMessage message, Publication pub) throws QueueFullException, BridgeException {
        BridgeDestination source = message.getSource();
        String jmsMsgID = message.getTransformationProperty(JMS_MSG_ID);
        // Add the message state to the broker 
        try{
            broker.addReceiveState(jmsMsgID, pub, source);
            broker.commit(true);
	    }
		catch(BrokerComponentException e3){
			trace.traceTwoArgs((byte) 1, this, (short) 15534, connectionName, e3 );
			// Something went wrong when adding the state to the broker
			// backout and roll back the JMS message
			try {
				broker.backout(true);
			} catch (BrokerComponentException e4) {
				trace.traceTwoArgs((byte) 1, this, (short) 15535, connectionName, e4);
			    log.ffdc(e4, false);
			    BridgeException be = new BridgeException(3008L, new Object[] {connectionName, e4});
			    be.initCause(e4);
	    		throw be;
			}
			rollbackMsgFromListener(message);
			
			if (e3 instanceof QueueFullException)
				throw (QueueFullException) e3;
			else {
			    log.ffdc(e3, false);
			    BridgeException be = new BridgeException(3012L, new Object[] {connectionName, e3});
				be.initCause(e3);
			    throw be;
			}
		}
		
		try{
		    // commit the message on the JMS source 
            boolean success = commitMsgFromListener(message);
			if (!success){
			    // Message was not committed so remove it from the receive state
			    broker.removeReceiveState(jmsMsgID);
			}else{
				broker.removeReceiveState(jmsMsgID);
				broker.publish(pub);
				broker.commit(true);
			}
			trace.traceThreeArgs((byte) 16, this, (short) 15585, connectionName, pub.getTopic(), new Integer(pub.getQos()));
		} catch (BrokerComponentException e3) {
			trace.traceTwoArgs((byte) 1, this, (short) 15537, connectionName, e3);
			// Something went wrong when publishing to the broker
			// backout and roll back the JMS message
			try {
				broker.backout(true);
			} catch (BrokerComponentException e4) {
				trace.traceTwoArgs((byte) 1, this, (short) 15536, connectionName, e4);
			    log.ffdc(e4, false);
			    BridgeException be = new BridgeException(3008L, new Object[] {connectionName, e4});
			    be.initCause(e4);
	    		throw be;
			}
			rollbackMsgFromListener(message);
			
			log.ffdc(e3, false);
	        BridgeException be = new BridgeException(3012L, new Object[] {connectionName, e3});
	        be.initCause(e3);
            throw be;
		}
    }
	
	/**
     * Create a broker publication for the input BridgeMessage
     * 
     * @param msg
     * @return
     * @throws BridgeException
     */
    private Publication createPublication(BridgeMessage msg) throws BridgeException {
		// Create a Publication, using the BridgeMessage
		Publication pub = null;
		try {
			pub = broker.createPublication(connectionName, msg.getTarget().getName(), msg.getQoS(), msg.isRetained(), 
					msg.getPriority(), msg.getMessageProperties(), msg.getMessagePayload());
			return pub;
		} catch (BrokerComponentException e) {
		    trace.traceTwoArgs((byte) 1, this, (short) 15538, connectionName, e);
		    log.ffdc(e, false);
		    throw new BridgeException(3039L, new Object[] {connectionName, e});
		} catch (BridgeException e) {
		    trace.traceTwoArgs((byte) 1, this, (short) 15539, connectionName, e);
		    bridgeLog.error(e.getMsgId(), e.getInserts());
			throw e;
		}
	}
	
	protected void sendtoDeadLetterDest(Message jmsMessage, Flow flow) throws JMSException, BridgeException {    
	    
		if(sendingDeadLetterMessages != null){
			sendingDeadLetterMessages.close();
		}
	    
		try{
            BridgeMessageProvider bridgeMsg = new BridgeMessageProvider();
            bridgeMsg.setFlow(flow.getName());
            bridgeMsg.setTransformationProperty(JMS_MSG_ID, jmsMessage.getJMSMessageID());
            
            JMSBridgeMessageListener listener = lookupListener(bridgeMsg);
            if (listener != null) {
                BridgeDestination dld = getDeadLetterDestination();
                
                // Create the Dead Letter Queue Destination object
                deadLetterDestination = createDestination(listener.getSession(), dld); 
                
                sendingDeadLetterMessages = listener.getSession().createProducer(deadLetterDestination);

                sendingDeadLetterMessages.send(jmsMessage);
                bridgeLog.warning(3037L, new String[] {connectionName, dldName});
            }
        } catch (InvalidDestinationException ide) {
            trace.traceTwoArgs((byte) 1, this, (short) 15540, connectionName, ide);
            BridgeException be = new BridgeException(3036L, new Object[]{connectionName, deadLetterDestination, ide});
            be.initCause(ide);
            be.setMessage(bridgeLog);
            throw be;
        }
	}
	
	/**
     * @see BridgeConnection.stopListening()
     */
	public void stopListening() throws BridgeException {
	    
	    if (listenerTable != null) {
    	    Enumeration listeners = listenerTable.elements();
    	    while (listeners.hasMoreElements()) {
    	        JMSBridgeMessageListener listener = (JMSBridgeMessageListener) listeners.nextElement();
    	        try {
                    // Stop the listener
    	            listener.stopListening();
                } catch (JMSException e) {
                    trace.traceTwoArgs((byte) 1, this, (short) 15541, connectionName, e);
                    BridgeException be = new BridgeException(3106L, new Object[] {connectionName, listener.getFlowName(), e});
                    be.initCause(e);
                    throw be;
                }
    	    }
	    }
	    listenerTable = null;
	}

    private void unsubscribe() throws BridgeException {
        if (listenerTable == null) {
            startListening(true);
        }
        Enumeration listeners = listenerTable.elements();
        while (listeners.hasMoreElements()) {
            JMSBridgeMessageListener listener = (JMSBridgeMessageListener) listeners.nextElement();
            try {
                // Stop the connection before unsubscribing the listener
                connection.stop();
                synchronized(waitForDispatcherLock){
                    dispatcherLockNotified = true;
                    waitForDispatcherLock.notifyAll(); // so we release the dispatcher.. and the listener (if there is one).
                    
                    // Unsubscribe the listener
                    listener.unsubscribe();
                }
            } catch (JMSException e) {
                trace.traceTwoArgs((byte) 1, this, (short) 15542, connectionName, e);
                BridgeException be = new BridgeException(3107L, new Object[] {connectionName, listener.getFlowName(), e});
                be.initCause(e);
                throw be;
            }
        }
        listenerTable = null;
    }
    
	private JMSBridgeMessageListener lookupListener(String flowname) throws BridgeException {
	    // lookup
        JMSBridgeMessageListener listener = null;
        if (listenerTable != null) {
            listener = (JMSBridgeMessageListener) listenerTable.get(flowname);
        }
        return listener;
	}

	/**
	 * @see BridgeConnection.getName()
	 */
	public String getName() {
		return NAME;
	}
	
	/**
     * @see BridgeConnection.getConnectionName()
     */
	public String getConnectionName() {
		return connectionName;
	}
	
	/**
	 * This method is called by JMS if any exceptions are delivered that can not be reported to
	 * a listener.
	 * 
	 * @see javax.jms.ExceptionListener.onException(JMSException)
	 */
	public void onException(JMSException exception) {
		trace.traceTwoArgs((byte) 1, this, (short) 15598, connectionName, exception.getMessage());
		try {
			handleOnException(exception);
		} catch (BridgeException e) {
			bridgeLog.error(e.getMsgId(), e.getInserts());
		}
	}
	
	protected abstract void handleOnException(JMSException exception) throws BridgeException;
	 
	protected abstract void convertJMSException(JMSException exception) throws BridgeException;
	
	private boolean commitMsgFromListener(BridgeMessage msg) throws BridgeException {
        JMSBridgeMessageListener listener = lookupListener(msg);
        try {
            if (listener.isTransacted()) {
                listener.getSession().commit();
                trace.traceOneArg((byte) 16, this, (short) 15587, connectionName);
            }

            return true;
        } catch (JMSException e) {
            trace.traceTwoArgs((byte) 1, this, (short) 15543, connectionName, e);
            bridgeLog.error(3108L,
                    new Object[] { connectionName, msg.getSource(),e});
            try{
                convertJMSException(e);
            }
            catch(Exception ex){
                // Disconnect the Pipe due to protect against an uncontrolled reconnection
                dispatcherRunning = false;
                if (ex instanceof BridgeException)
                {
                    bridgeLog.error(((BridgeException)ex).getMsgId(),((BridgeException)ex).getInserts());
                    return false;
                }
                try{
                    fatalErrorClosePipe(e);
                }
                catch(BridgeException e2)
                {
                    bridgeLog.error(e2.getMsgId(), e2.getInserts());
                }
            }
        }
        return false;
    }
    
    private void rollbackMsgFromListener(BridgeMessage msg) throws BridgeException { 
        trace.traceTwoArgs((byte) 1, this, (short) 15599, connectionName, new Integer(((BridgeMessageProvider)msg).getID()));
        JMSBridgeMessageListener listener = lookupListener(msg);
        
        try {
            listener.getSession().rollback();
            trace.traceOneArg((byte) 16, this, (short) 15586, connectionName);
        } catch (JMSException e) {
            trace.traceTwoArgs((byte) 1, this, (short) 15544, connectionName, e);
            bridgeLog.error(3019L, new Object[] {connectionName, msg.getSource(), e});
            convertJMSException(e);
        }
    }
    
    private JMSBridgeMessageListener lookupListener(BridgeMessage msg) throws BridgeException {
        // lookup
        JMSBridgeMessageListener listener = null;
        if (listenerTable != null) {
            listener = (JMSBridgeMessageListener) listenerTable.get(msg.getTransformationProperty("flow",null));
        }
        if (listener != null) {
            return listener;
        } else {
            String msgID ;
            try {
                msgID = msg.getTransformationProperty(JMS_MSG_ID,"");
            } catch (BridgeException e) {
                msgID = "";
            } 
            throw new BridgeException(3018L, new Object[] {connectionName, msgID});
        }
    }
    
	public void outgoingMessageArrived(){
	    
	    synchronized(dispatcherSync) {
		    triggerSend();
	    }
	}
	
	private void triggerSend() {
	    if (!dispatcherRunning) {
	        dispatcherRunning = true;
	        dispatcher.dispatchSend(this, this, null);
	    }
    }

	public void handleSend(IProtocolHandler handler, Packet packet){
		synchronized(moduleDiscSync){
			if(moduleState == RUNNING){
   		        com.ibm.micro.spi.Message retrievedMessage = null;
		        int numMsgsDispatched = 0;
		        boolean continueDispatching = true;
	
		        // Lock on the broker transaction lock so that we only read from one of
		        // the clients queues and don't read in any values until this client has
		        // sent all data from its queue
		        synchronized (pipe.getBrokerTransactionLock()) {
		            try {
		                do
		                {
		                	// Retrieve a message from the broker
	                		String queueToRead = null;

		                    // Get the highest priority that messages currently have
		                    synchronized (pipe.getQueuePriorityTable())
		                    {
		                        QueuePriorityTable qpt = pipe.getQueuePriorityTable();
		                        int maxPriority = qpt.getCurrentHighestPriority();
	
		                        // Given the highest priority determine which client has the highest priority on that level
		                        String[] queues = qpt.getQueuesForPriority(maxPriority);
	
		                        if (queues.length>0)
		                        {
		                            // Two or more clients can have the same priority on
		                            // the highest level - if this is the case pick one at
		                            // random
		                            Random r = new Random();
		                            int index = r.nextInt(queues.length);
	
		                            queueToRead = queues[index];
		                        }
		                        else
		                            queueToRead = null;
		                    }
	
		                    // If we retrieved a queue name then we read the message else we exit dispatch
		                    if (queueToRead != null)
		                    {
		                        trace.traceTwoArgs((byte) 16, this, (short) 15572, connectionName, queueToRead);
		                        retrievedMessage = broker.getFromNamedQueue(queueToRead);
	
		                        if (retrievedMessage != null)
		                        {
		                            trace.traceTwoArgs((byte) 16, this, (short) 15573, connectionName, queueToRead);
		                            int qos = retrievedMessage.getQos();
		                            // Based on the QoS of the retrieved message,
		                            // decide what to do with it
		                            if(qos == 2){
	                                    if (closeIfQoS2Unsupported()) {
	                                        continueDispatching = false;
	                                        return; // return without worrying about releasing the lock
	                                    }
		                            	
		                                handleQoS2Send(retrievedMessage, queueToRead);
		                            }
		                            else if(qos == 1)
		                                handleQoS1Send(retrievedMessage, queueToRead);
		                            else if(qos == 0)
		                                handleQoS0Send(retrievedMessage, queueToRead);
		                            else
		                                throw new BridgeException(3013L, new String[] {connectionName, new Integer(qos).toString()});

		                            // Set the event as message processed
		                            MessageSentEvent sentEvent = new MessageSentEventImpl();
		                            sentEvent.setHighestMessagePriority(pipe.getBroker().getMaximumPriorityOnDefaultQueue());
		                            
		                            // Trace this out 
		                            getTrace().traceOneArg((byte) 8, this, (short) 17512, new Integer(sentEvent.getHighestMessagePriority()));
		                            
		                            pipe.handleEvent((TransmissionControlEvent) sentEvent);
		                            
		                            numMsgsDispatched++;
		                        }
		                    }
	
		                    // Stop after MAX_MSGS_PER_DISPATCH messages or when no message was read,
		                    // and retrigger the send if messages remain
		                    if (numMsgsDispatched >=MAX_MSGS_PER_DISPATCH ||retrievedMessage == null)
		                    {
		                        synchronized(dispatcherSync) {
			                        // Reset to false
			                        continueDispatching = false;
			                        dispatcherRunning = false;

		                            // if messages remain on the queues then retrigger the send thread
		                            int highPriority;
		                            
		                            synchronized (pipe.getQueuePriorityTable()) {
		                                highPriority = pipe.getQueuePriorityTable().getCurrentHighestPriority();
		                            }
		                            
			                        if (highPriority > -1) {
		                                trace.traceOneArg((byte) 16, this, (short) 15575, connectionName);
			                            triggerSend();
			                        }
		                        }
		                    }
		                } while (continueDispatching);
		            } catch (Exception e) {
		                trace.traceTwoArgs((byte) 1, this, (short) 15593, connectionName, e);
			            // Disconnect the Pipe
			            dispatcherRunning = false;
		                
			            if (e instanceof BridgeException)
		                {
			                bridgeLog.error(((BridgeException)e).getMsgId(),((BridgeException)e).getInserts());
		                    return;
		                }
		                try{
		                    fatalErrorClosePipe(e);
		                }
		                catch(BridgeException e2)
		                {
		                    bridgeLog.error(e2.getMsgId(), e2.getInserts());
		                }
		            }
		        }
			}
		}
	}
	
    
	/**
	 * Given the name of a queue, determine what the highest priority on this queue is 
	 * and make sure that the queues entry in the priority table is correct 
	 * 
	 * @param queueName Name of the queue to determine the highest priority for
	 * @throws BrokerComponentException
	 */
	private void refreshQueuePriorityTable(String queueName) throws BrokerComponentException
	{
		synchronized (pipe.getQueuePriorityTable())
		{
			// Update queue priorities
			pipe.getQueuePriorityTable().setHighestPriorityForQueue(queueName, broker.getMaximumPriorityOnNamedQueue(queueName));
		}
	}
	/**
	 * Process a message on an MQTT client queue which has QoS zero
	 * 
	 * @param outboundMessage
	 * @param queueToRead
	 * @throws BridgeException
	 */
	private void handleQoS0Send(com.ibm.micro.spi.Message outboundMessage, String queueToRead) throws BridgeException{
		// Send the message to JMS
	    try {
	        sendMessageToJMS(outboundMessage, queueToRead);
	        trace.traceTwoArgs((byte) 16, this, (short) 15594, connectionName, queueToRead);
	    } catch (BridgeException e) {
	        trace.traceTwoArgs((byte) 16, this, (short) 15500,  connectionName, e.toString());
	        bridgeLog.error(e.getMsgId(), e.getInserts());
	        // Remove the message from the queue
	        try {
	            if (outboundMessage instanceof PropertiesMessage) {
	                trace.traceTwoArgs((byte) 16, this, (short) 15614, connectionName, queueToRead);
	                broker.deliveryComplete(outboundMessage);
	            } else if (outboundMessage instanceof QueuedMessage) {
	                trace.traceTwoArgs((byte) 16, this, (short) 15613, connectionName, queueToRead);
	                broker.deliveryComplete(outboundMessage);
	            }
	            refreshQueuePriorityTable(queueToRead);
	            broker.commit(true);
	        } catch (BrokerComponentException bce) {
	            try {
	                broker.backout(true);
	            } catch (BrokerComponentException e1) {
	                log.ffdc(e1, false);
	                throw new BridgeException(3041L, new Object[] {connectionName, e1});
	            }
	        }
            throw e;
	    }
	    
        // The message was sent to JMS so complete it on the broker
        try {
            if (outboundMessage instanceof PropertiesMessage) {
                trace.traceTwoArgs((byte) 16, this, (short) 15576, connectionName, queueToRead);
                broker.deliveryComplete(outboundMessage);
            } else if (outboundMessage instanceof QueuedMessage) {
                trace.traceTwoArgs((byte) 16, this, (short) 15612, connectionName, queueToRead);
                broker.deliveryComplete(outboundMessage);
            }
            refreshQueuePriorityTable(queueToRead);
            broker.commit(true);
        } catch (BrokerComponentException bce) {
            trace.traceTwoArgs((byte) 1, this, (short) 15545, connectionName, bce);
            try {
                broker.backout(true);
            } catch (BrokerComponentException e1) {
                trace.traceTwoArgs((byte) 1, this, (short) 15546, connectionName, e1);
                log.ffdc(e1, false);
                throw new BridgeException(3041L, new Object[] {connectionName, e1});
            }
        }
	}
	
	/**
	 * Process a message on an MQTT client queue which has QoS one
	 * 
	 * @param outboundMessage
	 * @param queueToRead
	 * @throws BridgeException
	 */
	private void handleQoS1Send(com.ibm.micro.spi.Message outboundMessage, String queueToRead) throws BridgeException{

		try {
			// Send the message to JMS
			sendMessageToJMS(outboundMessage, queueToRead);
			trace.traceTwoArgs((byte) 16, this, (short) 15577, connectionName, queueToRead);
		} catch (BridgeException e) {
			trace.traceTwoArgs((byte) 1, this, (short) 15547, connectionName, e);
			// Back out the broker transaction
            try {
				broker.backout(true);
			} catch (BrokerComponentException e1) {
			    trace.traceTwoArgs((byte) 1, this, (short) 15548, connectionName, e1);
                log.ffdc(e1, false);
                throw new BridgeException(3040L, new Object[] {connectionName, e1});
			}
			throw e;
		}
			
	        try{
	            // Delete the message from the broker
            	if(outboundMessage instanceof PropertiesMessage) {
            		broker.deliveryComplete(outboundMessage);
            		trace.traceTwoArgs((byte) 16, this, (short) 15578, connectionName, queueToRead);
            	}
            	else if(outboundMessage instanceof QueuedMessage) {
            		trace.traceTwoArgs((byte) 16, this, (short) 15610, connectionName, queueToRead);
					broker.deliveryComplete(outboundMessage);
            	}
            	refreshQueuePriorityTable(queueToRead);
				broker.commit(true);
			} catch (BrokerComponentException e) {
	            trace.traceTwoArgs((byte) 1, this, (short) 15549, connectionName, e);
				log.ffdc(e, false);
				throw new BridgeException(3041L, new Object[] {connectionName, e});
			}
			
	}
	
    private boolean closeIfQoS2Unsupported() throws BridgeException {
        if (closeIfQoS2Unsupported) {
            try {
                broker.backout(true);
            } catch (BrokerComponentException e1) {
                trace.traceTwoArgs((byte) 1, this, (short) 15550, connectionName, e1);
                log.ffdc(e1, false);
                throw new BridgeException(3022L, new Object[] {connectionName, e1});
            }
            TerminateConnection tc = new TerminateConnection();
            tc.start();

            bridgeLog.error(3023L,connNameObj);
            
            return true;
        } else {
            return false;
        }
    }

    /**
	 * Process a message on an MQTT client queue which has QoS two
	 * 
	 * @param outboundMessage
	 * @param queueToRead
	 * @throws BridgeException
	 */
	private void handleQoS2Send(com.ibm.micro.spi.Message outboundMessage, String queueToRead) throws BridgeException{
	    // Add the message to the SyncQ
        
        Object o = null;
        boolean currentMsgState=true;
        
        // Check if there are any messages already on the SyncQ
        // If there ares any then reuse them
        // Else create a new message
        try {
            o = receivingSyncQMessages.receiveNoWait();
            if (o == null) {
                o = sendingTransactedSession.createTextMessage();
            } else {
                // Read the current state flag of the sync message
                currentMsgState = ((Message)o).getBooleanProperty(MESSAGE_STATE);
                // Clear all properties from the message
                ((Message)o).clearProperties();
            }
        } catch (JMSException e)
        {
            trace.traceTwoArgs((byte) 1, this, (short) 15551, connectionName, e);
            // If we couldn't receive from the Sync Q then we need to backout again and kill the connection
            try {
                broker.backout(true);
            } catch (BrokerComponentException e1) {
                trace.traceTwoArgs((byte) 1, this, (short) 15552, connectionName, e1);
                log.ffdc(e1, false);
                throw new BridgeException(3022L, new Object[] {connectionName, e1});
            }
            
            // Close the connection
            convertJMSException(e);
        }
        
        try{
        	// Add the send state object to the broker
        	JMSState newState = new JMSState(!(currentMsgState));
            broker.addSendState(connectionName, outboundMessage, newState);
            refreshQueuePriorityTable(queueToRead);
            broker.commit(true);
            
            try {
                // Added the message object to the sync Q
            	((Message)o).setBooleanProperty(MESSAGE_STATE, !(currentMsgState));
                ((Message)o).setStringProperty("pipe", connectionName);
                ((Message)o).setStringProperty("Name", brokerName);
            	sendingSyncQMessages.send(((Message)o));
                trace.traceTwoArgs((byte) 16, this, (short) 15579, connectionName, queueToRead);
            } catch (JMSException e2) {
                trace.traceTwoArgs((byte) 1, this, (short) 15553, connectionName, e2);
                // We have been disconnected so close down
                convertJMSException(e2);
            }
            
            
            /****** Send to JMS *******/
            sendMessageToJMS(outboundMessage, queueToRead);
			
            /****** remove the state from the broker *******/	
            // Remove the sendstate from the broker
            broker.removeSendState(connectionName);
            
            // Delete the message from the broker
        	if(outboundMessage instanceof PropertiesMessage) {
        		broker.deliveryComplete(outboundMessage);
        		trace.traceTwoArgs((byte) 16, this, (short) 15580, connectionName, queueToRead);
        	}
        	else if(outboundMessage instanceof QueuedMessage) {
        		trace.traceTwoArgs((byte) 16, this, (short) 15611, connectionName, queueToRead);
				broker.deliveryComplete(outboundMessage);
        	}
        	refreshQueuePriorityTable(queueToRead);
            broker.commit(true);
		} catch (BrokerComponentException e){
		    trace.traceTwoArgs((byte) 1, this, (short) 15554, connectionName, e);
			log.ffdc(e, false);
            throw new BridgeException(3042L, new Object[] {connectionName, e});
		}
	}
	
	/**
	 * Check for any Outstanding messages on the JMS send state in the broker for this connection
	 * and reroute them through JMS to the correct destination.
	 * i.e. process all QoS2 messages that we have received and not yet sent to JMS
	 * 
	 * @return
	 * @throws BridgeException
	 */
	private boolean clearOutstandingOutgoingMessages() throws BridgeException {
		try {
		    // Check to see if we have a message in outbound state
            // If we have a state message then process it
		    
			MessageState state = broker.getSendState(connectionName);
			if (state != null) {
			    
                if (closeIfQoS2Unsupported()) {
                    return false;
                }
			    
			    trace.traceOneArg((byte) 1, this, (short) 15581, connectionName);
			    
			    // JMS State will be 0 or 1 (false or true)
			    JMSState jmsState = (JMSState) state.getMessageState();
					        			    
			    // Get the message from the queue
			    // If the message on the queue has the same JMS state then we can
			    // either delete the message (state save occurred after receive) or send the message 
			    // if the current state of the Q message is different to the state save message we need to send the message
    			boolean currentState = jmsState.getMsgState();
    					    
    			Message syncQMsg = null;
				syncQMsg = receivingSyncQMessages.receiveNoWait();

                // If there is no message on the sync queue then resend the saved message
				if(syncQMsg == null){
					com.ibm.micro.spi.Message stateMessage = state.getMessage();
					if (stateMessage instanceof PropertiesMessage) {
						sendMessageToJMS(stateMessage, "$SYS." + stateMessage.getOriginatingId());
						refreshQueuePriorityTable("$SYS." + stateMessage.getOriginatingId());
					}
					else {
						sendMessageToJMS(stateMessage, ((QueuedMessage)stateMessage).getDestination());
						refreshQueuePriorityTable(((QueuedMessage)stateMessage).getDestination());
					}
					broker.removeSendState(connectionName);
					broker.commit(true);
					return true;
				}
				else {
				    // Got a message from the queue, put it through the same logic
				    
					if(syncQMsg.getBooleanProperty(MESSAGE_STATE) == currentState){
    					// If the states are the same we can just remove the send state
	    				// as the message has already been sent to JMS
						broker.removeSendState(connectionName);
						broker.commit(true);
					}
					else{
						com.ibm.micro.spi.Message stateMessage = state.getMessage();
						if (stateMessage instanceof PropertiesMessage) {
							sendMessageToJMS(stateMessage, "$SYS." + stateMessage.getOriginatingId());
							refreshQueuePriorityTable("$SYS." + stateMessage.getOriginatingId());
						}
						else {
							sendMessageToJMS(stateMessage, ((QueuedMessage)stateMessage).getDestination());
							refreshQueuePriorityTable(((QueuedMessage)stateMessage).getDestination());
						}
						broker.removeSendState(connectionName);
						broker.commit(true);
					}
				}							    				
			}
		    trace.traceOneArg((byte) 1, this, (short) 15595, connectionName);
		} catch (BridgeException e){   
		    trace.traceTwoArgs((byte) 1, this, (short) 15596, connectionName, e);
		    if (e.getMsgId()!=0){
		        if (e.getInserts()!=null)
		            bridgeLog.error(e.getMsgId(), e.getInserts());
		        else
		            bridgeLog.error(e.getMsgId());
		    }
			throw e;
		} catch (BrokerComponentException bce) {
		    trace.traceTwoArgs((byte) 1, this, (short) 15555, connectionName, bce);
		    log.ffdc(bce, false);
		    throw new BridgeException(3043L, new Object[] {connectionName, bce});
		} catch (JMSException e1) {
            trace.traceTwoArgs((byte) 1, this, (short) 15556, connectionName, e1);
            convertJMSException(e1);
        }
		return true;
	}

	// Used to close the pipe if there has been an error that was unrecoverable
	protected void fatalErrorClosePipe(Exception e) throws BridgeException{
		trace.traceTwoArgs((byte) 1, this, (short) 15557, connectionName, e.getMessage());
		TerminateConnection tc = new TerminateConnection();
	    tc.start();
	    
	    log.ffdc(e, false); 
	    throw new BridgeException(3029L, new Object[] {connectionName, e});
	}
	
    /**
     * Internal class that will close the pipe if there is an error in the system
     * while the system is processing messages
     * The pipe is stopped on a separate thread rather than by a direct call
     */
    class TerminateConnection extends Thread {
        
        public void run() {
            synchronized (shutdownLock) {
                if (!shutdownRequested) {
                    shutdownRequested = true;
                    try {
                    	pipe.stop(false);
                        bridgeLog.info(3032L, connNameObj);
                    } catch (BridgeException e) {
                        trace.traceTwoArgs((byte) 1, this, (short) 15558, connectionName, e);
                        bridgeLog.error(e.getMsgId(),e.getInserts());
                        shutdown();
                    }
                }
            }
        }
        
    }

	private  void sendMessageToJMS(com.ibm.micro.spi.Message retrievedMessage, String queueToRead) throws BridgeException {
		BridgeMessageProvider message = new BridgeMessageProvider();
		Flow flow = null;
		
		try {
			if (retrievedMessage instanceof PropertiesMessage) {
				PropertiesMessage propsMsg = (PropertiesMessage)retrievedMessage;
				
				// reusable pub.. better stick it in a synchronized block
    			synchronized(propsMsg.getOriginalMessage()){
    			    Publication pub = (Publication) propsMsg.getOriginalMessage();
        			boolean retained = false;
					
					// Determine the flow object
					String flowName = propsMsg.getStringProperty("context");
					flow = Pipe.getFlowByName(pipe.getOutboundFlows(), flowName);
					
        			String newRetainedString = flow.getRetain();
        			if (newRetainedString.equals("asis")) {
        				retained = pub.isOriginalRetained();
        			} else if (newRetainedString.equals("true")) {
        				retained = true;
        			}
        			message.setBody(pub.getPayload().payload, pub.getPayload().offset);
        			message.setQoS(pub.getQos());
        			message.setSource(message.createTopic((pub.getTopic())));
					message.setRetained(retained);
    			}
			}
			else { // for queued messages
				QueuedMessage qm = (QueuedMessage)retrievedMessage;
				
				// Determine the flow object
				flow = Pipe.getFlowByName(pipe.getOutboundFlows(), pipe.getFlowNameForQueue(queueToRead));
    			message.setBody(qm.getPayload().payload, qm.getPayload().offset);
    			message.setQoS(qm.getQos());
    			message.setSource(message.createQueue(queueToRead));
    			message.setRetained(false);
			}
		} catch (BrokerComponentException bce) {
			trace.traceTwoArgs((byte) 1, this, (short) 15559, connectionName, bce);
		    log.ffdc(bce, false);
		    BridgeException be = new BridgeException(3044L, new Object[] {connectionName, bce});
			be.initCause(bce);
		    throw be;
		}
		
		MessageProperties msgProps = retrievedMessage.getProperties();
		if (msgProps!=null) {
			message.setObjectProperties(msgProps.getPropertiesNormalForm());
		}
				
		String type = "TOPIC";
		String target;
		try{
			target = flow.getTarget().getName();
			type = flow.getTarget().getType();
		} catch (BridgeException e){
			target = message.getSource().getName();
		}
		
		BridgeDestination destination;
		if (type.equalsIgnoreCase("TOPIC"))
			destination = message.createTopic(target);
		else if (type.equalsIgnoreCase("QUEUE"))
			destination = message.createQueue(target);
		else if (type.equalsIgnoreCase("JNDI"))
			destination = message.createJNDIDestination(target);
		else 
			throw new BridgeException(2503L, new Object[] {type});
		
		// Create a Target of the correct type
		message.setTarget(destination);
		
		boolean sendMsg = true;
		
		// Apply any transformations required to this message 
		try {
		    message = pipe.transformMessage(message, flow, false);
		} catch (NullMessageException e) {
			sendMsg = false;
		}
		
		if (sendMsg) {
			Message jmsMessage = null;
			MessagePayload payload = null;
			// Get the message payload
			try {
				payload = message.getMessagePayload();
			} catch (BridgeException ex) {
		        trace.traceTwoArgs((byte) 1, this, (short) 15560, connectionName, ex);
				log.error(ex.getMsgId(), ex.getInserts());
				payload = PayloadFactory.createBytesPayload(message.getTrimmedBody());
				log.warning(2701L, new Object[] {message.getTarget().getName(), pipe.getName()});
			}
			
			// Get a session 
        	Session createMsgSession = sendingNonTransactedSession;
			if(message.getQoS()==2) {
				 createMsgSession = sendingTransactedSession;
			}
			
			// Extract the message data - from the byte array and set the string
			try {
			    // Build up a JMS message that represents the BridgeMessage
			    
			    // Length = the total number of bytes in the payload minus the offset
				int dataLength = message.getBody().length - message.getOffset();
				
				if(payload.getType() == 2){
					jmsMessage = createMsgSession.createTextMessage();
					((TextMessage)jmsMessage).setText(((TextPayload)payload).getText());
			    }else if(payload.getType() == 4){
			    	jmsMessage = createMsgSession.createStreamMessage();
			    	StreamPayload sp =  (StreamPayload)payload;
			    	StreamMessage jmsStreamMessage = ((StreamMessage)jmsMessage);
			    	List stream = sp.getStream();
			    	for(int i=0; i<stream.size(); i++){
			    		Object streamObject = stream.get(i);
			    		try{
			    			jmsStreamMessage.writeObject(streamObject);
			    		} catch(MessageFormatException mfe){
							trace.traceTwoArgs((byte) 1, this, (short) 15561, connectionName, mfe);
							log.error(2702L, new Object[] {streamObject.getClass().getName(), "Stream"});
			    		}
			    	}
			    }else if(payload.getType() == 3){   	
			    	jmsMessage = createMsgSession.createMapMessage();
			    	MapPayload mp =  (MapPayload)payload;
			    	MapMessage jmsMapMessage = ((MapMessage)jmsMessage);
			    	Enumeration mapKeys = mp.keys();
			    	while(mapKeys.hasMoreElements()){
			    		String mapKey = (String)mapKeys.nextElement();
			    		Object mapObject = mp.get(mapKey);
			    		try{
			    			jmsMapMessage.setObject(mapKey, mapObject);
			    		} catch(MessageFormatException mfe){
							trace.traceTwoArgs((byte) 1, this, (short) 15562, connectionName, mfe);
							log.error(2702L, new Object[] {mapObject.getClass().getName(), "Map"});
			    		}
			    	}
			    }else if(payload.getType() == 0){
			    	jmsMessage = createMsgSession.createMessage();
			    }else if(payload.getType() == 5){
			    	ObjectPayload op = ((ObjectPayload)message.getMessagePayload());
			    	jmsMessage = createMsgSession.createObjectMessage(op.getObject());
			    } else {
			    	jmsMessage = createMsgSession.createBytesMessage();
			    	((BytesMessage)jmsMessage).writeBytes(message.getBody(), message.getOffset(), dataLength);
			    } 
			    
			    Hashtable properties = message.getMessageProperties();
			    Enumeration keys = properties.keys();
			    while (keys.hasMoreElements()) {
			        String key = (String)keys.nextElement();
			        Object value = message.getObjectProperty(key);
			        
			        if (key.equals("JMSCorrelationID")) {
                        jmsMessage.setJMSCorrelationID((String)value);
                    } else if (key.equals("JMSDeliveryMode")) {
                        jmsMessage.setJMSDeliveryMode(((Integer)value).intValue());
                    } else if (key.equals("MQTT_EXPIRY")) {
                        jmsMessage.setJMSExpiration(((Long)value).longValue());
                    } else if (key.equals("JMSMessageID")) {
                        jmsMessage.setJMSMessageID((String)value);
                    } else if (key.equals("MQTT_PRIORITY")) {
                        jmsMessage.setJMSPriority(((Byte)value).intValue());
                    } else if (key.equals("JMSRedelivered")) {
                        jmsMessage.setJMSRedelivered(((Boolean)value).booleanValue());
                    } else if (key.equals("JMSTimestamp")) {
                        jmsMessage.setJMSTimestamp(((Long)value).longValue());
                    } else if (key.equals("JMSType")) {
                        jmsMessage.setJMSType((String)value);
                    } else if (key.equals("JMS_IBM_PAYLOAD_NULL")) {
                    	if ((Boolean)value && (jmsMessage instanceof TextMessage)){
                            ((TextMessage)jmsMessage).setText(null);
                        }
				    } else if (key.startsWith("JMS")) {
                        // Ignore the other headers
                    } else {  
                        // An arbitrary property to be copied
    					jmsMessage.setObjectProperty(key, value);
                    }
			    }

			    trace.traceTwoArgs((byte) 16, this, (short) 15563, connectionName, message.getTarget().getName() );
			    
				// Send to JMS
				if (message.getQoS()==2) {
					MessageProducer targetMsgProducer = getTransactedMessageProducerFor(message.getTarget());
                    jmsMessage.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
                    targetMsgProducer.send(jmsMessage, jmsMessage.getJMSDeliveryMode(),jmsMessage.getJMSPriority(), jmsMessage.getJMSExpiration());
                    sendingTransactedSession.commit();
				} else {
                    MessageProducer targetMsgProducer = getNonTransactedMessageProducerFor(message.getTarget());
                    jmsMessage.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
                    targetMsgProducer.send(jmsMessage, jmsMessage.getJMSDeliveryMode(),jmsMessage.getJMSPriority(), jmsMessage.getJMSExpiration());
				}
			} catch (JMSException exception) {
				trace.traceTwoArgs((byte) 1, this, (short) 15564, connectionName, exception);
				bridgeLog.error(3001L,
						new Object[] { connectionName, message.getTarget().getName() }, exception);
				convertJMSException(exception);
			} 
		}
	}
	
	private MessageProducer getTransactedMessageProducerFor(BridgeDestination destination) throws JMSException, BridgeException {
		MessageProducer targetMsgProducer = (MessageProducer)sendingTransactedMessages
				.get(destination.getType()+":"+destination.getName());
		if (targetMsgProducer == null) {
		    targetMsgProducer = sendingTransactedSession.createProducer(createDestination(sendingTransactedSession, destination));
		    sendingTransactedMessages.put(destination.getType()+":"+destination.getName(), targetMsgProducer);
		}
		return targetMsgProducer;
	}
	
    private MessageProducer getNonTransactedMessageProducerFor(BridgeDestination destination) throws JMSException, BridgeException {
        MessageProducer targetMsgProducer = (MessageProducer) sendingNonTransactedMessages
                .get(destination.getType() + ":" + destination.getName());
        if (targetMsgProducer == null) {
            targetMsgProducer = sendingNonTransactedSession.createProducer(createDestination(sendingNonTransactedSession, destination));
            sendingNonTransactedMessages.put(destination.getType() + ":" + destination.getName(), targetMsgProducer);
        }
        return targetMsgProducer;
    }

    public void handleReceive(IProtocolHandler handler, Packet packet){
        synchronized(moduleDiscSync){
			if(moduleState == RUNNING){
    			synchronized(waitForDispatcherLock){
    	        	dispatcherLockNotified = true;
    				waitForDispatcherLock.notifyAll();
    				try {
    					waitForDispatcherLock.wait();
    				} catch (InterruptedException e) {
    				}
    			}
			}else {
				synchronized(waitForDispatcherLock){
    	        	dispatcherLockNotified = true;
    				waitForDispatcherLock.notifyAll();

			     }			
			}
        }
    }


	public void init(int threads, IComponentLog log, StackParameters params, CommsMgrCallback callBack) throws MqttDirectException {
		super.init(threads, log, params, callBack);

		trace = (Trace) params.getParamValue(this, "Trace");
		bridgeLog = (IComponentLog) params.getParamValue(this, "BridgeLog");
		pipe = (Pipe) params.getParamValue(this, "pipe");
		brokerName = (String) params.getParamValue(this, "Name");
		String purge = (String)params.getParamValue(this,"purge-");
		if(purge != null) {
			purging = true;
		}
		
		if (trace == null) {
			throw new MqttDirectException(1102L, new Object[] {NAME, "Trace"} );
		}
		
		if (bridgeLog == null) {
			throw new MqttDirectException(1102L, new Object[] {NAME, "BridgeLog"} );
		}
		
		if (pipe == null) {
			throw new MqttDirectException(1102L, new Object[] {NAME, "pipe"} );
		}
		
		if (brokerName == null) {
			throw new MqttDirectException(1102L, new Object[] {NAME, "Name"} );
		}
		
		try {
			initialise();
		} catch (BridgeException e) {
			trace.traceTwoArgs((byte) 1, this, (short) 15565, connectionName, e);
			bridgeLog.error(e.getMsgId(), e.getInserts());
			throw new MqttDirectException(1004L, new Object[] {NAME});
		}
		catch(NoClassDefFoundError ce){
			trace.traceTwoArgs((byte) 1, this, (short) 15567, connectionName, ce);
			bridgeLog.error(3034L, new String[] {pipe.getName(), ce.toString()});
			throw new MqttDirectException(1004L, new Object[] {NAME});
		}
		
		
		trace.traceOneArg((byte) 16, this, (short) 15566, connectionName);
		
		moduleState = SEND_STOPPED | RECEIVE_STOPPED;
	}
	
    private void clearOutstandingIncomingMessages() throws BridgeException {
        
        try {
            List unsentMsgIDs = broker.getAllReceiveState();
            Iterator i = unsentMsgIDs.iterator();

            while (i.hasNext()){
                MessageState msgState = broker.getReceiveState((String) i.next());
                String jmsMsgID = msgState.getKey();
                com.ibm.micro.spi.Message persistedMessage = msgState.getMessage();
                BridgeDestination queue = (BridgeDestination) msgState.getMessageState();            
                
                // Open the queue that the message was received
                Destination srcQueueDestination = createDestination(sendingTransactedSession, queue);
                
                // Remove the message from the queue
                MessageConsumer sourceConsumer = sendingTransactedSession.createConsumer(srcQueueDestination, "JMSMessageID = \'" + jmsMsgID + "\'");
                sourceConsumer.receiveNoWait();
                sourceConsumer.close();
                sendingTransactedSession.commit();

                // Process object accordingly
                if (persistedMessage instanceof Publication) {
                    Publication pub = (Publication) persistedMessage;
                    broker.publish(pub);
                } else {
                    broker.sendQueuedMessage((QueuedMessage) persistedMessage);
                }
                
                // Remove the state from the broker
                broker.removeReceiveState(jmsMsgID);
                broker.commit(true);
            }
        } catch (BrokerComponentException bce) {
            trace.traceTwoArgs((byte) 1, this, (short) 15597, connectionName, bce);
            log.ffdc(3046L, new Object[] {connectionName, bce}, bce, false);
            try {
                broker.backout(true);
            } catch (BrokerComponentException e) {
                trace.traceTwoArgs((byte) 1, this, (short) 15568, connectionName, bce);
                log.ffdc(3045L, new Object[] {connectionName, e}, e, false);
            }
            throw new BridgeException(3046L, new Object[] {connectionName, bce});
        } catch (JMSException jmse) {
            convertJMSException(jmse);
        }
    }
    
    public void shutdownReceive(IProtocolHandler source, Throwable ex) {
        trace.traceOneArg((byte) 1, this, (short) 15600, connectionName);
        synchronized(moduleDiscSync){
        	if((moduleState & RECEIVE_STOPPED) == 0){
        		
        		dispatcherShuttingDown = true;
    	        
                stopReceiving();
            	
            	if((moduleState & SEND_STOPPED) == 0){
            		dispatcher.dispatchShutdownSend(this, this, ex);
            	}
        	}
        	
        	if((moduleState & SEND_STOPPED) != 0){
               	stackHasStopped(null, ex);
               	// After we close the pipe we need to restart the connection
                if (restartConnection) {
                    restartConnection = false;
                    pipe.restartConnection();
                }
            }
        	
        	moduleState |= RECEIVE_STOPPED;
		}
    }
    
    public void shutdownSend(IProtocolHandler source, Throwable ex) {
        trace.traceOneArg((byte) 1, this, (short) 15603, connectionName);
        synchronized(moduleDiscSync){
            if((moduleState & SEND_STOPPED) == 0){
            	
            	stopSending();
            	
            	if((moduleState & RECEIVE_STOPPED) == 0){
                	dispatcherShuttingDown = true;
            		dispatcher.dispatchShutdownReceive(this, this, ex);
            	}
            	
            	if((moduleState & RECEIVE_STOPPED) != 0){         
            		stackHasStopped(null, ex);
            		// After we close the pipe we need to restart the connection
                    if (restartConnection) {
                        restartConnection = false;
                        pipe.restartConnection();
                    }
            	}
            	moduleState |= SEND_STOPPED;
            }
        }
    }
    
    private void stopReceiving() {
        
        if ((moduleState & SEND_STOPPED) == 0){
        	// We have been disconnected by the broker and unregistered the pipe
        	listenerTable = null;
        	
        	try {
        		if (connection != null){
        			connection.close();
        		}
        		
        		if (sendingSyncQMessages != null) {
        			sendingSyncQMessages.close();
        		}
        		
        		if(receivingSyncQMessages != null) {
        			receivingSyncQMessages.close();
        		}
        		if (openQueueTable != null) {
        		    // close the open queue
        			Iterator queueNameIter = openQueueTable.keySet().iterator();
        			while (queueNameIter.hasNext()){
        				String qName = (String)queueNameIter.next();
        				trace.traceTwoArgs((byte) 1, this, (short) 15616, connectionName, qName);
        				broker.closeQueue(qName);
        			}
        			openQueueTable.clear();
        			openQueueTable = null;
        		}
        			
        		
			} catch (JMSException e) {
				trace.traceTwoArgs((byte) 1, this, (short) 15569, connectionName, e);
			} catch (BrokerComponentException e) {
				trace.traceTwoArgs((byte) 1, this, (short) 15615, connectionName, e);
			}
			connection = null;
        	sendingNonTransactedSession = null;
        	sendingTransactedSession = null;
        	
        	pipe.sendStatusMessage("disconnect.message");
        } else {
        	try {
        		connection.stop();
        		stopListening();
        	} catch (BridgeException e) {
        		bridgeLog.error(e.getMsgId(),e.getInserts());
        	} catch (JMSException e){
        		bridgeLog.error(3006L, new Object[] {connectionName, e});
        	}
        	
        	try {
        		if (connection != null) {
        			connection.close();
        		}
        		
        		if (sendingSyncQMessages != null){
        			sendingSyncQMessages.close();
        		}
        		
        		if (receivingSyncQMessages != null)
        		 {
        			receivingSyncQMessages.close();
        		 }
        		 
        		if (sendingNonTransactedSession != null)
        		 {
        			 sendingNonTransactedSession.close();
        		 }
        		 
        		if (sendingTransactedSession != null)
        		 {
        			sendingTransactedSession.close();
        		}
        		
        		if (openQueueTable != null) {
                    // close the open queue
        			Iterator queueNameIter = openQueueTable.keySet().iterator();
        			while (queueNameIter.hasNext()){
        				String qName = (String)queueNameIter.next();
        				trace.traceTwoArgs((byte) 1, this, (short) 15617, connectionName, qName);
        				broker.closeQueue(qName);
        			}
        			openQueueTable.clear();
        			openQueueTable = null;
        		}
        		
        	} catch (JMSException e) {
        		bridgeLog.error(3006L, new Object[] {connectionName, e});
        	} 
        	catch (BrokerComponentException e) {
        		bridgeLog.error(3006L, new Object[] {connectionName, e});
        	}
        	
        	pipe.sendStatusMessage("clean.disconnect.message");
        	pipe.outboundShutdownComplete();
        }

    }
    
    private void stopSending() {
    	pipe.unregisterOutboundConnection();
    }
    
	public void handleTimeOut(long time, int timerID, Object completionToken) throws MqttDirectException {
	}


	public void start() throws MqttDirectException {   		
		shutdownRequested = false;
		stack = stackParams.instantiateStack(this, null, null);
		moduleState = RUNNING;
		if(!initialised) {
			startStack(null);
			return;
		}
		
        try{
            broker = pipe.getBroker();
            if (broker==null)
                fatalErrorClosePipe(new BridgeException(2206L));
        }
        catch(BridgeException e)
        {
            trace.traceTwoArgs((byte) 1, this, (short) 15570, connectionName, e);
            bridgeLog.error(e.getMsgId(),e.getInserts());
            throw new MqttDirectException(1004L, new Object[] {NAME});
       }
        
        // If we are only opening the pipe to purge flow messages then the connection is
        // opened for purging only
        
        if (purging) {
        	openConnectionForPurging();	
        } else {
        	internalStart();
		}
        
		startStack(null);
	}
	
	/**
	 * If we are opening a pipe just to purge messages
	 * we empty the sync queue and unsubscribe all flows
	 * 
	 * @throws MqttDirectException
	 */
	private void openConnectionForPurging() throws MqttDirectException {
		trace.traceOneArg((byte) 1, this, (short) 15601, connectionName);
		
        dispatcherRunning = false;
        dispatcherLockNotified = false;
        
        try {
            connection = connectionFactory.createConnection();
            
            // All Exceptions received on the Connection are delivered to this module
            connection.setExceptionListener(this);
            
			createTransactedSessionForSending();
			
			createTransactedSyncQDestination();
			
			// Create the MessageConsumer used to purge messages from the syncq
			createTransactedSyncQConsumer();
			
			// Finally start the connection
			connection.start();
			
			 // empty the sync Q
			if (receivingSyncQMessages != null) {
				receivingSyncQMessages.receiveNoWait();
			}
		     // unsubscribe all flows
		     
		     unsubscribe();
		     
		     sendingTransactedSession.commit();
		     shutdown();
		     
		} catch (Exception je) {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (JMSException e) {
				// do nothing
			}
			bridgeLog.error(3021L, new String[] {connectionName});
	        throw new MqttDirectException(1105L, new Object[] {connectionName, connectionName}, je);
		}
	}

	/**
	 * Internal method to open the connection
	 * to the JMS system
	 * 
	 * @throws MqttDirectException
	 */
	private void internalStart() throws MqttDirectException{
		
		trace.traceOneArg((byte) 1, this, (short) 15602, connectionName);
		
        try{
            try {
                // Connect to the JMS provider
                connect();
            } catch (JMSException exception) {
                // If we received a JMS Exception then close and convert
                try {
                    terminate();
                    createConnectionError(exception);
                } catch (BridgeException e) {
                    bridgeLog.error(e.getMsgId(), e.getInserts(), e.getCause());
                    pipe.restartConnection();
                    if (errorConnecting == null)
                    	errorConnecting = "Remote End";
                    throw new MqttDirectException(1105L, new Object[] {connectionName, errorConnecting}, e);
                }       
            }

            synchronized(pipe.getBrokerTransactionLock()){
                clearOutstandingIncomingMessages();
                
                if (!clearOutstandingOutgoingMessages())
                    throw new MqttDirectException(1105L, new Object[] {connectionName, connectionName});
            }
            
            // Start the message listeners for this connection to read from
            // the incoming queues
            startListening();
            
        }
        catch(BridgeException e)
        {
            trace.traceTwoArgs((byte) 1, this, (short) 15571, connectionName, e);
            try {
				fatalErrorClosePipe(e);
			} catch (BridgeException e1) {
				bridgeLog.error(e.getMsgId(), e.getInserts(), e.getCause());
			}
            throw new MqttDirectException(1105L, new Object[] {connectionName, connectionName}, e);
        }
        pipe.sendStatusMessage("connect.message");
        pipe.notifyConnected();
        outgoingMessageArrived();
	}

	public String getBrokerName() {
		return brokerName;
	}
	

	protected abstract void createConnectionError(JMSException exception) throws BridgeException;
	
	public IComponentLog getBridgeLog() {
		return bridgeLog;
	}


	public Trace getTrace() {
		return trace;
	}
	

	private Object shutdownLock = new Object();
	private boolean shutdownRequested = false;

    private boolean dispatcherShuttingDown = false;

    private Object connectionShutdownRequestThread = new Object();

	private boolean connectionShutdownRequested = false;

	private boolean restartConnection = false;

	private HashMap openQueueTable = null; 
	
	public void shutdown() {
	    // We need to synchronise this so that we don't pile on the shutdowns
	    synchronized (connectionShutdownRequestThread) {
	        connectionShutdownRequested = true;
	        internalShutdown();
            if (dispatcher != null) {
                dispatcher.dispatchShutdownSend(this, this, null);
            }
	    }
	}
	
	/**
	 * Method that can be implemented which will be called
	 * when the Bridge Connection is closing
	 */
	protected abstract void internalShutdown();
	
	public boolean isPartOfStack() {
		return true;
	}

	public Thread createThread(Runnable run, String name) {
		return null;
	}

	public void setUpModule(IRequestor up) {
	}

	public Hashtable getServiceProperties() {
		return null;
	}

	public void initModule(IStackAnchor anchor, Stack stack, StackParameters params) throws MqttDirectException {
		
	}

	public void startModule(Object arg) throws MqttDirectException {
	}

	public void cleanUp() {
		
	}

	public Stack getStack() {
		return null;
	}

    protected void restartConnection(Exception exception) {
        
        restartConnection = true;
        // dispatch a shut down call for all connections
        dispatcher.dispatchShutdownReceive(this, this, exception);
        
        bridgeLog.error(3005L, new Object[] {connectionName, exception});
    }
}
