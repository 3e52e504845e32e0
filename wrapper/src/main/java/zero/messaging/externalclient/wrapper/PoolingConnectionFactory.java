package zero.messaging.externalclient.wrapper;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

public interface PoolingConnectionFactory extends ConnectionFactory {   
	
	/** used internally to signal a PooledJMSConnection close/repool request
	 * having a repoolConnection set to true insofar as its request is concerned
	 * @param pjc connection that is now available again
	 */
	public void returnConnection(PooledJMSConnection pjc) throws JMSException;
	
	
	public void setMaxPoolSize(int maxPoolSize);
	
	public int getMaxPoolSize();
	
	public void setDeliveryTimeout(int timeoutSec) throws JMSException;
	
	public int getDeliveryTimeout();
	
	public String getJNDIName();
	
	public void setAlgorithm(String algorithm) throws JMSException;
	
	public void setTrustStore(String trustStore) throws JMSException;
	
	public void setTrustStorePassword(String trustStorePassword) throws JMSException;
	
	public void setTrustStoreType(String trustStoreType) throws JMSException;
	
	public String getAlgorithm();
	
	public String getTruststore();
	
	public String getTrustStore();

	public void close();
}
