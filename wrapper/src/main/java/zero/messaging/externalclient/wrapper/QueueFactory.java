package zero.messaging.externalclient.wrapper;

import com.ibm.msg.client.jms.JmsFactoryFactory;

import javax.jms.JMSException;
import javax.jms.Queue;

import zero.messaging.externalclient.wrapper.util.StoreAndForwardName;

public class QueueFactory {
	
	@Deprecated // use createQueue instead
	public static Queue createInstance(String queueName) throws JMSException {
		if (queueName.startsWith(StoreAndForwardName.STORE_AND_FORWARD)) {
			// check to make sure it is a valid app designated SAFQ name 
			StoreAndForwardName.parse(queueName);
		}
        return getJmsQueue(queueName);
	}
	
	public static Queue createQueue(String queueName) throws JMSException {
		if (queueName.startsWith(StoreAndForwardName.STORE_AND_FORWARD)) {
			// check to make sure it is a valid app designated SAFQ name 
			StoreAndForwardName.parse(queueName);
		} else if (queueName.length() > StoreAndForwardName.MAX_QUEUE_NAME_LENGTH) { // normal queue names are limited to 79 characters
			throw new IllegalArgumentException("queueName invalid: " + queueName);
		}
        return getJmsQueue(queueName);
	}

	
	/**
	 * Creates and returns a JMS Queue object representing store aand forward queue
	 * on the current host. The caller could then send a JMS Messages to this queue
	 * with special header parameters to message to a remote queue. Please see
	 * StoreAnsForwardName to learn more about the header parameters.
	 */
    public static Queue createStoreAndForwardQueue(String brokerName, String remoteQueueName) throws JMSException {
    	String safqName =  StoreAndForwardName.buildStoreAndForwardQueueName(brokerName, remoteQueueName, StoreAndForwardName.Type.QUEUE);
    	return getJmsQueue(safqName);
    }
    
    
    private static Queue getJmsQueue(String name) throws JMSException {
    	return JmsFactoryFactory.getInstance("com.ibm.msg.client.mqtt").createQueue(name);
    }
}
