package es.cyrirex.it.pervasive.aptel2014.storage;

import org.apache.commons.codec.digest.DigestUtils;

public class HashLib {

	/**
	 * Hash of the bytes given, the same MD5 hex that the chunk lists show
	 */
	public static String getHash(byte[] data) {
		// Always 32 lowercase hex characters, and an empty array still gets a hash.
		return DigestUtils.md5Hex(data);
	}
}
