/*
 * Drives the pipe manager through its timer between a local store-and-forward broker and a remote
 * broker, rewriting the remote broker's bridgeState in the watched configuration file between
 * timer calls. Messages sent locally to the storeAndForward queue reach the remote queue orders
 * only while the state is NORMAL, wait while it is QUIESCED or the remote broker is down, and are
 * dropped when it is PURGED. Queue depth and pipe state are read from the statistics that
 * BrokerStatsHandler gives on a global-context miss at STATS. After each test the flows, the local
 * broker and the remote broker are stopped and the connection configurations are dropped.
 */
package zero.messaging.broker.bridge;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;


import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import zero.core.context.GlobalContext;
import zero.messaging.TestBroker;
import zero.messaging.broker.LocalBrokerSetup;
import zero.messaging.broker.control.Launcher;
import zero.messaging.broker.tooling.BrokerStatsHandler;
import zero.messaging.connection.config.MessagingConfigManager;

public class PipeManagerHandlerTest {

	private static final String QUEUE = "storeAndForward:remote/queue/orders";
	private static final String STATS = "/app/messaging/brokerStats";

	private int localPort;
	private int remotePort;
	private BrokerService remote;
	private File configFile;

	@Before
	public void startBrokers() throws Exception {
		localPort = LocalBrokerSetup.configure("sandf");
		// The handler answers misses at STATS, which is what lets localDepth and the pipe
		// assertions read live statistics from the global context.
		LocalBrokerSetup.handlers(new Object[] { "gcMiss", BrokerStatsHandler.class, Collections.singletonMap("/event/path", STATS) });
		remote = TestBroker.start("remote");
		remotePort = TestBroker.port(remote);
		configFile = File.createTempFile("messaging", ".config");
		// The file path is set before the launch, so the file the broker is started with is the
		// one that configure later rewrites.
		GlobalContext.zput("/config/messaging/broker/configFile", configFile.getAbsolutePath());
		new Launcher().onStartDaemon();
	}

	@After
	public void stopBrokers() throws Exception {
		PipeManager.stopFlows();
		LocalBrokerSetup.stopAndDelete();
		remote.stop();
		GlobalContext.zdelete("/config/connection/messaging", true);
		MessagingConfigManager.resetConnectionConfigurations();
	}

	/** Writes the messaging configuration file with the remote broker in this bridge state. */
	private void configure(String bridgeState) throws Exception {
		long before = configFile.lastModified();
		String entry = "/config/connection/messaging/remote = {\"hostname\": \"127.0.0.1\", \"port\": " + remotePort + ", \"bridgeState\": \"" + bridgeState + "\"}\n";
		Files.write(configFile.toPath(), entry.getBytes(StandardCharsets.UTF_8));
		// The modified time is pushed two seconds ahead, so a watcher that compares time and size,
		// as FileWatcher does, sees every rewrite as a change. Size alone would not be enough:
		// "NORMAL" and "PURGED" are both six characters, so those two entries have the same
		// length.
		configFile.setLastModified(before + 2000);
	}

	private void sendLocally(String text) throws Exception {
		TestBroker.send(localPort, QUEUE, text, null);
	}

	private String receiveRemotely(long timeout) throws Exception {
		return TestBroker.receiveText(remotePort, "orders", timeout);
	}

	@SuppressWarnings("unchecked")
	private long localDepth() {
		// Reading STATS misses in the global context, so each call gets fresh statistics and takes
		// currentDepth of the local storeAndForward queue from them.
		Map<String, Map<String, Object>> queues = (Map<String, Map<String, Object>>) GlobalContext.<Map<String, Object>> zget(STATS).get("queues");
		return (Long) queues.get(QUEUE).get("currentDepth");
	}

	@SuppressWarnings("unchecked")
	@Test
	public void storeAndForwardMessageReachesRemoteQueueWhileBridgeIsNormal() throws Exception {
		configure("NORMAL");
		sendLocally("first");
		new PipeManagerHandler().onTimer();
		assertEquals("first", receiveRemotely(5000));
		Map<String, Map<String, Object>> pipes = (Map<String, Map<String, Object>>) GlobalContext.<Map<String, Object>> zget(STATS).get("pipes");
		assertTrue((Boolean) pipes.get("Premote").get("isRunning"));
		// A running pipe named Premote has a single outbound flow, Qorders, for the one
		// destination that was sent to.
		assertEquals(Collections.singleton("Qorders"), ((Map<String, Object>) pipes.get("Premote").get("outboundFlows")).keySet());

		configure("QUIESCED");
		new PipeManagerHandler().onTimer();
		sendLocally("second");
		new PipeManagerHandler().onTimer();
		// While the bridge is QUIESCED the message stays on the local queue, with a depth of 1,
		// and no pipe is listed.
		assertNull(receiveRemotely(1000));
		assertEquals(1, localDepth());
		assertEquals(Collections.emptyMap(), GlobalContext.<Map<String, Object>> zget(STATS).get("pipes"));

		configure("NORMAL");
		new PipeManagerHandler().onTimer();
		// Once the state is back to NORMAL, the message held while the bridge was quiesced is
		// forwarded.
		assertEquals("second", receiveRemotely(5000));
	}

	@Test
	public void pipeToAnUnreachableBrokerForwardsOnceItIsUpAndIsPurgedWhenAsked() throws Exception {
		configure("NORMAL");
		remote.stop();
		remote.waitUntilStopped();
		sendLocally("waits");
		new PipeManagerHandler().onTimer();
		// With the remote broker down, the timer leaves the message on the local queue.
		assertEquals(1, localDepth());

		// The remote broker restarts on the same port, so the existing configuration entry reaches
		// it again.
		remote = TestBroker.start("remote", null, remotePort);
		new PipeManagerHandler().onTimer();
		assertEquals("waits", receiveRemotely(5000));

		remote.stop();
		remote.waitUntilStopped();
		sendLocally("purged");
		new PipeManagerHandler().onTimer();
		// Half a second passes before the depth is read, so the check comes after the timer's
		// attempt to reach the stopped broker has had time to act.
		Thread.sleep(500);
		assertEquals(1, localDepth());
		configure("PURGED");
		new PipeManagerHandler().onTimer();
		// PURGED empties the local queue, with no remote broker up, and leaves no pipe behind.
		assertEquals(0, localDepth());
		assertEquals(Collections.emptyMap(), GlobalContext.<Map<String, Object>> zget(STATS).get("pipes"));
	}

	@Test
	public void configurationThatFailsToLoadLeavesNoConnections() throws Exception {
		configure("NORMAL");
		new PipeManagerHandler().onTimer();
		assertNotNull(GlobalContext.zget("/config/connection/messaging/remote"));
		Files.write(configFile.toPath(), "/config/connection/messaging/remote = {broken".getBytes(StandardCharsets.UTF_8));
		// The file is four seconds newer than before, so the broken text is seen as a change.
		// After it fails to load, the whole /config/connection/messaging subtree is gone, not just
		// the remote entry.
		configFile.setLastModified(configFile.lastModified() + 4000);
		new PipeManagerHandler().onTimer();
		assertNull(GlobalContext.zget("/config/connection/messaging"));
	}
}
