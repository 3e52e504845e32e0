package zero.messaging.externalclient.wrapper.example;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TextMessage;

import zero.messaging.externalclient.wrapper.QueueFactory;
import zero.messaging.externalclient.wrapper.WrappedQueueConnectionFactory;

/**
 * Example use of the wrapper: sends a text message to a queue of a running broker and reads the
 * queue's first message back. Arguments: host port [queue [text]]. Given a text of its own, it
 * only sends it, and leaves it on the queue for others (a receiver, or the bridge of a
 * storeAndForward:&lt;broker&gt;/queue/&lt;name&gt; queue).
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
			if (args.length < 4) {
				TextMessage received = (TextMessage) session.createConsumer(queue).receive(10000);
				System.out.println(received == null ? "Nothing received" : "Received from " + queueName + ": " + received.getText());
			}
		} finally {
			connection.close();
			factory.close();
		}
	}
}
