package zero.messaging.externalclient.wrapper.example;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TextMessage;

import zero.messaging.externalclient.wrapper.QueueFactory;
import zero.messaging.externalclient.wrapper.WrappedQueueConnectionFactory;
import zero.messaging.externalclient.wrapper.util.StoreAndForwardName;

/**
 * Example use of the wrapper: sends a text message to a queue of a running broker and reads it
 * back. Arguments: host port [queue] [text]. A message to a store-and-forward queue
 * (storeAndForward:&lt;broker&gt;/queue/&lt;name&gt;) is for that remote broker, so it is not read
 * back here.
 */
public class SendAndReceive {

	public static void main(String[] args) throws Exception {
		String queueName = args.length > 2 ? args[2] : "example";
		String text = args.length > 3 ? args[3] : "Hello from the wrapper";
		WrappedQueueConnectionFactory factory = new WrappedQueueConnectionFactory("example", args[0], Integer.parseInt(args[1]));
		QueueConnection connection = factory.createQueueConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue queue = QueueFactory.createQueue(queueName);
			session.createProducer(queue).send(session.createTextMessage(text));
			System.out.println("Sent to " + queueName + ": " + text);
			if (queueName.startsWith(StoreAndForwardName.STORE_AND_FORWARD)) {
				return;
			}
			TextMessage received = (TextMessage) session.createConsumer(queue).receive(10000);
			System.out.println(received == null ? "Nothing received" : "Received from " + queueName + ": " + received.getText());
		} finally {
			connection.close();
			factory.close();
		}
	}
}
