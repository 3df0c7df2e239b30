package belrabex.encryption;

import belrabex.GatewayDeviceConnection;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * The server's RSA key and certificates, and the private key operations devices ask the server to
 * do for them. The key is read as PKCS#8 (PEM or DER), the certificates as X.509 (PEM or DER);
 * devices get the certificates DER encoded.
 */
public class EncryptionHelper {

	private static Logger log = Logger.getLogger(EncryptionHelper.class);

	private GatewayDeviceConnection connection;
	private PrivateKey privateKey;
	private byte[] keyCert;
	private byte[] caCert;

	public EncryptionHelper(GatewayDeviceConnection connection, String rsaKeyPath, String rsaKeyCertPath, String caCertPath) {
		this.connection = connection;
		try {
			byte[] key = Files.readAllBytes(Paths.get(rsaKeyPath));
			String pem = new String(key, StandardCharsets.US_ASCII);
			if (pem.contains("-----BEGIN")) {
				key = Base64.decodeBase64(pem.replaceAll("-----[^-]+-----", ""));
			}
			privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
			keyCert = readCertificate(rsaKeyCertPath);
			caCert = readCertificate(caCertPath);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load the server key and certificates", e);
		}
	}

	private static byte[] readCertificate(String path) throws Exception {
		byte[] data = Files.readAllBytes(Paths.get(path));
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data)).getEncoded();
	}

	/**
	 * SHA256withRSA signature of the message with the server's private key.
	 */
	public byte[] encryption_sign_message(byte[] message) {
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(privateKey);
			signature.update(message);
			return signature.sign();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot sign message", e);
		}
	}

	public byte[] getKeyCert() {
		return keyCert;
	}

	public int getKeyCertLength() {
		return keyCert.length;
	}

	public byte[] getCaCert() {
		return caCert;
	}

	public int getCaCertLength() {
		return caCert.length;
	}

	/**
	 * Answers a key request on the session it came on:
	 * <ul>
	 * <li>KeySignRequest: the data to sign; KeySignResponse: its signature.</li>
	 * <li>KeyDecryptRequest: RSA (PKCS#1 v1.5) encrypted data; KeyDecryptResponse: the plain data.</li>
	 * <li>KeyDhmCalcSecretRequest: the Diffie-Hellman modulus P, generator G and the peer's public
	 * value GY; KeyDhmCalcSecretResponse: the server's public value GX and the shared secret
	 * GY^X mod P. Every number is big-endian with a 2-byte length before it.</li>
	 * </ul>
	 * A request that cannot be answered gets status 1.
	 */
	public void receivedData(String deviceId, int tag, long sessionId, byte[] data) {
		byte[] response;
		int responseTag;
		try {
			switch (tag) {
			case GatewayDeviceConnection.KeySignRequest:
				responseTag = GatewayDeviceConnection.KeySignResponse;
				response = encryption_sign_message(data);
				break;
			case GatewayDeviceConnection.KeyDecryptRequest:
				responseTag = GatewayDeviceConnection.KeyDecryptResponse;
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, privateKey);
				response = cipher.doFinal(data);
				break;
			case GatewayDeviceConnection.KeyDhmCalcSecretRequest:
				responseTag = GatewayDeviceConnection.KeyDhmCalcSecretResponse;
				response = calcDhmSecret(ByteBuffer.wrap(data));
				break;
			default:
				log.warn("Unknown key request tag: " + tag);
				return;
			}
		} catch (Exception e) {
			log.warn("Cannot answer key request " + tag + " of device " + deviceId, e);
			responseTag = GatewayDeviceConnection.StatusTag;
			response = new byte[] { 1 };
		}
		connection.sendSimple(responseTag, deviceId, String.valueOf(sessionId), response);
	}

	private static byte[] calcDhmSecret(ByteBuffer request) {
		BigInteger p = readNumber(request);
		BigInteger g = readNumber(request);
		BigInteger gy = readNumber(request);
		BigInteger x = new BigInteger(p.bitLength() - 1, new SecureRandom());
		byte[] gx = toBytes(g.modPow(x, p));
		byte[] secret = toBytes(gy.modPow(x, p));
		ByteBuffer response = ByteBuffer.allocate(4 + gx.length + secret.length);
		response.putShort((short) gx.length).put(gx).putShort((short) secret.length).put(secret);
		return response.array();
	}

	private static BigInteger readNumber(ByteBuffer buffer) {
		byte[] number = new byte[buffer.getShort() & 0xFFFF];
		buffer.get(number);
		return new BigInteger(1, number);
	}

	private static byte[] toBytes(BigInteger number) {
		byte[] bytes = number.toByteArray();
		return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
	}
}
