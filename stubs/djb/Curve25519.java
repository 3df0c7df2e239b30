/*
 * Stand-in for the djb Curve25519 library that GatewayDeviceConnection calls, which no registry
 * serves. X25519 key generation and key agreement (RFC 7748, little-endian 32-byte keys), handed
 * on to BouncyCastle.
 */
package djb;

import org.bouncycastle.math.ec.rfc7748.X25519;

public class Curve25519 {

	public static final int KEY_SIZE = 32;

	/**
	 * Makes public key P from private key k. k is clamped in place; s, when given, receives the
	 * clamped private key for signing.
	 */
	public static void keygen(byte[] P, byte[] s, byte[] k) {
		k[0] &= 248;
		k[31] &= 127;
		k[31] |= 64;
		X25519.scalarMultBase(k, 0, P, 0);
		if (s != null) {
			System.arraycopy(k, 0, s, 0, KEY_SIZE);
		}
	}

	/**
	 * Shared secret Z of private key k and the other party's public key P.
	 */
	public static void curve(byte[] Z, byte[] k, byte[] P) {
		X25519.scalarMult(k, 0, P, 0, Z, 0);
	}
}
