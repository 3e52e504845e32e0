/*
 * Holds the state shared by pooled connection wrappers: the owning factory, the vendor connection,
 * credentials, naming context, session list, session counter and closed flag. Each constructor
 * runs setup, which resets every field, so a new wrapper always starts unclosed with no sessions.
 * The copy constructor shares the source's factory, vendor connection, credentials and context,
 * but not its sessions.
 */
package zero.messaging.externalclient.wrapper.impl;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.naming.Context;

import zero.messaging.externalclient.wrapper.PooledJMSConnection;
import zero.messaging.externalclient.wrapper.PoolingConnectionFactory;
import zero.messaging.externalclient.wrapper.util.LogHelper;

public abstract class PooledJMSConnectionImpl implements PooledJMSConnection {
	
	protected String _userId, _password;
	protected PoolingConnectionFactory _parentCF;
	protected Connection _wrappedConnection;  // the vendor connection being wrapped
	protected Context _initialContext;
	/**
	 * Vector synchronizes each single call; ConnectionImpl also locks it when a size check and a
	 * removal must happen together.
	 */
	protected Vector<SessionImpl> _sessions;
	/**
	 * Kept apart from _sessions and changed only through ConnectionImpl's increment and decrement
	 * methods.
	 */
	protected int _sessionCount = 0;
	protected boolean _closed = false;
	
	private static String CLASS_NAME = PooledJMSConnectionImpl.class.getCanonicalName();
	/**
	 * Messages are looked up in the resource bundle named after this package plus ".messages".
	 */
	private static Logger _logger = Logger.getLogger(CLASS_NAME, PooledJMSConnectionImpl.class.getPackage().getName() + ".messages");

	
    public PooledJMSConnectionImpl(PoolingConnectionFactory parentFactory, Connection wrappedConnection, String userId,
    		String password, Context context) {
		setup(parentFactory, wrappedConnection, userId, password, context);
	}

	/**
	 * Credentials are left null, so getUserId and getPassword return null.
	 */
	public PooledJMSConnectionImpl(PoolingConnectionFactory parentFactory, Connection wrappedConnection, Context context) {
		setup(parentFactory, wrappedConnection, null, null, context);
	}	

	/*
	 * its unlikely that you would actually call this constructor, and that is because
	 * if this connection object is in the pool and therefore is waiting to be assigned/
	 * returned by the holding connection factory object, then the sessions wouldn't get copied here.
	 */
	protected PooledJMSConnectionImpl(PooledJMSConnectionImpl pc) {
		
		setup(pc._parentCF, pc._wrappedConnection, pc._userId, pc._password, pc._initialContext);
		
		// Sessions are not carried over; a source holding any is logged at SEVERE, because the
		// copy starts with an empty list.
		int pcSessionsSize = pc._sessions.size();
		if (pcSessionsSize > 0) {
			if (_logger.isLoggable(Level.SEVERE)){
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "PooledJMSConnection copy constructor",
					"PooledJMSConnection (PooledJMSConnection pc) called when pc._sessions.size={0}. This is unexpected for all values > 0.",
					new Object[] {pcSessionsSize});
			}
		}
	}
	
	
	
	public Context getContext()
	{
		return _initialContext;
	}
	
	public String getUserId() {
		return _userId;
	}

	public String getPassword() {
		return _password;
	}
	
	
	
	private void setup(PoolingConnectionFactory parentFactory, Connection wrappedConnection, String userId,
			String password, Context context)
	{
			_userId = userId;
			_password = password;
			_parentCF = parentFactory;
			_initialContext = context;			
			_wrappedConnection = wrappedConnection;
			_sessions = new Vector<SessionImpl>();	
			_sessionCount = 0;
			_closed = false;
	}
}
