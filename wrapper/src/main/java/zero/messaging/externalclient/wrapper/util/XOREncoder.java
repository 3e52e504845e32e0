package zero.messaging.externalclient.wrapper.util;

import java.io.UnsupportedEncodingException;

/**
 * This class is used to encode or decode String values using an XOR operation.
 * Strings that are encoded using this class will have an "&lt;xor&gt;" prefix before
 * the XOR'ed value.  Note that since the XOR operation is basically a
 * reversible operation, the decode() method will also do an XOR on the
 * specified string.  This effectively makes the encode() and decode() methods
 * an exact mirror of each other.
 */
public class XOREncoder {
	
    private static final byte XOR_MASK = 0x0050 + 0x000F;
	private static final String XOR_PREFIX = "<xor>";

	
	/**
	 * Assumes that the string to decode was previously encoded using XOR encoding, and
	 * performs a XOR operation on each byte of the specified string to decode.
	 */
	public static String decode(String encodedString) {
		try {
			if (encodedString != null && encodedString.startsWith(XOREncoder.XOR_PREFIX)) {
				encodedString = encodedString.substring(XOREncoder.XOR_PREFIX.length());
				byte[] base64Decoded = Base64.decode(encodedString);
				byte[] result = xor(base64Decoded);
				return new String(result, "UTF-8");
			}
			return encodedString;

		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("failed to decode [" + encodedString + "]", e);
		}
	}
	
	/**
	 * Performs an XOR encoding on a string.
	 * 
	 */
	public static String encode(String stringToEncode) {
		try {
			if (stringToEncode == null || 
				stringToEncode.startsWith(XOREncoder.XOR_PREFIX)) {
				return stringToEncode;
			}
			byte[] result = xor(stringToEncode.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			builder.append(XOREncoder.XOR_PREFIX);
			// Base64 encode the result
			String encodedString = Base64.encode(result);
			builder.append(encodedString);
			return builder.toString();

		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("failed to encode [" + stringToEncode + "]", e);
		}
	}

	
	/**
	 * Performs the actual XOR operation on the array of bytes that are passed in.
	 */
	private static byte[] xor(byte[] bytes) {
		byte[] xor_bytes = null;
		if (bytes != null) {
			xor_bytes = new byte[bytes.length];
			for (int i=0; i<bytes.length; i++) {
				xor_bytes[i] = (byte) (XOREncoder.XOR_MASK ^ bytes[i]);
			}
		}
		return xor_bytes;
	}
	
}
