/*
 * Encodes with the JDK's padded encoder; decodes with its MIME decoder, which skips characters
 * outside the alphabet; malformed input becomes Base64DecoderException with the JDK message.
 */
package gp.sea.utils;

/**
 * Standard Base64 (with padding, no line breaks).
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
