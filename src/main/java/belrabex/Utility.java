package belrabex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Byte helpers for the device protocol. Multi-byte values are big-endian.
 */
public class Utility {

	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static int byteArrayToInt(byte[] data) {
		return byteArrayToInt(data, 0, data.length);
	}

	/**
	 * Four bytes give the signed int; fewer give an unsigned value, e.g. 09 29 gives 2345.
	 */
	public static int byteArrayToInt(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	public static String byteArrayToHexString(byte[] data, int offset, int length, String separator) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++) {
			if (i > 0) {
				text.append(separator);
			}
			text.append(String.format("%02X", data[offset + i] & 0xFF));
		}
		return text.toString();
	}

	public static String byteArrayToString(byte[] data, String separator) {
		return data == null ? null : byteArrayToString(data, 0, data.length, separator);
	}

	/**
	 * Decimal octets, e.g. C0 A8 01 02 gives "192.168.1.2".
	 */
	public static String byteArrayToString(byte[] data, int offset, int length, String separator) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++) {
			if (i > 0) {
				text.append(separator);
			}
			text.append(data[offset + i] & 0xFF);
		}
		return text.toString();
	}

	public static String byteArrayASCIIToString(byte[] data) {
		return byteArrayASCIIToString(data, 0, data.length);
	}

	public static String byteArrayASCIIToString(byte[] data, int offset) {
		return byteArrayASCIIToString(data, offset, data.length - offset);
	}

	/**
	 * ASCII text up to the first NUL byte or the end of the range.
	 */
	public static String byteArrayASCIIToString(byte[] data, int offset, int length) {
		int end = offset;
		while (end < offset + length && data[end] != 0) {
			end++;
		}
		return new String(data, offset, end - offset, StandardCharsets.US_ASCII);
	}

	public static byte[] stringToByteArray(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Four bytes of a dotted quad such as "192.168.1.2"; null gives null.
	 */
	public static byte[] ipAddressToByteArray(String address) {
		if (address == null) {
			return null;
		}
		String[] octets = address.split("\\.");
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			bytes[i] = (byte) Integer.parseInt(octets[i]);
		}
		return bytes;
	}

	/**
	 * Lower-case hex MD5 of the text, as HTTP digest authentication needs.
	 */
	public static String generateMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
			return byteArrayToHexString(digest, 0, digest.length, "").toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
