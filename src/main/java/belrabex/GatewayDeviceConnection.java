/*
 * Runs the server side of a framed binary protocol with gateway devices. Raw bytes arrive per
 * connection in receivedData, are split into frames (an 8-byte header plus a payload) and
 * dispatched by tag in extractMessages. Hello, HelloTls and EncryptionRequest handshakes park a
 * device in unverifiedDevices under its connection id until a VerifyResponse moves it into devices
 * under its MAC, where sessions, keep-alives and listener callbacks attach. Outgoing frames are
 * built by createMessage. For a device with an encrypted control connection, each frame is AES-CBC
 * encrypted under a Curve25519-derived key and wrapped in an EncryptedTag frame. The maps are
 * shared between threads and each is locked by synchronizing on itself, and a background thread
 * drains signingQueue to send signed public-key replies.
 */
package belrabex;

import com.weldenor.gdserver.db.dao.DaoFactory;
import com.weldenor.gdserver.db.entity.SessionEntity;
import com.weldenor.gdserver.service.HttpProxyVerificationService;
import com.weldenor.gdserver.service.RestProxyService;
import com.weldenor.gdserver.service.ServiceFactory;

import djb.Curve25519;

import belrabex.encryption.EncryptionHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

public class GatewayDeviceConnection implements GatewayDeviceConnectionInterface, ServerBackendReceiverInterface {

	
	/**
	 * Header layout: byte 0 holds the cookie, byte 1 the tag, bytes 2-3 the payload length, bytes
	 * 4-7 the session id, and the payload starts at byte 8. Only two length bytes exist, so a
	 * payload must stay below 65536 bytes.
	 */
	public static final int CookieOffset    = 0;
	public static final int TagOffset       = 1;
	public static final int LengthOffset    = 2;
	public static final int SessionIdOffset = 4;
	public static final int ValueOffset     = 8;

	public static final int TCPOverUDPTunResp = 17;

	public static final int StatusTag       = 0;
	public static final int HelloTag        = 1;
	public static final int VerifyTag       = 2;
	public static final int VerifyResponseTag = 3;
	public static final int KeepAliveTag    = 4;
	public static final int KeepAliveResponseTag = 5;
	public static final int ResetTag        = 6;
	public static final int ForceUpgradeTag = 7;
	public static final int HelloTlsTag     = 8;
	public static final int VerifyTlsTag    = 9;
	public static final int EncryptedTag    = 10;
	public static final int LogsTag         = 20;
	public static final int RestProxyRequest = 22;
	public static final int RestProxyResponse = 23;

	public static final int SetupForwardingTag     = 0x30;
	public static final int SetupForwardingStatusTag = 0x31;
	public static final int VerifySessionIdTag     = 0x32;
	public static final int VerifySessionIdRespTag = 0x33;
	public static final int RemoveForwardingTag    = 0x34;

	public static final int ExecCmdTag = 80;
	public static final int ExecOutputTag = 81;
	public static final int ExecStatusTag = 82;

	public static final int KeySignRequest = 0x60;
	public static final int KeySignResponse = 0x61;

	public static final int KeyDecryptRequest = 0x62;
	public static final int KeyDecryptResponse = 0x63;

	public static final int KeyDhmCalcSecretRequest = 0x64;
	public static final int KeyDhmCalcSecretResponse = 0x65;

	/**
	 * Tags above 127 do not fit a signed byte. extractMessages reads the tag with ByteBuffer.get,
	 * so it matches this one as (byte) 250, which is -6.
	 */
	public static final int EncryptionRequestTag = 250;
	public static final int EncryptionResponseTag = 251;
	
	private ServerBackendInterface serverBackend;
	
	public static final byte Cookie =(byte) 0x97;
	
	/**
	 * Last session id handed out. It starts at 1, so the first session gets 2. Id 0 is left for
	 * control frames and for the failure result of createSession.
	 */
	long lastId = 1;
	
	/**
	 * Verified devices, keyed by MAC. VerifyResponse and addVerifiedDevice both insert with the
	 * MAC as key.
	 */
	HashMap<String, GatewayDevice> devices = new HashMap<String, GatewayDevice>();

	/**
	 * Devices still in a handshake, keyed by the connection's deviceId rather than by MAC.
	 */
	HashMap<String, GatewayDevice> unverifiedDevices = new HashMap<String, GatewayDevice>();

	/**
	 * Per-connection leftover bytes of a frame that has not fully arrived, stored ready for
	 * reading. The value is null once everything was consumed.
	 */
	HashMap<String, ByteBuffer> incomingMessagesBuffer = new HashMap<String, ByteBuffer>();

	/**
	 * Open sessions by id. Each session is also listed in its device's sessions so that
	 * removeDevice can drop them together.
	 */
	HashMap<Long, Session> sessions = new HashMap<Long, Session>();
	
	List<GatewayDeviceConnectionListener> listeners = new ArrayList<GatewayDeviceConnectionListener>();
	
	private String firmwareVersion;
	
	private String restUrl;
	
	/**
	 * Parses restUrl before anything else, so a malformed URL throws URISyntaxException before the
	 * EncryptionHelper is built.
	 */
	public GatewayDeviceConnection(String rsaKeyPath, String rsaKeyCertPath, String caCertPath, String restUrl) throws URISyntaxException {
		this();
		setRestUrl(restUrl);
		encryptionHelper = new EncryptionHelper(this, rsaKeyPath, rsaKeyCertPath, caCertPath);
	}
	
	public GatewayDeviceConnection(EncryptionHelper encryptionHelper) {
		this();
		this.encryptionHelper = encryptionHelper;
	}

	
	/**
	 * Starts a thread that blocks on signingQueue. For each queued connection id it builds a
	 * signed EncryptionResponse and sends it, so the signing runs here instead of inside
	 * extractMessages. The loop has no exit condition; an interrupt only makes it wait again.
	 */
	private void initSigningThread() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (true) {
					String deviceId = null;
					try {
						deviceId = signingQueue.take();
					} catch (InterruptedException e) {
						continue;
					}
					// serverBackend must already be set by the time a connection id is queued;
					// synchronizing on a null backend would throw NullPointerException.
					byte[] message = createEncryptionResponseMessage();
					synchronized (serverBackend) {
						serverBackend.send(deviceId, message);	
					}
				}
			}
		}).start();
	}

	private ServiceFactory serviceFactory;

	private DaoFactory daoFactory;


	/**
	 * Connection ids waiting for an EncryptionResponse. The queue is created without a capacity
	 * bound, so put in scheduleEncryptionResponseMessage does not wait for space.
	 */
	private LinkedBlockingQueue<String> signingQueue = new LinkedBlockingQueue<String>();
	
	@Autowired
	@Required
	public void setServiceFactory(ServiceFactory serviceFactory) {
		this.serviceFactory = serviceFactory;
	}

	@Autowired
	@Required
	public void setDaoFactory(DaoFactory daoFactory) {
		this.daoFactory = daoFactory;
	}
	
	/**
	 * The URI is built only to validate the string. An invalid value throws and leaves the
	 * previous restUrl in place.
	 */
	public void setRestUrl(String restUrl) throws URISyntaxException {
		new URI(restUrl);
		this.restUrl = restUrl;
	}
	
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
	
	public void setListeners(List<GatewayDeviceConnectionListener> listeners) {
		this.listeners = listeners;
	}
	
	/**
	 * Registers a device as verified without any handshake, and replaces any existing entry with
	 * the same MAC.
	 */
	public void addVerifiedDevice(String mac, String publicIp, String localIp) {
		GatewayDevice device = new GatewayDevice(mac, publicIp, localIp);
		synchronized (devices) {
			devices.put(mac, device);
		}
	}	
	
	public void removeVerifiedDevice(String mac) {
		synchronized (devices) {
			devices.remove(mac);			
		}
	}
	

	/**
	 * Both public constructors run this first. Each instance therefore gets a fresh in-memory key
	 * pair and its own signing thread.
	 */
	private GatewayDeviceConnection() {
		initEncryption();
		initSigningThread();
	}
	
	private static Logger log = Logger.getLogger(GatewayDeviceConnection.class);


	/**
	 * Private key for the Curve25519 exchange, filled with SecureRandom bytes by initEncryption.
	 * keygen then derives myPublicKey and myPrivateKeyForSigning from it.
	 */
	byte[] myPrivateKey = new byte[Curve25519.KEY_SIZE]; 
	byte[] myPublicKey = new byte[Curve25519.KEY_SIZE];
	
	byte[] myPrivateKeyForSigning = new byte[Curve25519.KEY_SIZE];

	private EncryptionHelper encryptionHelper;

	final static int blockSize = 16;
	/**
	 * Takes the first 16 bytes of the Curve25519 shared secret as an AES-128 key, so sharedKey
	 * must hold at least 16 bytes.
	 */
	static byte[] kdf(byte[] sharedKey) {
		byte[] hashedKey = new byte[16];
		System.arraycopy(sharedKey, 0, hashedKey, 0, 16);
		return hashedKey;
	}

	// generate random keys
	void initEncryption(){
		Random rd = new SecureRandom();

		rd.nextBytes(myPrivateKey);
		Curve25519.keygen(myPublicKey, myPrivateKeyForSigning, myPrivateKey);

	}

	// key from other party
	void setOtherPublicKey(GatewayDevice device, byte[] pubkey) 
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException{

		System.arraycopy(pubkey, 0, device.publicKey, 0, device.publicKey.length);
		Curve25519.curve(device.sharedSecretKey, myPrivateKey, device.publicKey);


		byte[] hashedSharedSecretKey = kdf(device.sharedSecretKey);
		
		device.secretKey = new SecretKeySpec(hashedSharedSecretKey, "AES");
	}


	/**
	 * Returns the random 16-byte IV followed by the PKCS5-padded ciphertext. For example, a
	 * 20-byte frame pads to 32 cipher bytes, giving 48 bytes in total. Lookup failures of the
	 * cipher are rethrown as the declared exception types.
	 */
	byte[] encrypt(GatewayDevice device, byte[] fullMessage)
			throws IllegalBlockSizeException, BadPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
		byte []iv = new byte[blockSize];
		// random iv
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		sr.nextBytes(iv);


		Cipher encCipher;
		try {
			encCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidAlgorithmParameterException();
		} catch (NoSuchPaddingException e) {
			throw new BadPaddingException();
		}

		encCipher.init(Cipher.ENCRYPT_MODE, device.secretKey,
				new IvParameterSpec(iv));
		byte [] encrypted = encCipher.doFinal(fullMessage);

		byte []msg = new byte[encrypted.length + iv.length];

		System.arraycopy(iv, 0, msg, 0, iv.length);
		System.arraycopy(encrypted, 0, msg, iv.length, encrypted.length);

		return msg;
	}
	
	/**
	 * Returns null when the id is in neither devices nor unverifiedDevices.
	 */
	byte[] encrypt(String deviceId, byte[] message) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
		byte[] encrypted = null;
		GatewayDevice device = findAnyById(deviceId);
		if (device != null) {
			encrypted = encrypt(device, message);
		}
		return encrypted;
	}

	// decryption
	byte[] decrypt(GatewayDevice device, byte[] message)
			throws IllegalBlockSizeException, BadPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException {
	
		// Expects the layout that encrypt produces: the first 16 bytes are the IV and the rest is
		// ciphertext. A message shorter than 16 bytes makes arraycopy throw.
		byte []iv = new byte[blockSize];
		System.arraycopy(message, 0, iv, 0, iv.length);
	
		Cipher decCipher;
		try {
			decCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidAlgorithmParameterException();
		} catch (NoSuchPaddingException e) {
			throw new BadPaddingException();
		}
	
	
		decCipher.init(Cipher.DECRYPT_MODE, device.secretKey, new IvParameterSpec(iv));
		return decCipher.doFinal(message, iv.length, message.length - iv.length);
	}

	/**
	 * Returns null when the id is in neither map. In the EncryptedTag case, wrapping that null
	 * then throws, and the catch there removes the device.
	 */
	byte[] decrypt(String deviceId, byte[] message) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		byte[] decrypted = null;
		GatewayDevice device = findAnyById(deviceId);
		if (device != null) {
			decrypted = decrypt(device, message);
		}
		return decrypted;
	}

	
	byte[] getPublicKey(){
		return myPublicKey;
	}

	@Override
	public long createSession(String deviceId, SenderInterface sender){
		GatewayDevice device = null;
		synchronized (devices) {
			device = devices.get(deviceId);
			if(device == null) {
				log.info("cannot create session on not connected device " + deviceId);
				return 0;	
			} 
		}
		long result = getSessionId();
		Session session = new Session(deviceId, sender);
		
		synchronized (sessions) {
			sessions.put(result, session);
		}
		
		synchronized (device.sessions) {
			device.sessions.add(session);
		}
		return result;
	}
	
	/**
	 * Pre-increments and skips ids already in use. For example, with lastId 5 and ids 6 and 7
	 * taken, it returns 8. The counter is reset to 0 only when the id it lands on is taken and
	 * equals 0xffffff.
	 */
	private long getSessionId() {
		synchronized (sessions) {
			Set<Long> currentSessionIds = sessions.keySet();
			while (currentSessionIds.contains(++lastId)) {
				if (lastId == 0xffffff)
					lastId = 0;
			}

			return lastId;
		}
	}
	
	
	@Override
	public void destroySession(long sessionId) {
		Session session = null;
		synchronized (sessions) {
			session = sessions.remove(sessionId);
		}
		if (session == null) {
			return;
		}
		
		GatewayDevice device = null;
		synchronized (devices) {
			device = devices.get(session.deviceId);
		}
		
		
		if(device != null) {
			synchronized (device.sessions) {	
				device.sessions.remove(session);	
			}
		}
	}

	public Integer countDevices() {
		synchronized (devices) {
			return devices.size();
		}
	}
	
	@Override
	public GatewayDevice findById(String id) {
		synchronized (devices) {
			return devices.get(id);
		}
	}

	/**
	 * Checks verified devices first and falls back to unverifiedDevices, so crypto helpers also
	 * work during a handshake.
	 */
	public GatewayDevice findAnyById(String id) {
		GatewayDevice device = null;
		synchronized (devices) {
			device = devices.get(id);
		}
		if (device == null) {
			synchronized (unverifiedDevices) {
				device = unverifiedDevices.get(id);
			}
		}
		return device;
	}
	
	@Override
	public GDErrorCode send(int tag, long sessionId, byte[] data) {
		
		log.trace("start send(tag=" + tag + ", sessionId=" + sessionId + ", data with size=" + (data==null?"null":data.length) + ")");
		
		Session session;
		synchronized (sessions) {
			session = sessions.get(sessionId);
			if(session == null)
				return GDErrorCode.WrongSessionID;
		}
		
		byte[] message = createMessage(tag, sessionId, data);
		
		GatewayDevice device = findAnyById(session.deviceId);
		if (device != null) {
			if (device.encryptedControlConnection && tag != EncryptedTag) {
				try {
					message = encrypt(device, message);
					return sendSimple(EncryptedTag, session.deviceId, message);
				} catch (Exception e) {
					log.error("cannot encrypt message", e);
					return GDErrorCode.Error;
				}
			}
		}
		
		synchronized (serverBackend) {
			serverBackend.send(session.deviceId, message);
		}

		return GDErrorCode.NoError;
	}
	
	@Override	
	public GDErrorCode sendSimple(int tag, String deviceId, byte[] data) {
		return sendSimple(tag, deviceId, "0", data);
	}

	@Override
	public GDErrorCode sendSimple(int tag, String deviceId, String sessionId, byte[] data) {
		byte[] message = createMessage(tag, Long.parseLong(sessionId), data);
		GatewayDevice device = findAnyById(deviceId);
		if (device != null) {
			if (device.encryptedControlConnection && tag != EncryptedTag) {
				try {
					message = encrypt(device, message);
					return sendSimple(EncryptedTag, deviceId, message);
				} catch (Exception e) {
					log.error("cannot encrypt message", e);
					return GDErrorCode.Error;
				}
			}
		}
		synchronized (serverBackend) {
			serverBackend.send(deviceId, message);
		}
		return GDErrorCode.NoError;
	}
	
	/**
	 * Builds a header plus payload. For example, tag 5 with null data gives an 8-byte frame with
	 * zero length bytes.
	 */
	private static byte[] createMessage(int tag, long sessionId, byte[] data) {
		int length = data == null ? 0 : data.length;
		
		byte[] message = new byte[ValueOffset + length];
        
		message[CookieOffset] = Cookie;
		message[TagOffset] = (byte) tag;

		byte[] lengthAsArray = Utility.intToByteArray(length);
		// Only the last two bytes of Utility.intToByteArray's result are written into the two-byte
		// length field.
		message[LengthOffset] = lengthAsArray[2];
		message[LengthOffset + 1] = lengthAsArray[3];

		// The session id is cast to int, so only its low 32 bits reach the four header bytes.
		byte[] sessionIdArray = Utility.intToByteArray((int) sessionId);
		for (int i = 0; i < 4; i++)
			message[SessionIdOffset + i] = sessionIdArray[i];

		if (data != null)
			System.arraycopy(data, 0, message, ValueOffset, length);

		return message;
	}
	
	
	@Override
	public void receivedData(String publicIp, String deviceId, ByteBuffer data) {
		log.trace("start receivedData(publicIp=" + publicIp + ", deviceId=" + deviceId + ", data=" + data + ")");
		ByteBuffer buffer;
		synchronized (incomingMessagesBuffer) {
			buffer = incomingMessagesBuffer.get(deviceId);
		}
		if (buffer == null) {
			buffer = data;
		} else {
			// join buffer and data
			data.flip();
			ByteBuffer joinedBuffers = ByteBuffer.allocate(buffer.remaining() + data.remaining());
			joinedBuffers.put(buffer);
			joinedBuffers.put(data);
			buffer = joinedBuffers;
		}
		
		// Flips either the new data (first branch) or the joined buffer (after the two puts) into
		// read mode from its start.
		buffer.flip();
		
		// extractMessages returns the unconsumed tail or null, and that result replaces the stored
		// leftover.
		ByteBuffer remainingBuffer = extractMessages(buffer, deviceId, publicIp);
		
		synchronized (incomingMessagesBuffer) {
			incomingMessagesBuffer.put(deviceId, remainingBuffer);
		}
	}
	
	/**
	 * Repeatedly cuts complete frames off the buffer and dispatches them by tag. It returns the
	 * buffer positioned at its first unread byte, or null when no bytes remain. It is also called
	 * recursively on decrypted EncryptedTag payloads, and the leftover of that inner call is
	 * dropped.
	 */
	private ByteBuffer extractMessages(ByteBuffer buffer, String deviceId, String publicIp) {
		
		Message message;
		
		log.trace("Before while loop");
		
		while ((message = extractMessage(buffer, deviceId)) != null) {

			log.trace("GDC got tag: " + message.tag + ", sessionId: " + message.sessionId + ". len: " + message.data.length);
			
			switch (message.tag) {
				case HelloTag:
					try {
						// Hello payload: bytes 0-5 MAC, 6-9 local IP, 10 supported services, 14-29
						// salt, 30-31 version major and minor, 32-33 build, 34 device type, 35
						// hash, and 36 the length of an ASCII id that follows from byte 37.
						String mac = Utility.byteArrayToHexString(message.data, 0, 6, ":");
													
						String localIp = Utility.byteArrayToString(
								message.data, 6, 4, ".");
						
						// An all-zero MAC is replaced by the ASCII id from the payload when its
						// length byte is above zero.
						if (mac.equals("00:00:00:00:00:00")) {
							int deviceIdLength = Utility.byteArrayToInt(message.data, 36, 1);
							if (deviceIdLength > 0) {
								mac = Utility.byteArrayASCIIToString(message.data, 37, deviceIdLength);
							}
						}
						
						boolean contains = false;
						
						synchronized (devices) {
							contains = devices.containsKey(mac);
						}

						// A device that says hello under an already verified MAC is first
						// disconnected with reason GDCLIENT_RECONNECT.
						if (contains) {
							deviceDisconnected(mac, "GDCLIENT_RECONNECT");
						}	

						byte supportedServices = (byte) Utility
								.byteArrayToInt(message.data, 10, 1);
						
						byte[] salt = new byte[16];
						
						System.arraycopy(message.data, 14, salt, 0, 16);
						
						byte versionMajor = (byte) Utility.byteArrayToInt(
								message.data, 30, 1);
						
						byte versionMinor = (byte) Utility.byteArrayToInt(
								message.data, 31, 1);
						
						short buildNo = (short) Utility
								.byteArrayToInt(message.data, 32, 2);
						
						byte deviceType = (byte) Utility.byteArrayToInt(
								message.data, 34, 1);
						
						byte deviceHash = (byte) Utility.byteArrayToInt(
								message.data, 35, 1);
						
						GatewayDevice device = new GatewayDevice(
								mac, publicIp, localIp, versionMajor, versionMinor, buildNo,
								deviceType, deviceHash, supportedServices);
						
						synchronized (unverifiedDevices) { 
							// A stub left by an earlier EncryptionRequest on this connection
							// passes its public key and its encryption flag to the full device
							// record, which then replaces it.
							GatewayDevice stubDevice = unverifiedDevices.remove(deviceId);
							if (stubDevice != null) {
								setOtherPublicKey(device, stubDevice.publicKey);
								device.encryptedControlConnection = stubDevice.encryptedControlConnection;
							}							
							if (isReportedIpSupported(device)) {
								// device firmware version 3.9 and higher report their IP address
								String reportedIpAddress = Utility.byteArrayToString(message.data, 14, 4, ".");								
								device.reportedIpAddress = reportedIpAddress;
								log.debug("Received reported IP address: " + reportedIpAddress + " for device: " + device.mac);
							}
							unverifiedDevices.put(deviceId, device);
						}
						synchronized (serverBackend) {
							// Encrypted devices get a Verify frame wrapped in EncryptedTag. Others
							// get a plain Verify frame whose salt is signed only for clients at
							// version 2.6 or later.
							if (device.encryptedControlConnection) {
								serverBackend.send(deviceId, createEncryptedVerifyMessage(device));
								log.info("Got Encrypted Hello from IP: " + publicIp + " with MAC: " + mac + " and deviceHash: " + deviceHash);
							} else {
								serverBackend.send(deviceId, createVerifyMessage(versionMajor, versionMinor, salt));
								log.info("Got hello from IP: " + publicIp + " with MAC: " + mac + " and deviceHash: " + deviceHash);
							
							}
						}						
					} catch (Exception e) {
						log.error("error processing Hello", e);
						removeDevice(deviceId);
					}
					break;

				case HelloTlsTag: {
					// HelloTls uses the Hello layout up to byte 35, followed by the device's
					// Curve25519 public key from byte 36.
					String mac = Utility.byteArrayToHexString(message.data, 0, 6, ":");
					
					String localIp = Utility.byteArrayToString(message.data, 6, 4, ".");
					
					boolean contains = false;
					
					synchronized (devices) {
						contains = devices.containsKey(mac);
					}
					
					if(contains) {
						deviceDisconnected(mac, "GDCLIENT_RECONNECT");
					}
					
					byte supportedServices = (byte) Utility.byteArrayToInt(message.data, 10, 1);
					
					byte[] salt = new byte[16];
					
					System.arraycopy(message.data, 14, salt, 0, 16);
					
					byte versionMajor = (byte) Utility.byteArrayToInt(message.data, 30, 1);
					
					byte versionMinor = (byte) Utility.byteArrayToInt(message.data, 31, 1);
					
					short buildNo = (short) Utility.byteArrayToInt(	message.data, 32, 2);
					
					byte deviceType = (byte) Utility.byteArrayToInt(message.data, 34, 1);

					byte deviceHash = (byte) Utility.byteArrayToInt( message.data, 35, 1);
					
					byte[] publicKey = new byte[Curve25519.KEY_SIZE];
					
					System.arraycopy(message.data, 36, publicKey, 0, Curve25519.KEY_SIZE);
								
					GatewayDevice device = new GatewayDevice(
							mac, publicIp, localIp, versionMajor, versionMinor, buildNo,
							deviceType, deviceHash, supportedServices); 
					
					if (isReportedIpSupported(device)) {
						device.reportedIpAddress = Utility.byteArrayToString(message.data, 14, 4, ".");
					}
					synchronized (unverifiedDevices) {
						unverifiedDevices.put(deviceId, device);
					}
					
					try {
						setOtherPublicKey(device, publicKey);
					} catch (Exception e) {
						log.error("error setting public key of device", e);
						removeDevice(deviceId);
					}
					
					synchronized (serverBackend) {
						// This reply goes straight to serverBackend in the clear.
						// encryptedControlConnection is set afterwards, so only later sends to
						// this device are encrypted.
						serverBackend.send(deviceId, createVerifyTlsMessage(versionMajor, versionMinor, salt));
					}
					
					log.info("Got hellotls from IP: " + publicIp + " with MAC: " + mac + " and deviceHash: " + deviceHash);
					device.encryptedControlConnection = true;
					break;
				}
					
				case VerifyResponseTag: {
					GatewayDevice device;
					synchronized (unverifiedDevices) {
						// Requires that an earlier hello left this connection in
						// unverifiedDevices. The device moves from its connection-id key to its
						// MAC key.
						device = unverifiedDevices.remove(deviceId);
					}
					synchronized (incomingMessagesBuffer) {
						incomingMessagesBuffer.remove(deviceId);
						incomingMessagesBuffer.remove(device.mac);
					}
					synchronized (devices) {
						devices.put(device.mac, device);
					}	
					
					if (isReportedIpSupported(device)) {
						// by default we set public IP address to the one reported by connection
						// if we received the IP address from the Gateway Client we will use this one instead,
						// but if it set to 0.0.0.0 we ignore it
						if (!"0.0.0.0".equals(device.reportedIpAddress)) {						
							log.info("Changing public IP address to reported IP address: " + device.publicIpAddress + " -> " + device.reportedIpAddress + " for device: " + device.mac);
							device.publicIpAddress = device.reportedIpAddress; 
						}
					}
					
					// Verification then continues: the backend is told about the connection id and
					// MAC, listeners receive connected, and checkVersionNumber may force an
					// upgrade at once.
					synchronized (serverBackend) {
						serverBackend.deviceVerified(deviceId, device.mac);
					}
					log.info("Device verified: " + device.mac + " IP: " + device.publicIpAddress);
					notifyListenersConnected(device);
					checkVersionNumber(device);
					break;
				}

				case KeepAliveTag:
					processKeepAlive(deviceId);
					break;
				case LogsTag:
					String logs = Utility.byteArrayASCIIToString(message.data);
					notifyListenersReceivedLogs(deviceId, logs);
					break;
				case RestProxyRequest:
					// Payload: a two-byte big-endian request id, then the path bytes, decoded with
					// the platform default charset.
					byte[] pathBytes = new byte[message.data.length - 2];
					ByteBuffer messageBuffer = ByteBuffer.wrap(message.data);
					short id = messageBuffer.getShort();
					messageBuffer.get(pathBytes);
					RestProxyService service = serviceFactory.getRestProxyService();
					service.sendRequest(deviceId, id, new String(pathBytes), this);
					break;
				case EncryptedTag:
					try {
						// The decrypted payload holds whole frames, which are parsed and
						// dispatched by the same routine.
						byte[] decrypted = decrypt(deviceId, message.data);
						ByteBuffer decBuf = ByteBuffer.wrap(decrypted);
						extractMessages(decBuf, deviceId, publicIp);
					} catch (Exception e) {
						log.error("cannot decrypt message!", e);
						removeDevice(deviceId);
					}
					break;
				case (byte) EncryptionRequestTag: {
					// The payload starts with the device's Curve25519 public key. A stub device
					// holds the derived key until the Hello on this connection replaces it.
					byte[] publicKey = new byte[Curve25519.KEY_SIZE];
					System.arraycopy(message.data, 0, publicKey, 0, publicKey.length);
					GatewayDevice stubDevice = GatewayDevice.createStub();
					try {
						setOtherPublicKey(stubDevice, publicKey);
						// Queues the signed reply for the signing thread. The stub is stored only
						// if key setup and queuing both succeed; otherwise the connection is
						// removed.
						scheduleEncryptionResponseMessage(deviceId);
						stubDevice.encryptedControlConnection = true;

						synchronized (unverifiedDevices) {
							unverifiedDevices.put(deviceId, stubDevice);
						}
					} catch (Exception e) {
						log.error("error processing EncryptionRequest", e);
						removeDevice(deviceId);
					}
					
					log.info("Got EncryptionRequest from IP: " + publicIp);
					break;
				}
				case VerifySessionIdTag:
					// Payload: a two-byte id length, the id bytes, a flag byte (1 means the
					// following id is a gc id), a one-byte length and that id. Whichever of gcId
					// and ldId is not sent stays "0".
					ByteBuffer verificationBuffer = ByteBuffer.wrap(message.data);
					short sessionIdLen = verificationBuffer.getShort();
					byte[] sessionIdArray = new byte[sessionIdLen];
					verificationBuffer.get(sessionIdArray, 0, sessionIdLen);
					
					boolean ldIdIsGcId = (verificationBuffer.get() == 1);
					byte ldIdLen = verificationBuffer.get();
					byte[] ldIdArray = new byte[ldIdLen];
					verificationBuffer.get(ldIdArray, 0, ldIdLen);
					
					String gcId = "0";
					String ldId = "0";
					
					if (ldIdIsGcId) {
						gcId = new String(ldIdArray);
					} else {
						ldId = new String(ldIdArray);
					}
					
					HttpProxyVerificationService verificationService = serviceFactory.getHttpVerificationService();
					verificationService.verify(deviceId, message.sessionId, gcId, ldId, new String(sessionIdArray), this);
					
					break;
					
				case KeySignRequest:
				case KeyDecryptRequest:
				case KeyDhmCalcSecretRequest:
					// Key sign, decrypt and DHM requests are passed to the EncryptionHelper
					// together with the frame's session id for its reply.
					encryptionHelper.receivedData(deviceId, message.tag, message.sessionId, message.data);
					break;
				default:

					// find session & send data
					Session session;
					synchronized (sessions) {
						session = sessions.get(message.sessionId);
					}
					
					if(session != null && session.sender != null) {
						session.sender.receivedData(deviceId, message.tag, message.sessionId, message.data);
					} else { 
						log.warn("session is null!");
					}
			}
			
		}
		// The buffer is left at its first unread byte, which lets receivedData keep a partial
		// frame for the next call.
		return buffer.remaining() > 0 ? buffer : null;
	}

	
	private void scheduleEncryptionResponseMessage(String deviceId) throws InterruptedException {
		signingQueue.put(deviceId);
	}
	
	/**
	 * True for firmware 3.9 or later. For example, 3.8 gives false and 4.0 gives true.
	 */
	private boolean isReportedIpSupported(GatewayDevice device) {
		if (device.versionMajor > 3) {
			return true;
		} else if (device.versionMajor == 3 && device.versionMinor >= 9) {
			return true;
		}
		
		return false;
	}
	
	private byte[] createVerifyMessage(int major, int minor, byte[] salt) {
		byte[] msg=null;
		
		// Packs major into the high 32 bits so one comparison orders versions. For example, 2.5 is
		// below 2.6 and gets the unsigned salt, while 2.6 or 3.0 get the signed one.
		long version = (long)major << 32 | (long) minor;
		long versionMin = (long)2 << 32 | (long) 6;
		
		if(version >= versionMin) {			
			msg = createMessage(VerifyTag, 0, signMessage(salt));
		} else {
			log.debug("to old version of client, not signing salt");
			msg = createMessage(VerifyTag, 0, salt);
		}
		
		return msg;
	}

	/**
	 * Payload: the signed salt, then the server's public key. For clients at version 3.3 or later
	 * it is followed by both certificate lengths as 4-byte ints and then both certificates.
	 */
	private byte[] createVerifyTlsMessage(int major, int minor, byte[] salt) {
		byte[] pk = getPublicKey();
		byte[] signedSalt = signMessage(salt);	
		
		boolean needsCertificates = certificatesNeededForVersion(major, minor);
		
		int dataSize = signedSalt.length + pk.length;
		if (needsCertificates) {
			dataSize += 4 + encryptionHelper.getKeyCertLength() + 4 + encryptionHelper.getCaCertLength();
		}
		
		byte[] data = new byte[dataSize];
		
		ByteBuffer outputBuffer = ByteBuffer.wrap(data);
		
		outputBuffer.put(signedSalt);
		outputBuffer.put(pk);
		
		if (needsCertificates) {
			outputBuffer.putInt(encryptionHelper.getKeyCertLength());
			outputBuffer.putInt(encryptionHelper.getCaCertLength());
			outputBuffer.put(encryptionHelper.getKeyCert());
			outputBuffer.put(encryptionHelper.getCaCert());
		}
		
		return createMessage(VerifyTlsTag, 0, data);
	}



	private byte[] createEncryptedVerifyMessage(GatewayDevice device) {	
		boolean needsCertificates = certificatesNeededForVersion(device.versionMajor, device.versionMinor);
		
		// Starts with 32 zero bytes. For 3.3+ clients the same length-then-certificate block as in
		// the VerifyTls payload follows.
		int dataSize = 32;
		if (needsCertificates) {
		
			dataSize += 4 + encryptionHelper.getKeyCertLength() + 4 + encryptionHelper.getCaCertLength();
		}
		
		byte[] data = new byte[dataSize];
		
		ByteBuffer outputBuffer = ByteBuffer.wrap(data);
		byte[] reserved = new byte[32];
		outputBuffer.put(reserved);
		
		if (needsCertificates) {
			outputBuffer.putInt(encryptionHelper.getKeyCertLength());
			outputBuffer.putInt(encryptionHelper.getCaCertLength());	
			outputBuffer.put(encryptionHelper.getKeyCert());
			outputBuffer.put(encryptionHelper.getCaCert());
		}
		
		byte[] message = createMessage(VerifyTag, 0, data);
		
		// If encryption fails, the plain Verify frame is returned instead of an EncryptedTag
		// frame.
		try {
			byte[] encrypted = encrypt(device, message);
			return createMessage(EncryptedTag, 0, encrypted);
		} catch (Exception e) {
			log.warn("Unable to encrypt verify message! using not encrypted one!", e);
			return message;
		}
	}
	
	/**
	 * Payload: the public key followed by its signature. This order is the reverse of the
	 * VerifyTls payload, which puts the signed salt first.
	 */
	private byte[] createEncryptionResponseMessage() {
		byte[] pk = getPublicKey();
		byte[] signedPk = signMessage(pk);
		int size = signedPk.length + pk.length;
		byte[] data = new byte[size];
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.put(pk);
		buffer.put(signedPk);
		return createMessage(EncryptionResponseTag, 0, data);
	}
		
	/**
	 * True for clients at version 3.3 or later. For example, 3.2 gives false and 3.3 gives true.
	 */
	private boolean certificatesNeededForVersion(int major, int minor){
		long version = (long)major << 32 | (long) minor;
		long versionMin = (long)3 << 32 | (long) 3;
		
		if(version >= versionMin){
			return true;
		}
		
		return false;
	}
		
	
	private byte[] signMessage(byte [] message){
		return encryptionHelper.encryption_sign_message(message);
	}
	
	
	/**
	 * firmwareVersion must be a dot-separated string with at least two numeric fields. For
	 * example, with "3.9", a device at 3.8 is forced to upgrade and one at 3.9 is not. Only device
	 * type 1 is checked, and a null version skips the check.
	 */
	private void checkVersionNumber(GatewayDevice device) {
		
		// firmware upgrades only apply to device type 1
		if (device.deviceType != 1) {
			log.debug("Device type is " + device.deviceType +". Firmware will not be sent!");
			return;
		}
		log.debug("Device type is " + device.deviceType +". Firmware will be sent!");
		
		if(firmwareVersion == null) {
			return;
		}
		
		log.debug("latest firmware version is " + firmwareVersion + ", GC has " + device.versionMajor + "." + device.versionMinor);
		
		String[] fields = this.firmwareVersion.split("\\.");
		
		int[] latestVersion = new int[fields.length];
		
		for(int i = 0 ; i < fields.length ; i++)
			latestVersion[i] = Integer.parseInt(fields[i]);
			
		if(latestVersion[0] > device.versionMajor || (latestVersion[0] == device.versionMajor && latestVersion[1] > device.versionMinor)) {
			forceUpgrade(device.mac);
		}
	}
	
	/**
	 * Reads length bytes as an int. If fewer remain, ByteBuffer.get throws
	 * BufferUnderflowException, which extractMessage treats as an incomplete frame.
	 */
	private int extractProtocolIntValue(ByteBuffer buffer, int length) {
		byte[] valueSizeArray = new byte[length];
		buffer.get(valueSizeArray);
		return Utility.byteArrayToInt(valueSizeArray);
	}
	
	/**
	 * Returns one frame, or null when the buffer is empty or the frame is incomplete. For example,
	 * a header announcing 100 payload bytes with only 50 present throws on the payload read, and
	 * the position is rewound to the frame start so the bytes are kept for later.
	 */
	private Message extractMessage(ByteBuffer buffer, String deviceId) {
		
		if (buffer.remaining() == 0) return null;
		
		int originalBufferPos = buffer.position();
		
		try {
			
			Message message = new Message();
			
			byte cookie = buffer.get();
			// On a bad cookie, the position stays one byte past the frame start, the connection
			// gets a Reset and is removed, and parsing stops.
			if (cookie != Cookie) {
				log.warn("Malformed protocol packet, could not find the cookie.");
				restartDevice(deviceId);
				return null;
			}
			message.tag = buffer.get();
			
			message.length = extractProtocolIntValue(buffer, 2);
		
			message.sessionId = extractProtocolIntValue(buffer, 4);
			
			message.data = new byte[message.length];
		
			buffer.get(message.data);
			
			return message;
			
		} catch (Exception ignored) {
			// ignore thrown exception but return buffer to the last read position
			log.debug("Protocol packet incomplete, will try to decode later");
			buffer.position(originalBufferPos);
			return null;
		}
	}
	
	
	/**
	 * Closes the backend connection first, then drops the device from devices or, failing that,
	 * from unverifiedDevices. Listeners are notified here only for unverified devices, since the
	 * callers that remove verified ones notify them first.
	 */
	private void removeDevice(String deviceId) {
		log.debug("start removeDevice(deviceId=" + deviceId + ")");
		serverBackend.close(deviceId);
		GatewayDevice device = null;
		synchronized (devices) {
			device = devices.remove(deviceId);
		}
		if (device == null) {
			synchronized (unverifiedDevices) {
				device = unverifiedDevices.remove(deviceId);
			}
			if (device == null) {
				log.info("GatewayDevice disconnected was not registered!");
				return;
			}
			notifyListenersDisconnected(device, "REMOVE_UNVERIFIED");
		}
		
		log.info("Device disconnected: " + deviceId);
		
		synchronized (device.sessions) {
			// Each session is removed from the global map by value. values().remove drops the
			// first entry whose value equals the session.
			for(Session session : device.sessions){
				synchronized (sessions) {
					// The map is keyed by session id.
					sessions.values().remove(session);
				}
			}
		}	
		
		// device.disconnect runs only after its sessions have left the global map.
		device.disconnect();		
		
		synchronized (incomingMessagesBuffer) {
			incomingMessagesBuffer.remove(deviceId);
		}
	}

	@Override
	public void deviceDisconnected(String deviceId) {
		deviceDisconnected(deviceId, "GDCLIENT_CLOSED");
	}
	
	/**
	 * Listeners hear the reason only if the id is a verified MAC, and removeDevice then cleans up
	 * either way.
	 */
	public void deviceDisconnected(String deviceId, String reason) {		
		log.debug("start deviceDisconnected(deviceId=" + deviceId + ")");
		
		GatewayDevice device = null;
		synchronized (devices) {
			device = devices.get(deviceId);
		}
		if (device != null) {
			notifyListenersDisconnected(device, reason);
		} 
			
		removeDevice(deviceId);
	}
	
	/**
	 * Only verified devices are refreshed. A keep-alive from an unknown id gets no reply.
	 */
	private void processKeepAlive(String deviceId) {
		GatewayDevice device = null;
		synchronized (devices) {
			device = devices.get(deviceId);
		}
		
		if (device == null) {
			log.debug("// Strange, this should not happen, deviceId: " + deviceId);
			return;
		}
		
		device.updateAlive();
		notifyListenersKeepAliveReceived(deviceId);
		
		// The reply carries session id 0 and is encrypted by sendSimple when the device uses an
		// encrypted control connection.
		sendSimple(KeepAliveResponseTag, deviceId, null);
	}

	@Override
	public void purgeDeadDevices(long inactivityPeriodSeconds) {	
		log.debug("Purging old devices");

		// Cutoff in milliseconds. For example, 60 seconds purges devices whose lastAlive is more
		// than 60000 ms before now.
		long tooOldAlive = System.currentTimeMillis()
				- (inactivityPeriodSeconds * 1000);
		
		ArrayList<GatewayDevice> toDisconnect = new ArrayList<GatewayDevice>();
		
		synchronized (devices) {
			
			Collection<GatewayDevice> devicesList = devices.values();
			
			for (Iterator<GatewayDevice> iter = devicesList.iterator(); iter.hasNext();) {
				GatewayDevice device = iter.next();
				if (device.lastAlive < tooOldAlive) {
					toDisconnect.add(device);
				} 
			}
			
		}
		
		// Disconnects only after the devices lock is released. deviceDisconnected takes that lock
		// again and removes entries, which would break the iteration above if done inside it.
		for(GatewayDevice device : toDisconnect) {
			deviceDisconnected(device.mac, "TIMEOUT");
		}
		
	}


	@Override
	public Collection<GatewayDevice> getAllDevices() {
		synchronized (devices) {
			return new ArrayList<GatewayDevice>(devices.values());
		}
	}




	/**
	 * Must be called before any traffic, because every send, close and verification goes through
	 * this backend.
	 */
	public void setServerBackend(ServerBackendInterface serverBackend) {
		this.serverBackend = serverBackend;
	}

	/**
	 * Sends Reset directly, unencrypted, before removing the device. Listeners get
	 * RESTART_REQUESTED only for a verified MAC.
	 */
	public void restartDevice(String id) {
		serverBackend.send(id, createMessage(ResetTag, 0, null));
		GatewayDevice device = null;
		synchronized (devices) {
			device = devices.get(id);
		}
		if (device != null) 
			notifyListenersDisconnected(device, "RESTART_REQUESTED");
		removeDevice(id);
	}


	/**
	 * Sends ForceUpgrade directly, unencrypted, then notifies listeners and removes the device as
	 * restartDevice does.
	 */
	public void forceUpgrade(String id) {
		log.debug("forcing upgrade of GC " + id);
		serverBackend.send(id, createMessage(ForceUpgradeTag, 0, null));
		GatewayDevice device;
		synchronized (devices) {
			device = devices.get(id);
		}
		if (device != null) {
			notifyListenersDisconnected(device, "UPGRADE_REQUESTED");
		}
		removeDevice(id);	
	}

	/**
	 * Locks whichever list is current, so setListeners should run before listeners are added or
	 * notified.
	 */
	public void addListener(GatewayDeviceConnectionListener listener) {
		synchronized (listeners) {
			listeners.add(listener);	
		}
	}

	public void removeListener(GatewayDeviceConnectionListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Every listener is called while the listener lock is held.
	 */
	public void notifyListenersConnected(GatewayDevice device) {
		synchronized (listeners) {
			for (GatewayDeviceConnectionListener listener : listeners) {
				listener.connected(device.mac, device.publicIpAddress, device.localIpAddress, restUrl);
			}
		}
	}
	
	public void notifyListenersDisconnected(GatewayDevice device, String reason) {
		synchronized (listeners) {
			for (GatewayDeviceConnectionListener listener : listeners) {
				listener.disconnected(device.mac, device.publicIpAddress, reason, restUrl);
			}
		}		
	}
	
	public void notifyListenersReceivedLogs(String mac, String logs) {
		synchronized (listeners) {
			for (GatewayDeviceConnectionListener listener : listeners) {
				listener.receivedLogs(mac, logs);
			}
		}		
	}
	
	public void notifyListenersKeepAliveReceived(String mac) {
		synchronized (listeners) {
			for (GatewayDeviceConnectionListener listener : listeners) {
				listener.keepAliveReceived(mac);
			}
		}		
	}
	
	@Override
	public GatewayDevice findBySessionId(Long sessionId) {
		Session session;
		synchronized (sessions) {
			session = sessions.get(sessionId);
		}
		
		if(session == null) {
			return null;
		}
		
		return findById(session.deviceId);
	}
	
	public boolean isConnected(String mac) {
		if (findById(mac) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the server URL from the stored session entity for the device. It returns null when no
	 * such entity exists.
	 */
	public String getServerUrl(String deviceId) {
		log.trace("start getServerUrl(deviceId=" + deviceId + ")");
		SessionEntity session = daoFactory.getSessionDao().get(deviceId);
		log.trace("session: " + session);
		if (session == null) {
			log.debug("Device with mac=" + deviceId + " is not connected to cluster (no session). Returning null serverUrl...");
			return null;
		}
		return session.getServerUrl();
	}	
	
}
