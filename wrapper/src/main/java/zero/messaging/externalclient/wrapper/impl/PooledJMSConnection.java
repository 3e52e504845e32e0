package zero.messaging.externalclient.wrapper.impl;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.naming.Context;

import zero.messaging.externalclient.wrapper.PoolingConnectionFactory;
import zero.messaging.externalclient.wrapper.util.LogHelper;

/**
 * 
 * <p>Handles management and creation of a set of {@link Connection}s.</p>
 * <p>All public inherited methods check the current connection status and if
 * closed apply the close code only.</p>
 */
public abstract class PooledJMSConnection implements Connection {
	/**
	 * Since we acquire our dynamic Connections from a Pool, we need to keep
	 * track of what user id was used to key the Connection for later returns
	 * to the Pool.
	 */
	protected String _userId;
	/**
	 * Since we acquire our dynamic Connections from a Pool, we need to keep
	 * track of what password was used to key the Connection for later returns
	 * to the Pool.
	 */
	protected String _password;
	/**
	 * The pooling factory that owns this Connection.
	 */
	protected PoolingConnectionFactory _parentCF;
	/**
	 * The JMS delegate object.
	 */
	protected Connection  	   _wrappedConnection;
	/**
	 * The current internal JNDI context for this thread.
	 */
	protected Context _initialContext;
	
	/**
	 * List of allocated {@link Session}s associated with this Connection.
	 */
	protected Vector<SessionImpl> _sessions;
	/**
	 * Internal count to ensure uniqueness of sessions.
	 */
	protected int _sessionCount = 0;
	/**
	 * Connection status flag.
	 */
	protected boolean		_closed=false;
	
	private static String CLASS_NAME = PooledJMSConnection.class.getCanonicalName();
	/**
	 * Logger instance.
	 */
	private static Logger _logger = Logger.getLogger(PooledJMSConnection.CLASS_NAME,
			PooledJMSConnection.class.getPackage().getName() + ".messages");
	
	/**
	 * Return the Context object associated with this object.
	 * @return context associated with the owning 
	 * {@link PoolingConnectionFactory}.
	 */
	public Context getContext() {
		return _initialContext;
	}
	
	/**
	 * @return user id associated with the underlying connection 
	 */
	public String getUserId() {
		return _userId;
	}
	
	/**
	 * @return password associated with the underlying connection.
	 */
	public String getPassword() {
		return _password;
	}
	
	/**
	 * Constructor with userId, password and context information.
	 * @param parentFactory The parent {@link ConnectionFactory} that uses
	 * this Connection to support {@link ConnectionConsumer}s.
	 * @param wrappedConnection JMS Connection object that this object wraps.
	 * @param userId User id associated with the connection.
	 * @param password Password associated with the connection.
	 * @param context {@link Context} object with the CF entry.
	 */
	public PooledJMSConnection(PoolingConnectionFactory parentFactory, Connection wrappedConnection
			, String userId, String password, Context context) {
		setup(parentFactory, wrappedConnection, userId, password, context);
	}
	
	/**
	 * Constructor with context and connection information.
	 * @param parentFactory The parent {@link ConnectionFactory} that uses
	 * this Connection to support {@link ConnectionConsumer}s.
	 * @param wrappedConnection JMS Connection object that this object wraps.
	 * @param context {@link Context} object with the CF entry.
	 */
	public PooledJMSConnection(PoolingConnectionFactory parentFactory,Connection wrappedConnection,Context context) {
		setup(parentFactory, wrappedConnection, null, null, context);
	}
	
	/**
	 * Copy constructor.
	 * @param pc {@link PooledJMSConnection} to copy.
	 */
	protected PooledJMSConnection(PooledJMSConnection pc) {
		setup(pc._parentCF,pc._wrappedConnection,pc._userId,pc._password,pc._initialContext);
		int pcSessionsSize = pc._sessions.size();
		if (pcSessionsSize > 0 && _logger.isLoggable(Level.SEVERE)) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "PooledJMSConnection copy constructor"
					, "PooledJMSConnection (PooledJMSConnection pc) called when pc._sessions.size={0}. This is unexpected for all values > 0."
					, new Object[] {Integer.valueOf(pcSessionsSize)});
		}
	}

	/**
	 * Removes references to the various JMS objects that can be created
	 * from the wrappedConnection (the JMS object that this class wraps) and not closed already.
	 * These references are stored in the _sessions list (a collection of SessionImpl objects).
	 * The JMS wrappedConnection created and wrapped will be closed if open.
	 * Calling methods are responsible for removing this PooledJMSConnection from any Pool.
	 */
	protected abstract void purge() throws JMSException;
	
	private void setup(PoolingConnectionFactory parentFactory, Connection wrappedConnection
			, String userId, String password, Context context) {
		_userId = userId;
		_password = password;
		_parentCF = parentFactory;	
		_initialContext = context;
		_wrappedConnection = wrappedConnection;	
		_sessions = new Vector<SessionImpl>();
		_sessionCount = 0;
		_closed  = false;
	}
}
