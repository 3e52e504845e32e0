package zero.messaging.externalclient.wrapper.util;

/**
 * Base64 encoding of byte arrays, as XOREncoder stores its values.
 */
public class Base64 {

	public static String encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String encoded) {
		return java.util.Base64.getDecoder().decode(encoded);
	}
}
