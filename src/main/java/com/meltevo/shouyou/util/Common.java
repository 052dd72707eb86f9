package com.meltevo.shouyou.util;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/** Helpers for signing requests: MD5 digests and the text form of a parameter map. */
public class Common {

	/** Lower-case hex MD5 of the UTF-8 bytes of str. */
	public static String MD5(String str) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** A copy of map ordered by key. */
	public static Map<String, String> sortMapByKey(Map<String, String> map) {
		return new TreeMap<String, String>(map);
	}

	/** The entries in the map's order as key=value joined by &amp;; a null value is written empty. */
	public static String MapToString(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=');
			if (entry.getValue() != null) {
				sb.append(entry.getValue());
			}
		}
		return sb.toString();
	}
}
