/*
 * Keeps two lazily created maps in one shared instance, one of certificate SHA-256 fingerprints
 * and one of domain names, each keyed by its lowercased value. verifyServerSign hashes a DER
 * certificate and checks the hex digest against the fingerprint map.
 */
package com.zenravio.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Trusted servers (SHA-256 of a certificate, hex) and trusted domains. A null list trusts all.
 */
public class GlobalTrustedServer {
	private static GlobalTrustedServer instance = new GlobalTrustedServer();

	public Map<String, String> map = null;
	public Map<String, String> doMainMap = null;

	public static GlobalTrustedServer getInstance() {
		return instance;
	}

	public void addNew(String certSha256) {
		if (map == null) {
			map = new HashMap<String, String>();
		}
		// Keys are lowercased because verifyServerSign builds its hex with lowercase digits.
		map.put(certSha256.toLowerCase(), certSha256);
	}

	public void addNewDoMain(String domain) {
		if (doMainMap == null) {
			doMainMap = new HashMap<String, String>();
		}
		doMainMap.put(domain.toLowerCase(), domain);
	}

	public boolean verifyServerSign(byte[] certDer) throws NoSuchAlgorithmException {
		if (map == null) {
			return true;
		}
		byte[] d = MessageDigest.getInstance("SHA-256").digest(certDer);
		StringBuilder sb = new StringBuilder();
		// Each digest byte becomes two lowercase hex digits, 64 characters in all.
		for (byte b : d) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return map.containsKey(sb.toString());
	}
}
