/*
 * Encrypts and decrypts text with DES under a key taken from a password string, and carries the
 * cipher bytes as standard Base64 text. encryptText turns UTF-8 text into cipher bytes and then
 * into Base64, and decryptText runs that path in reverse, so both sides must use the same
 * password. The Base64 coder works from two static tables, CA (index to character) and IA
 * (character to index), which the static initializer fills when the class loads. signPayload uses
 * a codec to decrypt a JSON object, stamp it with the current time and encrypt it again.
 */
package game.socket;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesBase64Codec implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Password bytes in the platform default charset. DESKeySpec uses only the first 8 and throws
	 * InvalidKeyException when fewer than 8 are present, and that error surfaces on each encrypt
	 * or decrypt call rather than in the constructor.
	 */
	private byte[] key;

	public DesBase64Codec(String passwd) {
		key = passwd.getBytes();
	}

	/**
	 * The key object and Cipher are built afresh on each call, so a codec instance keeps no cipher
	 * state between calls.
	 */
	private byte[] encrypt(byte[] data) throws Exception {
		SecureRandom random = new SecureRandom();

		DESKeySpec desKey = new DESKeySpec(key);

		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey securekey = keyFactory.generateSecret(desKey);

		Cipher cipher = Cipher.getInstance("DES");

		cipher.init(Cipher.ENCRYPT_MODE, securekey, random);

		return cipher.doFinal(data);
	}

	private byte[] decrypt(byte[] data) throws Exception {
		SecureRandom random = new SecureRandom();

		DESKeySpec desKey = new DESKeySpec(key);

		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey securekey = keyFactory.generateSecret(desKey);

		Cipher cipher = Cipher.getInstance("DES");

		cipher.init(Cipher.DECRYPT_MODE, securekey, random);

		return cipher.doFinal(data);
	}

	public String encryptText(String data) throws Exception {
		byte[] bytes = encrypt(data.getBytes(StandardCharsets.UTF_8));

		return encodeBase64(bytes);
	}

	public String decryptText(String data) throws Exception {
		byte[] bytes = decodeBase64(data);

		bytes = decrypt(bytes);

		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static final char CA[] = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ"
			+ "abcdefghijklmnopqrstuvwxyz" + "0123456789" + "+/")
			.toCharArray();

	/**
	 * Reverse lookup indexed by character code: each alphabet character maps to its 6-bit value,
	 * '=' maps to 0 so padding adds no bits, and every other code holds -1.
	 */
	private static final int IA[] = new int[256];

	private static String encodeBase64(byte[] data) {
		if (data == null)
			return null;

		return encodeBase64Core(data, false);
	}

	private static byte[] decodeBase64(String data) throws IOException {
		if (data == null)
			return null;

		return decodeBase64Core(data);
	}

	static {
		Arrays.fill(IA, -1);

		for (int i = 0, iS = CA.length; i < iS; i++)
			IA[CA[i]] = i;

		IA['='] = 0;
	}

	private static final String md5Hex(String str) {
		char md5String[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		try {
			byte[] strTemp = str.getBytes();
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(strTemp);

			byte[] md = mdTemp.digest();
			int j = md.length;
			char buf[] = new char[j * 2];
			int k = 0;

			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				buf[k++] = md5String[byte0 >>> 4 & 0xf];
				buf[k++] = md5String[byte0 & 0xf];
			}

			return new String(buf);
		} catch (Exception e) {
			e.printStackTrace();

			return null;
		}
	}

	private static String encodeBase64Core(byte[] data, boolean safe) {
		int dataS = (data != null) ? data.length : 0;

		if (dataS == 0)
			return new String();

		// Four characters per started group of three bytes: 5 input bytes give ((5-1)/3+1)<<2 = 8.
		// With safe set, "\r\n" is added after each full 76 characters except the last, so 100
		// bytes give olen 136 and tlen 136 + (135/76<<1) = 138.
		int olen = ((dataS - 1) / 3 + 1) << 2;
		int tlen = olen + (safe ? ((olen - 1) / 76 << 1) : 0);

		byte out[] = new byte[tlen];

		int d = 0;
		int r = 0;
		int c = 0;

		for (int s = 0, eS = dataS - (dataS % 3); s < eS;) {
			d = (data[s++] & 0xff) << 16 | (data[s++] & 0xff) << 8
					| (data[s++] & 0xff);

			out[r++] = (byte) CA[(d >>> 18) & 0x3f];
			out[r++] = (byte) CA[(d >>> 12) & 0x3f];
			out[r++] = (byte) CA[(d >>> 6) & 0x3f];
			out[r++] = (byte) CA[d & 0x3f];

			// line break after every 76 output characters
			if (safe && ((++c) == 19) && (r < tlen - 2)) {
				out[r++] = '\r';
				out[r++] = '\n';

				c = 0;
			}
		}

		// One leftover byte yields two characters plus "==", and two leftover bytes yield three
		// characters plus "=", which fills the last four-character slot.
		switch (dataS % 3) {
		case 1:
			d = (data[dataS - 1] & 0xff) << 16;

			out[r++] = (byte) CA[(d >>> 18) & 0x3f];
			out[r++] = (byte) CA[(d >>> 12) & 0x3f];
			out[r++] = out[r++] = '=';

			break;
		case 2:
			d = ((data[dataS - 2] & 0xff) << 16)
					| ((data[dataS - 1] & 0xff) << 8);

			out[r++] = (byte) CA[(d >>> 18) & 0x3f];
			out[r++] = (byte) CA[(d >>> 12) & 0x3f];
			out[r++] = (byte) CA[(d >>> 6) & 0x3f];
			out[r++] = '=';

			break;
		}

		return new String(out);
	}

	private static byte[] decodeBase64Core(String data) {
		int dataS = data.length();

		int offset = dataS - 1;

		int padding = data.charAt(offset) == '=' ? data.charAt(offset - 1) == '=' ? 2
				: 1
				: 0;

		// number of "\r\n" separators when the input is split into 76 character lines
		int sepCnt = dataS > 76 ? (data.charAt(76) == '\r' ? dataS / 78 : 0) << 1
				: 0;

		// Each character carries 6 bits, so a 4-character input with one '=' gives (4*6>>3)-1 = 2
		// bytes. Line breaks are detected only by a '\r' at index 76: 154 characters (76, "\r\n",
		// 76) give sepCnt 154/78<<1 = 2 and tlen 114 minus padding.
		int tlen = ((dataS - sepCnt) * 6 >> 3) - padding;

		byte out[] = new byte[tlen];

		int cS = ((tlen / 3) * 3);

		int s = 0;
		int d = 0;
		int c = 0;

		while (d < cS) {
			int i = (IA[data.charAt(s++)] << 18) | (IA[data.charAt(s++)] << 12)
					| (IA[data.charAt(s++)] << 6) | IA[data.charAt(s++)];

			out[d++] = (byte) (i >> 16);
			out[d++] = (byte) (i >> 8);
			out[d++] = (byte) i;

			// After 19 groups, that is 76 characters, the two separator characters are stepped
			// over, matching the encoder's line layout.
			if (sepCnt > 0 && (++c) == 19) {
				s += 2;

				c = 0;
			}
		}

		// remaining one or two bytes before the padding
		if (d < tlen) {
			int i = 0;
			for (int j = 0; s <= offset - padding; j++)
				i |= IA[data.charAt(s++)] << (18 - j * 6);

			for (int r = 16; d < tlen; r -= 8)
				out[d++] = (byte) (i >> r);
		}

		return out;
	}

	/**
	 * Decrypts the text with a fixed key, parses it as a JSON object, sets "timestamp" to the
	 * current time in whole seconds, replacing any earlier value, and returns the re-encrypted
	 * JSON. Any failure along the way is printed to standard output and yields null.
	 */
	public static String signPayload(String text) {
		try {
			DesBase64Codec codec = new DesBase64Codec("DES_KEY_PLACEHOLDER");

			text = codec.decryptText(text);

			Gson gson = new Gson();

			JsonObject jo = gson.fromJson(text, JsonObject.class);

			jo.addProperty("timestamp", Long.valueOf(
					System.currentTimeMillis() / 1000L));

			text = codec.encryptText(jo.toString());

			return text;
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		return null;
	}

	public static void demo(String args[]) {
		try {
			DesBase64Codec codec = new DesBase64Codec("DES_KEY_PLACEHOLDER");

			String text = codec.decryptText("g5BPK1OBmJZwfvuewIHeKw==");

			System.out.println(text);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

}
