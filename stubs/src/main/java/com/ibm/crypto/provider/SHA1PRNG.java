// Stand-in for the vendor JVM's classes (crypto provider): SHA1 pseudo random generator, over the JVM's own SHA1PRNG.
package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public class SHA1PRNG extends SecureRandomSpi {
	private static final long serialVersionUID = 1L;
	private final SecureRandom random;

	public SHA1PRNG() {
		SecureRandom r;
		try {
			r = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			r = new SecureRandom();
		}
		random = r;
	}

	protected void engineSetSeed(byte[] seed) {
		random.setSeed(seed);
	}

	protected void engineNextBytes(byte[] bytes) {
		random.nextBytes(bytes);
	}

	public byte[] engineGenerateSeed(int numBytes) {
		return random.generateSeed(numBytes);
	}
}
