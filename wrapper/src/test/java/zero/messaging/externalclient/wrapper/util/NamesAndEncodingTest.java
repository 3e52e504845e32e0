/*
 * Checks how store-and-forward queue names are built, parsed and rejected, the length limit on
 * plain queue names, and round trips through the XOR value encoder.
 */
package zero.messaging.externalclient.wrapper.util;

import static org.junit.Assert.*;

import org.junit.Test;

import zero.messaging.externalclient.wrapper.QueueFactory;

public class NamesAndEncodingTest {

	@Test
	public void storeAndForwardNamesAreBuiltAndParsed() throws Exception {
		String name = StoreAndForwardName.buildStoreAndForwardQueueName("remote", "orders", StoreAndForwardName.Type.QUEUE);
		// Names take the form storeAndForward:broker/type/resource, with the type written in lower
		// case.
		assertEquals("storeAndForward:remote/queue/orders", name);
		StoreAndForwardName parsed = StoreAndForwardName.parse("storeAndForward:remote/topic/a/b");
		assertEquals("remote", parsed.getBrokerName());
		// Everything after the type is the resource, so the slashes inside it are kept.
		assertEquals("a/b", parsed.getResourceName());
		assertEquals(StoreAndForwardName.Type.TOPIC, parsed.getResourceType());
		// A syncQueue name has no resource part and comes through parsing and printing unchanged.
		assertEquals("storeAndForward:remote/syncQueue", StoreAndForwardName.parse("storeAndForward:remote/syncQueue").toString());
		assertEquals("storeAndForward:remote/queue/orders", QueueFactory.createStoreAndForwardQueue("remote", "orders").toString().replace("queue://", ""));
	}

	@Test
	public void badNamesAreRejected() throws Exception {
		// Eighty null chars replaced by 'q' give a string of 80 q characters.
		String tooLong = new String(new char[80]).replace('\0', 'q');
		// These are rejected in turn: no prefix, an empty broker, an empty resource, an unknown
		// type, no type at all, a 21-character broker name, and an 80-character resource.
		String[] bad = { "remote/queue/orders", "storeAndForward:/queue/x", "storeAndForward:remote/queue/",
				"storeAndForward:remote/box/x", "storeAndForward:remote", "storeAndForward:abcdefghijklmnopqrstu/queue/x",
				"storeAndForward:remote/queue/" + tooLong };
		for (String name : bad) {
			try {
				StoreAndForwardName.parse(name);
				fail(name);
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			QueueFactory.createQueue("storeAndForward:remote/box/x");
			fail("bad store-and-forward queue");
		} catch (IllegalArgumentException expected) {
		}
		// A 79-character plain name is accepted, while 80 is one too many.
		assertEquals(tooLong.substring(1), QueueFactory.createQueue(tooLong.substring(1)).getQueueName());
		try {
			QueueFactory.createQueue(tooLong);
			fail("queue name over 79 characters");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void xorEncoderRoundTrips() {
		String encoded = XOREncoder.encode("s3cret!");
		assertTrue(encoded.startsWith("<xor>"));
		assertNotEquals("<xor>s3cret!", encoded);
		assertEquals("s3cret!", XOREncoder.decode(encoded));
		// Encoding a value that already has the prefix returns it unchanged, so a second encode
		// does not wrap it again.
		assertEquals(encoded, XOREncoder.encode(encoded));
		// Values without the <xor> prefix decode to themselves.
		assertEquals("plain", XOREncoder.decode("plain"));
		assertNull(XOREncoder.decode(null));
	}
}
