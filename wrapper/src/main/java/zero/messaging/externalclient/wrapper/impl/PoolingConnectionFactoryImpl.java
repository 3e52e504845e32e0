package zero.messaging.externalclient.wrapper.impl;

import com.ibm.msg.client.jms.JmsConnectionFactory;
import com.ibm.msg.client.jms.JmsFactoryFactory;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;

import zero.messaging.externalclient.wrapper.PooledJMSConnection;
import zero.messaging.externalclient.wrapper.PoolingConnectionFactory;
import zero.messaging.externalclient.wrapper.util.XOREncoder;

/**
 * Maintains a pool of {@link Connection}s that it creates on demand and
 * can be closed on request.
 */
public abstract class PoolingConnectionFactoryImpl implements PoolingConnectionFactory {
	protected String _brokerName = null;
	protected String _brokerHostName = null;
	protected int _portNumber;
	protected String _algorithm = null;
	protected String _truststore = null;
	protected String _truststorePassword = null;
	protected String _truststoreType = null;
	protected String _username = null;
	protected String _password = null;
	
	private JmsConnectionFactory _cf = null;
	private LinkedList<PooledJMSConnection> _connectionPool;
	private static final int DEFAULT_MAX_POOL_SIZE = 10;
	private int _maxPoolSize;
	/**
	 * Retry interval, in milliseconds, passed to the MQTT client.
	 * Default value is 60000. The keep alive interval is derived from it.
	 */
	private int _mqttRetry = 60000;
	private static final String IBM_TRUST_MANAGER = "IbmX509";
	private static final String SUN_TRUST_MANAGER = "SunX509";
	
	/**
	 * Constructor with broker name and port number parameters.
	 * @param brokerName Name of the messaging broker.
	 * @param brokerHostName Name of the computer that message broker is running upon.
	 * @param portNumber Port number for messaging connections.
	 */
	public PoolingConnectionFactoryImpl(String brokerName, String brokerHostName, int portNumber)
			throws JMSException {
		super();
		
		setup(brokerName,brokerHostName,portNumber,null,null,DEFAULT_MAX_POOL_SIZE);
	}
	
	/**
	 * Constructor with broker name and port number parameters.
	 * @param brokerName Name of the messaging broker.
	 * @param brokerHostName Name of the computer that message broker is running upon.
	 * @param portNumber Port number for messaging connections.
	 * @param userid Messaging server login user id.
	 * @param password Messaging server login password.
	 */
	public PoolingConnectionFactoryImpl(String brokerName, String brokerHostName, int portNumber
			, String userid, String password)
			throws JMSException {
		super();
		
		setup(brokerName,brokerHostName,portNumber,userid,password,DEFAULT_MAX_POOL_SIZE);
	}
	
	/**
	 * Constructor with broker name, port number and maximum pool size.
	 * @param brokerName Name of the messaging broker.
	 * @param brokerHostName Name of the computer that message broker is running upon.
	 * @param portNumber Port number for messaging connections.
	 * @param maxPoolSize Maximum number of connections to store in the internal pool.
	 */
	public PoolingConnectionFactoryImpl(String brokerName, String brokerHostName, int portNumber, int maxPoolSize)
			throws JMSException {
		super();
		
		setup(brokerName,brokerHostName,portNumber,null,null,maxPoolSize);
	}  
	
	/**
	 * @return A {@link Connection} from the pool, or a new {@link Connection}
	 * if there are no available {@link Connection}s in the pool.
	 */
	@Override
	public Connection createConnection() throws JMSException {	
		return getPooledConnectionImpl(getUsername(), getPassword());
	}
    
	/**
	 * @param username User name for the {@link Connection}.
	 * @param password Password for the {@link Connection}.
	 * @return {@link Connection} from the pool, or a new {@link Connection}.
	 */
	@Override
	public Connection createConnection(String username , String password) throws JMSException {
		return getPooledConnectionImpl(username, password);
	}
	
	/**
	 * Returns a {@link Connection} to the pool.
	 * If the pool then exceeds its maximum size, the least recently returned
	 * {@link Connection} is purged. A negative maximum size means no limit.
	 * @param pjc {@link Connection} to add back to the pool, or purge if
	 * pooling is disabled.
	 */
	public synchronized void returnConnection(PooledJMSConnection pjc) throws JMSException {
		if (_maxPoolSize == 0) {
			// Max Pool Size of '0' means that the Connection won't be
			// pooled (re-used) at all.
			pjc.purge(); 
		} else {
			_connectionPool.addFirst(pjc); 
	
			// Remove the last item in the pool if we've hit the max size.
			if ((_maxPoolSize >= 0) && (_connectionPool.size() > _maxPoolSize) ) {
				PooledJMSConnection last = _connectionPool.removeLast();
				last.purge(); // Important - Close connections.
			}
		}
	}

	/**
	 * Sets the maximum number of connections that this Pool will store.
	 * @param size Maximum number of connections to store.
	 */
	public void setMaxPoolSize(int size) {
		_maxPoolSize = size;
	}
	
	/**
	 * @return Maximum number of connections to store in the pool.
	 */
	public int getMaxPoolSize() {
		return _maxPoolSize;
	}
	
	/**
	 * This is a more obvious name for the function previously named 'setMqttRetry'
	 * @param timeout
	 */
	public void setDeliveryTimeout(int timeout) throws JMSException {
		_mqttRetry = timeout;
		updateMqttRetry();
	}
	
	/**
	 * This is a more obvious name for the function previously named 'getMqttRetry'
	 */
	public int getDeliveryTimeout() {
		return _mqttRetry;
	}
	
    /**
     * @deprecated Use method {@link #setDeliveryTimeout} since it has a more obvious name
     */
	@Deprecated
	public void setMqttRetry(int timeout) throws JMSException {
    	setDeliveryTimeout(timeout);
    }
	
    /**
     * @deprecated Use method {@link #getDeliveryTimeout} since it has a more obvious name
     */    
	@Deprecated
	public int getMqttRetry() {
		return getDeliveryTimeout();
	}	

	/**
	 * @return name built from broker name, host name and port number.
	 */
	public String getJNDIName(){
		return _brokerName + "-" + _brokerHostName + "-" + _portNumber;
	}
	
	public void setAlgorithm(String algorithm) throws JMSException {
		_algorithm = algorithm;
		if (null != _cf) {
			if (null != _algorithm && ! _algorithm.equals(SUN_TRUST_MANAGER)) {
				_cf.setStringProperty("TrustManagerAlg", IBM_TRUST_MANAGER);
			} else {
				_cf.setStringProperty("TrustManagerAlg", SUN_TRUST_MANAGER);
			}
		}
	}

	public void setTrustStore(String trustStore) throws JMSException {
		_truststore = trustStore;
		if (null != _truststore && null != _cf) {
			_cf.setStringProperty("Truststore", _truststore);
		}
	}

	public void setTrustStorePassword(String trustStorePassword) throws JMSException {
		_truststorePassword = trustStorePassword;
		if (null != _truststorePassword && null != _cf) {
			_cf.setStringProperty("TruststorePwd", XOREncoder.decode(_truststorePassword));
		}
	}

	public void setTrustStoreType(String trustStoreType) throws JMSException {
		_truststoreType = trustStoreType;
		if (null != trustStoreType && null != _cf) {
			_cf.setStringProperty("TruststoreType", _truststoreType);
		}
	}

	public String getAlgorithm() {
		return _algorithm;
	}
	
	public String getTruststore() {
		return _truststore;
	}

	public String getTrustStore() {
		return _truststore;
	}

	/**
	 * Closes every connection held in the pool.
	 */
	public synchronized void close() {
		while (!_connectionPool.isEmpty()) {
			try {
				_connectionPool.removeFirst().purge();
			} catch (JMSException jmsx) { }
		}
	}

	@Override
	protected void finalize() {
		for ( PooledJMSConnection c : _connectionPool) {
			try {
				c.close();
				c.purge();
			} catch (JMSException  jmsx) { }	
		}
	}

	protected String getUsername() {
		return _username;
	}
	
	protected String getPassword() {
		return _password;
	}

	protected PooledJMSConnection getPooledConnectionImpl(String userid, String password) throws JMSException {
		// Attempt to find the Pooled Connection by user id and password.
		PooledJMSConnection pjc = findConnectionInPool( userid,  password);
	
		// If we found a Pooled Connection, ensure that it is usable...
		if (null != pjc) {
			try {
				pjc.start();
				pjc.stop();
			} catch (JMSException  jmsx) {
				// If an Exception was thrown, close and purge the
				// existing Connection and discard it as being
				// un-usable.
				try {
					pjc.close();
				} catch (JMSException doh) { }
				
				pjc.purge();
				
				// Discard the reference so a new Connection is created.
				pjc = null;
			}
		}
		
		if (pjc==null) {
			pjc = new ConnectionImpl(this,createInternalConnection(userid,password),userid,password,null);
		}
		
		return pjc;	
	}
	
	/**
	 * Locate a PooledJMSConnection that matches on user id and password.
	 * If the connection is the Pool, it is removed upon matching.
	 * @param userId User id used to find a connection.
	 * @param password Password used to find a connection.
	 * @return matching PooledJMSConnection, if in the Pool.
	 */
	protected synchronized PooledJMSConnection findConnectionInPool(String userId, String password) {
		PooledJMSConnection pjc = null;
		
		for (PooledJMSConnection c : _connectionPool) {
			String u = c.getUserId();
			String p = c.getPassword();
			
			boolean matchFound = false;
			
			if (userId == null && u == null) {
				matchFound = true;
			} else if ( ((userId != null) && (password == null)) && ((u != null) && (p == null))) {
				matchFound = userId.equals(u);
			} else if ( ((userId != null) && (password != null)) && ((u != null) && (p != null))) {
				matchFound = userId.equals(u) && password.equals(p);
			}
			
			if (matchFound) {
				pjc = c;
				_connectionPool.remove(c);
				break;
			}
		}

		return pjc;
	}

	/**
	 * @param userId User id used to generate a Connection.
	 * @param password Password used to generate a Connection.
	 * @return MQTT Connection.
	 */
	protected synchronized Connection createInternalConnection(String userId, String password) throws JMSException {
		Connection connection = null;
		
		updateConnectionURL(userId);
		
		if (null != userId) {
			if (_cf instanceof QueueConnectionFactory) {
				connection = ((QueueConnectionFactory) _cf).createQueueConnection(userId, XOREncoder.decode(password));				
			} else {
				connection = _cf.createConnection(userId, XOREncoder.decode(password));				
			}
		} else {
			if (_cf instanceof QueueConnectionFactory) {
				connection = ((QueueConnectionFactory) _cf).createQueueConnection();				
			} else {
				connection = _cf.createConnection();				
			}
		}
		
		try {
			connection.setClientID(generateClientID(this));
		} catch (JMSException jmsx) {
			connection.close();
			throw jmsx;
		}
		
		// Restore the URL for the factory's default user.
		updateConnectionURL(_username);
		
		return connection;
	}
	
	private static final AtomicLong _clientIDCount = new AtomicLong();

	public static final String generateClientID(Object object) {
		return "E" + System.currentTimeMillis() + "-" + Thread.currentThread().getId() + "-" + object.hashCode() + "-" + _clientIDCount.incrementAndGet();
	}

	protected String getConnectionURL(String brokername, String host, int port, boolean secure) {
		final String result;
		
		if (host == null) {
			result = "local://" + brokername;
		} else if (secure) {
			result = "tls://" + host + ":" + port;
		} else {
			result = "tcp://" + host + ":" + port;
		}
		
		return result;
	}	
	
	private void setup(String brokerName, String brokerHostName, int portNumber
			, String userid, String password
			, int maxPoolSize)
			throws JMSException {
		
		String algorithm = getAlgorithm();
		String truststore = getTruststore();
		setup(brokerName, brokerHostName, portNumber, userid, password, maxPoolSize, algorithm, truststore);
	}
	
	private void setup(String brokerName, String brokerHostName, int portNumber
			, String username, String password
			, int maxPoolSize, String algorithm, String truststore)
			throws JMSException {
		_brokerName = brokerName;
		_brokerHostName = brokerHostName;
		_portNumber = portNumber;
		_connectionPool = new LinkedList<PooledJMSConnection>();
		_maxPoolSize = maxPoolSize;
		_username = username;
		_password = password;
		
		final JmsFactoryFactory jmsFactory = JmsFactoryFactory.getInstance("com.ibm.msg.client.mqtt");
		if (this instanceof QueueConnectionFactory) {
			_cf = jmsFactory.createQueueConnectionFactory();
		} else {
			_cf = jmsFactory.createConnectionFactory();
		}
		
		updateMqttRetry();
		updateConnectionURL(_username);
		
		setAlgorithm(algorithm);
		setTrustStore(truststore);
	}
	
	private void updateConnectionURL(String username) throws JMSException {
		final String connectionURL = getConnectionURL(_brokerName, _brokerHostName, _portNumber, username != null);
		_cf.setStringProperty("url", connectionURL);
	}
	
	private void updateMqttRetry() throws JMSException {
		if (null != _cf) {
			_cf.setIntProperty("retry", _mqttRetry);
			
			int keepAlive = Math.max(60000, _mqttRetry * 3);			
			_cf.setIntProperty("keepAlive", keepAlive);
		}
	}
}
