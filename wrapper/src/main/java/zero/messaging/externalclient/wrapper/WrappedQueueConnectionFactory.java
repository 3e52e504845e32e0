/*
 * Adapts a PoolingQueueConnectionFactory to the JMS ConnectionFactory and QueueConnectionFactory
 * contracts and to the pooling interface. Every method forwards to the single factory held in
 * _pqcf, which holds the pool, timeout and trust-store settings. This class adds only the
 * QueueConnection wrapping and a lock around returnConnection, through which closed connections
 * travel back into that pool.
 */
package zero.messaging.externalclient.wrapper;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

import zero.messaging.externalclient.wrapper.impl.ConnectionImpl;
import zero.messaging.externalclient.wrapper.impl.PoolingConnectionFactoryImpl;
import zero.messaging.externalclient.wrapper.impl.PoolingQueueConnectionFactory;
import zero.messaging.externalclient.wrapper.impl.QueueConnectionImpl;

public class WrappedQueueConnectionFactory implements PoolingConnectionFactory, QueueConnectionFactory {
	
	/**
	 * Assigned once in either constructor and never replaced.
	 */
	protected PoolingQueueConnectionFactory _pqcf;
	
	public WrappedQueueConnectionFactory(String brokerName, String brokerHostName, int portNumber) throws JMSException {
		_pqcf = new PoolingQueueConnectionFactory(brokerName, brokerHostName, portNumber);
	}
	
	public WrappedQueueConnectionFactory(String brokerName, String brokerHostName, int portNumber, String userid, String password) throws JMSException {
		_pqcf = new PoolingQueueConnectionFactory(brokerName, brokerHostName, portNumber, userid, password);
	}
	
	public QueueConnection createQueueConnection() throws JMSException {
		// The cast assumes the pooled factory hands out ConnectionImpl instances; any other
		// Connection type makes it throw ClassCastException. The result is wrapped so callers
		// receive a QueueConnection.
		return new QueueConnectionImpl((ConnectionImpl) _pqcf.createConnection());
	}
	
	public QueueConnection createQueueConnection(String username, String password) throws JMSException {
		return new QueueConnectionImpl((ConnectionImpl) _pqcf.createConnection(username, password));
	}
	
	public String getJNDIName()
	{
		return _pqcf.getJNDIName();
	}
	
	/**
	 * Generates a client id for the given subscriber or publisher.
	 * 
	 * @return client id
	 */
	public static final String generateClientID(Object subOrPub)
	{
		// Static, so no factory instance is needed; the id comes entirely from
		// PoolingConnectionFactoryImpl.
		return PoolingConnectionFactoryImpl.generateClientID(subOrPub);
	}



	/**
	 * Unlike createQueueConnection, the pooled connection is returned as is, with no
	 * QueueConnection wrapper.
	 */
	public Connection createConnection() throws JMSException {
		return _pqcf.createConnection();
	}



	public Connection createConnection(String username, String password) throws JMSException {
		return _pqcf.createConnection(username, password);
	}




	/**
	 * Synchronized on this wrapper, so concurrent returns through the same wrapper reach the
	 * pooled factory one at a time.
	 */
	public synchronized void returnConnection(PooledJMSConnection pjc) throws JMSException
	{
		_pqcf.returnConnection(pjc);
	}
	
	
	public void setMaxPoolSize(int size)
	{
		_pqcf.setMaxPoolSize(size);
	}


	
	public int getMaxPoolSize()
	{
		return _pqcf.getMaxPoolSize();
	}




	public void setDeliveryTimeout(int t) throws JMSException
	{
		_pqcf.setDeliveryTimeout(t);
	}


	
	public int getDeliveryTimeout()
	{
		return _pqcf.getDeliveryTimeout();
	}

	
	public void setAlgorithm(String alg) throws JMSException
	{
		_pqcf.setAlgorithm(alg);
	}

	
	public String getAlgorithm()
	{
		return _pqcf.getAlgorithm();
	}
	

	public void setTrustStore(String ts) throws JMSException
	{
		_pqcf.setTrustStore(ts);
	}

	
	/**
	 * Returns the same value as getTrustStore.
	 */
	@Deprecated
	public String getTruststore()
	{
		return _pqcf.getTrustStore();
	}

	
	public String getTrustStore()
	{
		return _pqcf.getTrustStore();
	}

	
	public void setTrustStorePassword(String p) throws JMSException
	{
		_pqcf.setTrustStorePassword(p);
	}

	public void setTrustStoreType(String t) throws JMSException
	{
		_pqcf.setTrustStoreType(t);
	}

	
	public void close()
	{
		_pqcf.close();
	}
}
