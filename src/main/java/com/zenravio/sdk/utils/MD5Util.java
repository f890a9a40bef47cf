/*
 * Builds MD5 digests as lower-case hex, either from a string's UTF-8 bytes or from a file read in
 * 8 KB blocks.
 */
package com.zenravio.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	/** Lower-case hex MD5 of the text's UTF-8 bytes. */
	public static String MD5(String text) {
		MessageDigest md = md5();
		return hex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String getMd5ByFile(File file) throws FileNotFoundException {
		MessageDigest md = md5();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			in.close();
		} catch (IOException e) {
			// A read error gives null; the finally block still closes the stream, and closing a
			// FileInputStream that is already closed does nothing.
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
		return hex(md.digest());
	}

	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this line is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] d) {
		StringBuilder sb = new StringBuilder();
		for (byte b : d) {
			// Masking with 0xff makes a negative byte print as two digits, so -1 becomes "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
