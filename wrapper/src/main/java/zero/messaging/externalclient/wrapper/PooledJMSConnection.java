package zero.messaging.externalclient.wrapper;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.naming.Context;

/**
 * This interface is basically an out-pooled connection-factory Connection.  That is to say,
 * you get one and that makes it ineligible for use by any other callers until it is CLOSED.
 * Closing it has the effect of putting it *BACK* into the pool of available Connections for
 * that connection factory for re-use later.
 * 
 * The Connection type obtained from the WrappedZeroMqCF and WrappedQueueConnectionFactory
 * createConnection/createQueueConnection must implement this interface, in order to allow
 * it to be put back into the pool when no longer needed.   
 */
public interface PooledJMSConnection extends Connection {
	
	public Context getContext();
	
	public String getUserId();
	
	public String getPassword();
	
	/* used internally to tell the connection that it is "not safe" to be reused, so that
	 * it instead closes and while not being added back into the pool, cause pool replacement
	 */
	public void purge() throws JMSException;
	


	/* close option sets whether or not to place this connection back into the pool of
	 * available candidates for CF.createCOnnection requests. */
	public void close(boolean repoolConnection) throws JMSException;
	
}
