/*
 * Wraps a vendor JMS connection so that closing it hands it back to its pooling factory instead of
 * ending it, unless a step failed. Sessions it creates are tracked in the inherited _sessions
 * vector and torn down on close. A separate counter, changed through incrementSessionCount and
 * decrementSessionCount, lets purge put off the real close until that counter falls to zero. Most
 * other Connection methods forward straight to the wrapped connection.
 */
package zero.messaging.externalclient.wrapper.impl;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionFactory;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.Context;

import zero.messaging.externalclient.wrapper.PoolingConnectionFactory;

public class ConnectionImpl extends PooledJMSConnectionImpl {
	
	/**
	 * Set only after the wrapped start succeeds and cleared before the wrapped stop, so close
	 * stops the connection only when it was started through this wrapper.
	 */
	protected boolean _started = false;
	
    public ConnectionImpl(PoolingConnectionFactory parentFactory, Connection wrappedConnection, String userId, String password, Context context)
    {
    		super(parentFactory, wrappedConnection, userId, password, context);
    }
    public ConnectionImpl(PoolingConnectionFactory parentFactory, Connection wrappedConnection, Context context)
    {
    		super(parentFactory, wrappedConnection, context);
    }
	public ConnectionImpl(ConnectionImpl ci)
	{
		super(ci);
	}
	
	
	/**
	 * Sets _closed, so later close calls do nothing. With no counted sessions the vendor
	 * connection is closed now; if that close throws, the error is printed and rethrown and
	 * _closed stays false. Otherwise only the flag is set, and decrementSessionCount closes the
	 * vendor connection once the count reaches zero.
	 */
	public void purge()
		throws JMSException
	{
		/* purge immediately if there are no sessions to worry about
		   purging since they supposedly close()d already */
		if (_sessionCount == 0)
		{
			try
			{
			_wrappedConnection.close();
			}
			catch (JMSException exc)
			{
				exc.printStackTrace();
				throw exc;
			}
			_closed = true;
		}
		else /* there is a problem... with our close() algorithm; the last session to end closes it */
		{
			System.out.println("*** PROBLEM in ConnectionImpl.purge(): " + getClientID() + " purge() still has " + _sessionCount + " sessions and so not purged");
			_closed = true;
		}
	}
	
	
	public void close()
		throws JMSException
	{
		this.close(true);
	}
	
	
    /**
     * Drains sessions, stops the connection, then repools or purges. A failure closing any session
     * or stopping clears connection_believed_ok but does not skip the remaining steps. Example:
     * with three sessions where the second throws, all three are still removed, stop is attempted,
     * and purge runs even though repoolConnection is true.
     */
    public synchronized void close(boolean repoolConnection)
        throws JMSException
    {
    		boolean connection_believed_ok = true;
    	
    		if (! _closed)
    		{
    	        SessionImpl session = null;
    	        
    			while (true)
    			{
    				/* remove one of the session from the vector of sessions and close it */
    				synchronized (_sessions)
    				{
	    				// The size check and the removal happen together under the vector lock;
	    				// the removed session is then closed after that lock is released.
	    				int size = _sessions.size();
	    				if (size == 0) break;
	    				session = _sessions.remove(size - 1);
    				}
    				
    				try
    				{
	    				/* close all of the children sessions */
	    				session.closeChildren();
	    				
	    				session._close();
    				}
    				catch (JMSException exc)
    				{
    					connection_believed_ok = false;
    				}    				
    			}
            
    		
    			try
    			{
    				if (_started) stop();
    			}
    			catch (JMSException jmsx)
    			{
    				connection_believed_ok = false;
    			}
        
    			/* repool ONLY if connection is believed ok, and if the repool flag is true */
    			if (connection_believed_ok && repoolConnection)
    			{
    				// On this path _closed stays false and the vendor connection stays open, so
    				// the pool can hand it out again.
    				_parentCF.returnConnection(this);
    			}
    			else
    			{
    				purge();
    			}
    		}
    }
    
    
	public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		return _wrappedConnection.createConnectionConsumer(destination, messageSelector, sessionPool, maxMessages);
	}

	@Override
	public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		return _wrappedConnection.createDurableConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool, maxMessages);
	}

	@Override
	public Session createSession(boolean transacted, int acknowledgemode) throws JMSException {
		// The session is enlisted before it is added to _sessions, which is where close later
		// finds it.
		SessionImpl sessionImpl = new SessionImpl(this, transacted, acknowledgemode);
		sessionImpl.enlist();
		addSession(sessionImpl);
		return sessionImpl;
	}

	@Override
	public String getClientID() throws JMSException {
		return _wrappedConnection.getClientID();
	}

	@Override
	public ExceptionListener getExceptionListener() throws JMSException {
		return _wrappedConnection.getExceptionListener();
	}

	@Override
	public ConnectionMetaData getMetaData() throws JMSException {
		return _wrappedConnection.getMetaData();
	}

	@Override
	public void setClientID(String clientId) throws JMSException {
		_wrappedConnection.setClientID(clientId);
	}

	@Override
	public void setExceptionListener(ExceptionListener listener) throws JMSException {
		_wrappedConnection.setExceptionListener(listener);
	}

	@Override
	public void start() throws JMSException {
		_wrappedConnection.start();
		this._started = true;
	}

	@Override
	public void stop() throws JMSException {
		// Cleared before the wrapped stop, so the flag reads false even if that stop throws.
		this._started = false;
		_wrappedConnection.stop();
	}
	
	public ConnectionFactory getParentConnectionFactory()
	{
		return _parentCF;
	}
	
	public Connection getRealConnection()
	{
		return _wrappedConnection;
	}
	
	protected void addSession(SessionImpl session)
	{
		_sessions.addElement(session);
	}
	
	protected boolean removeSession(SessionImpl session)
	{
		return _sessions.removeElement(session);
	}
	
	synchronized void incrementSessionCount() { _sessionCount++; }
	/**
	 * Completes a purge that was put off while sessions were counted: at zero with _closed set,
	 * the vendor connection is closed, and a failure is only printed.
	 */
	synchronized void decrementSessionCount()
	{
		_sessionCount--;
		if (_sessionCount == 0 && _closed)
		{
			try
			{
				_wrappedConnection.close();
			}
			catch (JMSException exc)
			{
				exc.printStackTrace();
			}
		}
	}
	
	
	@Override
	public boolean equals(Object other)
	{
		if (other == this) return true;
		if (other instanceof ConnectionImpl)
		{
			ConnectionImpl otherConnection = (ConnectionImpl) other;
			// Because _closed takes part, a purged wrapper no longer equals an unpurged one over
			// the same vendor connection. hashCode uses only the vendor connection, so equal
			// objects still hash alike.
			return _wrappedConnection.equals(otherConnection._wrappedConnection)
					&& _closed == otherConnection._closed;
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return _wrappedConnection.hashCode();
	}
}
