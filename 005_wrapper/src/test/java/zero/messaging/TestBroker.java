package zero.messaging;

import java.net.URI;

import org.apache.activemq.broker.BrokerService;

/** An ActiveMQ broker for tests, on a free loopback port. */
public class TestBroker {

	public static BrokerService start(String name) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName(name);
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setAdvisorySupport(false);
		broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		broker.waitUntilStarted();
		return broker;
	}

	public static int port(BrokerService broker) throws Exception {
		return new URI(broker.getTransportConnectors().get(0).getPublishableConnectString()).getPort();
	}
}
