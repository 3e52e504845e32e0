package zero.messaging.externalclient.wrapper;

import javax.jms.JMSException;
import javax.jms.Queue;

@Deprecated
public class MicroBrokerQueueFactory extends QueueFactory {
	
	/*
	 * I think we probably should NOT use this; should probably now use the methods
	 * defined in this class's parent: see QueueFactory createStoreAndForwardQueue() 
	 */
	@Deprecated
	public static Queue createInstance(String queueName) throws JMSException {
        return QueueFactory.createInstance(queueName);
	}
}
