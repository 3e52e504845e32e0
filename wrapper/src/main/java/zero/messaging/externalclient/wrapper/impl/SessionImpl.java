package zero.messaging.externalclient.wrapper.impl;

import com.ibm.tx.jta.TransactionManagerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.jms.TransactionInProgressException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import zero.messaging.externalclient.wrapper.util.LogHelper;

public class SessionImpl implements Session {

	protected static final String CLASS_NAME = SessionImpl.class
			.getCanonicalName();
	protected static final Logger _logger = Logger.getLogger(CLASS_NAME,
			SessionImpl.class.getPackage().getName() + ".messages");

	protected boolean transacted;
	protected int acknowledgeMode;

	protected boolean closed = false;

	// Instance variables for tracking local transaction
	protected boolean enlistedOnePhase = false;
	protected OnePhaseXAResource onePhaseXAResource = null;

	// Instance variables for tracking global transaction
	protected boolean enlistedTwoPhase = false;
	protected Transaction transaction = null;
	protected boolean registeredTwoPhase = false;

	/** Transacted Session created by parent Connection */
	protected Session transactedSession = null;

	/** Nontransacted Session created by parent Connection */
	protected Session nonTransactedSession = null;

	/** Parent Connection object */
	protected ConnectionImpl parentConnection;

	/**
	 * False means that this class uses the old JMS API - that is the Connection
	 * is not an XAConnection. True indicates otherWise.
	 */
	protected boolean xaCapable = false;

	// Lists used to close all children when closing the session
	protected List<MessageConsumer> messageConsumers = new ArrayList<MessageConsumer>();
	protected List<MessageProducer> messageProducers = new ArrayList<MessageProducer>();

	static int NO_TRANSACTION = 0;
	static int GLOBAL_TRANSACTION = 2;

	public SessionImpl(ConnectionImpl parentConnection, boolean transacted,
			int acknowledgeMode) throws JMSException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "SessionImpl",
					"this:{0} parentConnected:{1} transacted:{2} ackMode:{3}",
					new Object[] { this, parentConnection, transacted,
							acknowledgeMode });
		}

		this.parentConnection = parentConnection;
		this.transacted = transacted;
		this.acknowledgeMode = acknowledgeMode;

		xaCapable = false;

		// Connect to the JMS manager
		getWrappedSession();
	}

	public void close() throws JMSException {
		try {
			if (this.parentConnection.removeSession(this)) {
				boolean reallyClosedSession = _close(); // not in session so
														// close, we really
														// closed the session
				if (!reallyClosedSession)
					this.parentConnection.addSession(this);// Add to store if not
															// really closed
			}
			this.closed = true;
			closeChildren();

		} catch (javax.jms.JMSException exc) {
			exc.printStackTrace();
			throw exc;
		}
	}

	public ConnectionImpl getParentConnection() {
		return this.parentConnection;
	}

	// javax.jms.Session methods
	public BytesMessage createBytesMessage() throws JMSException {
		return getWrappedSession().createBytesMessage();
	}

	public MapMessage createMapMessage() throws JMSException {
		return getWrappedSession().createMapMessage();
	}

	public Message createMessage() throws JMSException {
		return getWrappedSession().createMessage();
	}

	public ObjectMessage createObjectMessage() throws JMSException {
		return getWrappedSession().createObjectMessage();
	}

	public ObjectMessage createObjectMessage(Serializable object)
			throws JMSException {
		return getWrappedSession().createObjectMessage(object);
	}

	public StreamMessage createStreamMessage() throws JMSException {
		return getWrappedSession().createStreamMessage();
	}

	public TextMessage createTextMessage() throws JMSException {
		return getWrappedSession().createTextMessage();
	}

	public TextMessage createTextMessage(String text) throws JMSException {
		return getWrappedSession().createTextMessage(text);
	}

	public MessageListener getMessageListener() throws JMSException {
		return getWrappedSession().getMessageListener();
	}

	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		return getWrappedSession().createBrowser(queue);
	}

	public QueueBrowser createBrowser(Queue queue, String messageSelector)
			throws JMSException {
		return getWrappedSession().createBrowser(queue, messageSelector);
	}

	public MessageConsumer createConsumer(Destination destination)
			throws JMSException {
		MessageConsumer c = getWrappedSession().createConsumer(destination);
		this.messageConsumers.add(c);
		return c;
	}

	public MessageConsumer createConsumer(Destination destination,
			String messageSelector) throws JMSException {
		MessageConsumer c = getWrappedSession().createConsumer(destination, messageSelector);
		this.messageConsumers.add(c);
		return c;
	}

	public MessageConsumer createConsumer(Destination destination,
			String messageSelector, boolean noLocal) throws JMSException {
		MessageConsumer c = getWrappedSession().createConsumer(destination,
				messageSelector, noLocal);
		this.messageConsumers.add(c);
		return c;
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name)
			throws JMSException {
		return getWrappedSession().createDurableSubscriber(topic, name);
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name,
			String messageSelector, boolean noLocal) throws JMSException {
		return getWrappedSession().createDurableSubscriber(topic, name,
				messageSelector, noLocal);
	}

	public MessageProducer createProducer(Destination dest) throws JMSException {
		MessageProducer p = getWrappedSession().createProducer(dest);
		// Track the producer so it is closed together with the session
		messageProducers.add(p);
		return p;
	}

	public Queue createQueue(String queueName) throws JMSException {
		return getWrappedSession().createQueue(queueName);
	}

	public TemporaryQueue createTemporaryQueue() throws JMSException {
		return getWrappedSession().createTemporaryQueue();
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		return getWrappedSession().createTemporaryTopic();
	}

	public Topic createTopic(String topicName) throws JMSException {
		return getWrappedSession().createTopic(topicName);
	}

	public int getAcknowledgeMode() throws JMSException {
		return getWrappedSession().getAcknowledgeMode();
	}

	public void unsubscribe(String name) throws JMSException {
		getWrappedSession().unsubscribe(name);
	}

	public boolean getTransacted() throws JMSException {
		if (this.closed) {
			throw new javax.jms.IllegalStateException("Closed");
		}

		/*
		 * Returns false when inside a global transaction.
		 */
		return this.transacted && !isGlobalTransactionActive();
	}

	public void recover() throws JMSException {
		if (this.closed) {
			throw new javax.jms.IllegalStateException("Closed");
		}

		if (this.transacted || isGlobalTransactionActive()) {
			throw new javax.jms.IllegalStateException(
					"Method not allowed Exception");
		}

		Session session = getCurrentSession();

		if (null != session)
			session.recover();
	}

	public void commit() throws JMSException {

		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "SessionImpl",
					"into commit()");

		if (this.closed) {
			throw new javax.jms.IllegalStateException("Closed");
		}

		if (isGlobalTransactionActive()) {
			throw new TransactionInProgressException(
					"Attempt to call session.commit() in a global transaction");
		}

		if (!this.transacted) {
			throw new javax.jms.IllegalStateException(
					"Method not allowed exception");
		}

		Session session = getCurrentSession();
		if (null != session) {
			if (_logger.isLoggable(Level.FINER))
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "SessionImpl",
						"commit() calling session.commit()");
			session.commit();
		}
	}

	public void rollback() throws JMSException {

		if (this.closed) {
			throw new javax.jms.IllegalStateException("Closed");
		}

		if (isGlobalTransactionActive()) {
			throw new TransactionInProgressException(
					"Attempt to call session.rollback() in a global transaction");
		}

		if (!this.transacted) {
			throw new javax.jms.IllegalStateException(
					"Method not allowed exception");
		}

		Session session = getCurrentSession();
		if (null != session)
			session.rollback();
	}

	public void run() {
		try {
			getWrappedSession().run();
		} catch (JMSException jmsx) {
			if (_logger.isLoggable(Level.WARNING))
				LogHelper
						.log(_logger,
								Level.WARNING,
								CLASS_NAME,
								"run",
								"Could not execute call to JMSSessionWrapper.run(): {1}",
								jmsx);
		}
	}

	public void setMessageListener(MessageListener listener)
			throws JMSException {
		Session session = getCurrentSession();
		if (null != session)
			session.setMessageListener(listener);
	}

	public void enlist() throws JMSException {
		handleTransaction(getCurrentTransactionType());
	}

	/**
	 * Get the appropriate session depending on whether XA is required.
	 */
	public Session getSession(boolean xaRequired) throws JMSException {
		Session session = null;

		if (this.closed)
			throw new javax.jms.IllegalStateException(
					"Attempt to use closed session");

		if (xaRequired) {
			/*
			 * Detected that Application Server is in a global transaction and
			 * detected that this session is enlisted in a local transaction.
			 */
			if (this.enlistedOnePhase) {
				Session nonXASession = getCurrentSession();
				if (null != nonXASession) {
					if (_logger.isLoggable(Level.FINER))
						LogHelper
								.log(_logger,
										Level.FINER,
										CLASS_NAME,
										"getSession",
										"Committing outstanding local transaction work before starting global transaction work");
					nonXASession.commit();
				}
			}

			// Use the existing transactedSession, or create a new one:
			if (transactedSession == null) {
				if (_logger.isLoggable(Level.FINER))
					LogHelper
							.log(_logger, Level.FINER, CLASS_NAME, "getSession",
									"SessionImpl.getSession() building new this.transactedSession");

				transactedSession = createNonXASession(true, acknowledgeMode);
			}
			session = transactedSession;
		}
		// else immediate rejection if enlisted in two-phase transaction
		else {
			/*
			 * We are not in a (two-phase) global transaction.
			 */
			if (this.enlistedTwoPhase) {
				throw new javax.jms.IllegalStateException(
						"Attempt to use session outside of global transaction with which it is enlisted");
			}

			session = getCurrentSession();
			if (session == null) {
				if (_logger.isLoggable(Level.FINER))
					LogHelper
							.log(_logger, Level.FINER, CLASS_NAME, "getSession",
									"SessionImpl.getSession() received null from getCurrentSession()");

				if (transacted) {
					transactedSession = createNonXASession(transacted,
							acknowledgeMode);
					session = transactedSession;

					if (_logger.isLoggable(Level.FINER))
						LogHelper
								.log(_logger, Level.FINER, CLASS_NAME,
										"getSession",
										"SessionImpl.getSession() returning this.transactedSession");
				} else {
					nonTransactedSession = createNonXASession(transacted,
							acknowledgeMode);
					session = nonTransactedSession;
					if (_logger.isLoggable(Level.FINER))
						LogHelper
								.log(_logger, Level.FINER, CLASS_NAME,
										"getSession",
										"SessionImpl.getSession() returning this.nonTransactedSession");
				}
			}
		}

		return session;
	}

	// Shared helper methods //////////////////////////////////////////////////
	// Must be synchronized because of the setting of instance variables
	protected synchronized boolean _close() throws JMSException {
		boolean closeTransactedSession = true;
		boolean reallyClosedASession = false;

		try {
			// If we are enlisted in a one-phase transaction with a resource,
			// the underlying transacted session cannot be closed yet.
			if (this.enlistedOnePhase) {
				if (null == this.onePhaseXAResource) {
					// No resource is enlisted; the transacted session may be
					// closed.
					this.enlistedOnePhase = false;

					if (_logger.isLoggable(Level.FINER))
						LogHelper
								.log(_logger, Level.FINER, CLASS_NAME, "_close",
										"SessionImpl.close() calling commit() on nonXASession");
				} else
					closeTransactedSession = false;
			}

			// If we have two-phase commit then we cannot close the session
			// because
			// its transaction will be committed by the synchronization/global
			// transaction manager.
			if (this.enlistedTwoPhase) {
				// if the global transaction is not closed, do not close the
				// session.
				if (null != this.transaction)
					closeTransactedSession = false;
				else {
					// This error indicates either we did not ask global tx
					// manager for register
					// synchronization or
					// we are no longer enlisted. In either case, we must close
					// the session
					// because client has requested the close.
					LogHelper
							.log(_logger,
									Level.SEVERE,
									CLASS_NAME,
									"_close",
									"SessionImpl.close() called with this.enlistedTwoPhase==true but this.transaction==null");
					System.err
							.println("SEVERE: SessionImpl.close() called with this.enlistedTwoPhase==true but this.transaction==null");
				}
			}

			if (closeTransactedSession && (null != this.transactedSession)) {
				if (_logger.isLoggable(Level.FINER))
					LogHelper.log(_logger, Level.FINER, CLASS_NAME, "_close",
							"SessionImpl.close() closing transacted session {1}",
							new Object[] { this.transactedSession });

				this.transactedSession.close();
				this.transactedSession = null;
				reallyClosedASession = true;
			}

			if (null != this.nonTransactedSession) {
				this.nonTransactedSession.close();
				this.nonTransactedSession = null;
				reallyClosedASession = true;
			}

			this.closed = true; // Just to be sure

		} // try

		catch (JMSException exc) {
			if (_logger.isLoggable(Level.WARNING))
				LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "_close",
						"JMSException in close: {1}", exc);

			throw exc; // boundary exception handling
		}
		return reallyClosedASession;
	}

	protected void closeChildren() {
		// Close all related components
		for (MessageConsumer consumer : this.messageConsumers) {
			try {
				consumer.close();
			} catch (javax.jms.JMSException exc) {
				exc.printStackTrace();
			}
		}

		for (MessageProducer producer : this.messageProducers) {
			try {
				producer.close();
			} catch (javax.jms.JMSException exc) {
				exc.printStackTrace();
			}
		}
	}

	// Helper methods //////////////////////////////////////////////////////////
	/**
	 * This method makes appropriate decisions about whether to enlist this
	 * session in a transaction.
	 */
	void handleTransaction(int transactionType) throws JMSException {
		if (transactionType == GLOBAL_TRANSACTION) {
			if (_logger.isLoggable(Level.FINER))
				LogHelper.log(_logger, Level.FINER, CLASS_NAME,
						"handleTransaction", "Enlisting with global tran");
			enlistWithGlobalTransaction();
		} else if (transacted) {
			if (_logger.isLoggable(Level.FINER))
				LogHelper
						.log(_logger, Level.FINER, CLASS_NAME,
								"handleTransaction",
								"Detected transacted session outside global tran");

			enlistedOnePhase = true;
		} else {
			if (_logger.isLoggable(Level.FINER))
				LogHelper.log(_logger, Level.FINER, CLASS_NAME,
						"handleTransaction", "Detected nontransacted session");

		}
	}

	final Session getWrappedSession() throws JMSException {
		Session session = null;
		if (this.closed)
			throw new javax.jms.IllegalStateException(
					"Attempt to use closed session");
		else
			session = getCurrentSession();

		if (null == session)
			session = getSession(isGlobalTransactionActive());

		return session;
	}

	boolean isClosed() {
		return closed;
	}

	boolean isEnlistedTwoPhase() {
		return enlistedTwoPhase;
	}

	Session getCurrentSession() throws JMSException {
		Session session = null;

		if (this.transacted || isGlobalTransactionActive()) {
			if (_logger.isLoggable(Level.FINER))
				LogHelper
						.log(_logger, Level.FINER, CLASS_NAME,
								"getCurrentSession",
								"returning this.transactedSession");

			session = this.transactedSession;
		} else {
			if (_logger.isLoggable(Level.FINER))
				LogHelper.log(_logger, Level.FINER, CLASS_NAME,
						"getCurrentSession",
						"returning this.nonTransactedSession");
			session = this.nonTransactedSession;
		}
		return session;
	}

	static boolean isGlobalTransactionActive() throws JMSException {
		return (getCurrentTransactionType() == GLOBAL_TRANSACTION);
	}

	static int getCurrentTransactionType() throws JMSException {
		try {
			// Get current JTA transaction manager
			TransactionManager tm = TransactionManagerFactory
					.getTransactionManager();

			Transaction tx = tm.getTransaction();

			return tx != null ? GLOBAL_TRANSACTION : NO_TRANSACTION;
		} catch (javax.transaction.SystemException se) {
			JMSException jmse = new javax.jms.IllegalStateException(
					"SystemException");

			jmse.setLinkedException(se);
			throw jmse;
		}
	}

	/**
	 * Registers a synchronization with the current global transaction and
	 * enlists a new one-phase XA resource.
	 */
	protected synchronized void enlistWithGlobalTransaction()
			throws JMSException {
		TransactionManager tm = TransactionManagerFactory
				.getTransactionManager();

		Transaction txn;
		try {
			txn = tm.getTransaction();
		} catch (javax.transaction.SystemException se) {
			JMSException jmse = new javax.jms.IllegalStateException(
					"SystemException");
			jmse.setLinkedException(se);
			throw jmse;
		}

		// If component's previous global transaction is still active,
		// compare the current transaction with the one in which the component
		// is already enlisted.
		if (enlistedTwoPhase) {
			if (!this.transaction.equals(txn)) {
				// This error indicates that the currently active global
				// transaction
				// of the thread does not match the global transaction with
				// which this session is associated. This could occur, for
				// example,
				// when the transaction has not yet completed and this sessions
				// close() method has not yet been called.
				throw new javax.jms.IllegalStateException(
						"Attempt to use JMSSessionWrapper in global transaction while still active in another global transaction");
			}
		} else {

			if (!registeredTwoPhase) {
				try {
					txn.registerSynchronization(new Synchronization());
					registeredTwoPhase = true;
				} catch (javax.transaction.RollbackException re) {
					JMSException jmse = new javax.jms.IllegalStateException(
							"RollbackException");
					jmse.setLinkedException(re);
					throw jmse;
				} catch (javax.transaction.SystemException se) {
					JMSException jmse = new javax.jms.IllegalStateException(
							"SystemException");
					jmse.setLinkedException(se);
					throw jmse;
				}
			}

			XAResource xar = new OnePhaseXAResource();

			this.parentConnection.incrementSessionCount();

			try {
				txn.enlistResource(xar);
				transaction = txn;
				enlistedTwoPhase = true;
			} catch (javax.transaction.RollbackException re) {
				JMSException jmse = new javax.jms.IllegalStateException(
						"RollbackException");
				jmse.setLinkedException(re);
				throw jmse;
			} catch (javax.transaction.SystemException se) {
				JMSException jmse = new javax.jms.IllegalStateException(
						"SystemException");
				jmse.setLinkedException(se);
				throw jmse;
			}
		}
	}

	/** Return a newly created session from the real connection */
	protected Session createNonXASession(boolean transacted, int acknowledgeMode)
			throws JMSException {
		if (_logger.isLoggable(Level.FINER))
			LogHelper
					.log(_logger, Level.FINER, CLASS_NAME, "createNonXASession",
							"transacted:{1}, ackMode:{2} - build from getRealConnection()",
							new Object[] { transacted, acknowledgeMode });

		return parentConnection.getRealConnection().createSession(
				transacted, acknowledgeMode);
	}

	// Internal classes ///////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////////
	// Synchronization
	///////////////////////////////////////////////////////////////////////////
	class Synchronization implements javax.transaction.Synchronization {
		private String CLASS_NAME = Synchronization.class.getCanonicalName();

		public void beforeCompletion() {
			if (_logger.isLoggable(Level.FINER))
				LogHelper.log(_logger, Level.FINER, CLASS_NAME,
						"beforeCompletion", "entry");
		}

		public void afterCompletion(int status) {

			if (_logger.isLoggable(Level.FINER))
				LogHelper.log(_logger, Level.FINER, CLASS_NAME,
						"afterCompletion", "entry");

			enlistedTwoPhase = false;
			transaction = null;
			registeredTwoPhase = false;

			if (closed) {
				if (_logger.isLoggable(Level.FINER))
					LogHelper.log(_logger, Level.FINER, CLASS_NAME,
							"afterCompletion", "calling close()");

				try {
					parentConnection.removeSession(SessionImpl.this);
					closeChildren();
					_close();
				} catch (javax.jms.JMSException exc) {
					exc.printStackTrace();
				}
			}

			parentConnection.decrementSessionCount();
		}

	} // class Synchronization

	//////////////////////////////////////////////////////////////////////////
	// OnePhaseXAResource
	//////////////////////////////////////////////////////////////////////////
	class OnePhaseXAResource implements com.ibm.tx.jta.OnePhaseXAResource {

		private String CLASS_NAME = OnePhaseXAResource.class
				.getCanonicalName();

		protected Xid xid = null;

		/**
		 * Returns the JMS provider name and version of the parent connection.
		 */
		public String getResourceName() {
			String name = CLASS_NAME;
			try {
				name = "SessionImpl, provider: "
						+ parentConnection.getMetaData().getJMSProviderName()
						+ " "
						+ parentConnection.getMetaData().getJMSVersion();
			} catch (JMSException jmsxe) {
				if (_logger.isLoggable(Level.SEVERE))
					LogHelper.log(_logger, Level.SEVERE, CLASS_NAME,
							"getResourceName", "Generated name: {1}",
							new Object[] { name });
			}
			return name;
		}

		public int prepare(Xid xid) throws XAException {
			XAException exc = new XAException(XAException.XA_RBINTEGRITY);
			if (_logger.isLoggable(Level.SEVERE))
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "prepare",
						"Attempt to prepare one-phase resource", exc);
			throw exc;
		}

		public void commit(Xid xid, boolean onePhase) throws XAException {
			if (_logger.isLoggable(Level.FINER))
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "commit",
						"entry");

			// Throw an XAException if the Xid does not match the one associated
			// with this instance
			if ((this.xid != null) && (!xid.equals(this.xid))) {
				XAException exc = new XAException(XAException.XAER_NOTA);
				if (_logger.isLoggable(Level.SEVERE))
					LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "commit",
							"Xid passed to commit is not valid: {1}", exc);
				throw exc;
			}

			if (!onePhase) {
				if (_logger.isLoggable(Level.SEVERE))
					LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "commit",
							"onePhase MUST be true");
				throw new XAException(XAException.XAER_PROTO);
			}

			if (null != transactedSession) {
				if (_logger.isLoggable(Level.FINER))
					LogHelper.log(_logger, Level.FINER, CLASS_NAME, "commit",
							"Calling transactedSession.commit() on session {1}",
							new Object[] { transactedSession });

				try {
					transactedSession.commit();
				} catch (javax.jms.JMSException exc) {
					XAException xae = new XAException(XAException.XA_RBROLLBACK);
					xae.initCause(exc);
					throw xae;
				}
			}

			if (enlistedOnePhase) {
				// Allow component pool to be reused
				parentConnection.decrementSessionCount();
				enlistedOnePhase = false;
				onePhaseXAResource = null;

				// If client has called close during transaction, JMSSession
				// has not closed underlying session yet.
				// Now we close the underlying session.
				if (closed) {
					if (_logger.isLoggable(Level.FINER))
						LogHelper
								.log(_logger, Level.FINER, CLASS_NAME, "commit",
										"Calling close()");

					try {
						close();
					} catch (JMSException exc) {
						// ignore
					}
				}
			}
			this.xid = null;
		}

		public void rollback(Xid xid) throws XAException {
			if (_logger.isLoggable(Level.FINER))
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "rollback",
						"entry");

			// Throw an exception if the Xid does not match the one associated
			// with this instance
			if ((this.xid != null) && (!xid.equals(this.xid))) {
				throw new XAException(XAException.XAER_NOTA);
			}

			XAException failure = null;
			if (null != transactedSession) {
				try {
					transactedSession.rollback();
				} catch (javax.jms.JMSException exc) {
					failure = new XAException(XAException.XAER_RMERR);
					failure.initCause(exc);
				}
			}

			if (enlistedOnePhase) {
				// Allow component pool to be reused
				parentConnection.decrementSessionCount();
				enlistedOnePhase = false;
				onePhaseXAResource = null;

				// If client has called close during transaction, JMSSession
				// has not closed underlying session yet.
				// Now we close the underlying session.
				if (closed) {
					try {
						close();
					} catch (JMSException exc) {
						// ignore
					}
				}
			}
			this.xid = null;
			if (failure != null) {
				throw failure;
			}
		}

		public void start(Xid xid, int flags) throws XAException {
			if (_logger.isLoggable(Level.FINER))
				LogHelper
						.log(_logger, Level.FINER, CLASS_NAME, "start", "entry");

			// Throw an XAException if we are recovering or have already been
			// started
			if (this.xid != null) {
				throw new XAException(XAException.XAER_PROTO);
			}

			this.xid = xid;
		}

		public void end(Xid xid, int flags) throws XAException {
			if (_logger.isLoggable(Level.FINER))
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "end", "entry");

			if (!xid.equals(this.xid)) {
				throw new XAException(XAException.XAER_PROTO);
			}
		}

		public void forget(Xid xid) throws XAException {
			System.out.println("SessionImpl.OnePhaseXAResource.forget()");
			if (!xid.equals(this.xid)) {
				throw new XAException(XAException.XAER_PROTO);
			}
			this.xid = null;
		}

		public Xid[] recover(int flag) throws XAException {
			if (_logger.isLoggable(Level.FINER))
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "recover",
						"entry");

			// A one-phase resource has nothing to recover
			Xid[] result = new Xid[0];

			if (_logger.isLoggable(Level.FINER))
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "recover",
						"exit result:{0}", result);

			return result;
		}

		public boolean isSameRM(XAResource xares) throws XAException {

			// We accept this only if it is the same RM
			return xares == this;
		}

		public int getTransactionTimeout() throws XAException {
			return 0;
		}

		public boolean setTransactionTimeout(int seconds) throws XAException {
			return false;
		}

	} // class OnePhaseXAResource

} // class
