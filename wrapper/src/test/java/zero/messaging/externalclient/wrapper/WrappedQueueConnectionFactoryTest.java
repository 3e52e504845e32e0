/*
 * Runs the wrapped queue connection factory against an in-memory broker started once for the class
 * on a loopback port. The tests cover a send and receive round trip, pool reuse and closing as the
 * maximum pool size shrinks, distinct client IDs, and sessions joining a JTA global transaction.
 * Each test builds its own factory and closes it at the end.
 */
package zero.messaging.externalclient.wrapper;

import static org.junit.Assert.*;

import javax.jms.Connection;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TransactionInProgressException;
import javax.transaction.TransactionManager;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.tx.jta.TransactionManagerFactory;

import zero.messaging.TestBroker;
import zero.messaging.externalclient.wrapper.impl.ConnectionImpl;

public class WrappedQueueConnectionFactoryTest {

	private static BrokerService broker;
	private static int port;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = TestBroker.start("wrapper");
		port = TestBroker.port(broker);
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	@Test
	public void sentMessageIsReceivedBack() throws Exception {
		WrappedQueueConnectionFactory factory = new WrappedQueueConnectionFactory("wrapper", "127.0.0.1", port);
		QueueConnection connection = factory.createQueueConnection();
		// Start is needed before the consumer below can receive, because JMS delivers nothing on a
		// stopped connection.
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createProducer(QueueFactory.createQueue("roundtrip")).send(session.createTextMessage("hello"));
		TextMessage received = (TextMessage) session.createConsumer(QueueFactory.createQueue("roundtrip")).receive(5000);
		assertEquals("hello", received.getText());
		connection.close();
		factory.close();
	}

	@Test
	public void closedConnectionsArePooledUpToTheMaximum() throws Exception {
		WrappedQueueConnectionFactory factory = new WrappedQueueConnectionFactory("wrapper", "127.0.0.1", port);
		Connection first = factory.createConnection();
		first.close();
		// A closed connection goes back to the pool, so the next create returns that same wrapper
		// object.
		assertSame(first, factory.createConnection());

		factory.setMaxPoolSize(1);
		Connection second = factory.createConnection();
		// With room for one, closing two connections leaves only second pooled, and the test
		// expects first's real ActiveMQ connection to be closed.
		first.close();
		second.close();
		assertTrue(((ActiveMQConnection) ((ConnectionImpl) first).getRealConnection()).isClosed());
		assertSame(second, factory.createConnection());

		// A maximum of zero turns pooling off: closing shuts the real connection and the next
		// create builds a new wrapper.
		factory.setMaxPoolSize(0);
		second.close();
		assertTrue(((ActiveMQConnection) ((ConnectionImpl) second).getRealConnection()).isClosed());
		assertNotSame(second, factory.createConnection());
		factory.close();
	}

	@Test
	public void connectionsMadeInOneMillisecondGetTheirOwnClientIds() throws Exception {
		WrappedQueueConnectionFactory factory = new WrappedQueueConnectionFactory("wrapper", "127.0.0.1", port);
		// Two IDs generated back to back, within the same millisecond as the test name says, must
		// still differ.
		assertNotEquals(WrappedQueueConnectionFactory.generateClientID(factory), WrappedQueueConnectionFactory.generateClientID(factory));
		factory.close();
	}

	@Test
	public void sessionInGlobalTransactionSendsOnlyOnCommit() throws Exception {
		TransactionManager tm = TransactionManagerFactory.getTransactionManager();
		WrappedQueueConnectionFactory factory = new WrappedQueueConnectionFactory("wrapper", "127.0.0.1", port);
		Connection connection = factory.createConnection();

		tm.begin();
		// The session is created while the global transaction is active, and the test expects it
		// to join that transaction even though transacted is false.
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createProducer(QueueFactory.createQueue("jta")).send(session.createTextMessage("rolled back"));
		try {
			// A local commit is refused while the session belongs to a global transaction.
			session.commit();
			fail("commit inside a global transaction");
		} catch (TransactionInProgressException expected) {
		}
		tm.rollback();
		session.close();

		tm.begin();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createProducer(QueueFactory.createQueue("jta")).send(session.createTextMessage("committed"));
		// Until the global transaction commits, a separate connection sees nothing on the queue.
		assertNull(TestBroker.receiveText(port, "jta", 500));
		tm.commit();
		session.close();
		assertEquals("committed", TestBroker.receiveText(port, "jta", 5000));
		// Only the committed message arrives, because the one sent before the rollback was
		// discarded.
		assertNull(TestBroker.receiveText(port, "jta", 200));
		connection.close();
		factory.close();
	}
}
