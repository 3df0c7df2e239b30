/*
 * Stand-in for a gateway device (hardware). It keeps the control connection to GDServer's device
 * port and speaks the frame protocol as belrabex.GatewayDeviceConnection and its applications
 * write and read it: Hello (plain, HelloTls, or after an EncryptionRequest, with AES frames),
 * keepalives, echo, TCP proxy, UDP proxy, ICE, logger configuration, command execution, UPnP
 * forwarding with the https check, TCP over UDP, reset and forced upgrade. Typed lines send what a
 * device sends by itself: logs, REST proxy requests, session verifications and key requests.
 * Every connection it opens or accepts is to or on 127.0.0.1, or the addresses it is given. A TCP
 * proxy connection is answered after --latency milliseconds (50), as across a network: the server
 * registers the session only after it sent the connect request. Reset and forced upgrade close the
 * connection after the same time.
 *
 *   java -cp target/gdserver-3.1.6.jar standin.DeviceStandIn --mac AA:BB:CC:DD:EE:01
 *        [--server 127.0.0.1:9000] [--mode plain|tls|encrypt] [--cert server/keys/key.cert]
 *        [--version 3.9] [--type 1] [--keepalive 30] [--ip 127.0.0.1] [--lan 127.0.0.1] [--latency 50]
 *        [--https-keystore server/keys/device.p12 --https-password changeit]
 */
package standin;

import belrabex.Utility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import djb.Curve25519;

public class DeviceStandIn {

	static final int STATUS = 0, HELLO = 1, VERIFY = 2, VERIFY_RESPONSE = 3, KEEPALIVE = 4, KEEPALIVE_RESPONSE = 5,
			RESET = 6, FORCE_UPGRADE = 7, HELLO_TLS = 8, VERIFY_TLS = 9, ENCRYPTED = 10, TCP_OVER_UDP = 16,
			LOGS = 20, CONFIGURE_LOGS = 21, REST_PROXY_REQUEST = 22, REST_PROXY_RESPONSE = 23, ICE_START = 32,
			ICE_CAND = 33, SETUP_FORWARDING = 48, FORWARDING_STATUS = 49, VERIFY_SESSION = 0x32,
			VERIFY_SESSION_RESPONSE = 0x33, REMOVE_FORWARDING = 52, UDP_SEND = 64, UDP_RECEIVED = 65, UDP_CLOSE = 66,
			UDP_BIND = 0x45, EXEC_CMD = 80, EXEC_OUTPUT = 81, EXEC_STATUS = 82, KEY_SIGN = 0x60, KEY_DECRYPT = 0x62,
			KEY_DHM = 0x64, TCP_CONNECT = 0x80, TCP_ACCEPTED = 0x81, TCP_RECEIVED = 0x82, TCP_SEND = 0x83,
			TCP_ERROR = 0x84, TCP_CLOSED = 0x85, TCP_CLOSE = 0x86, ECHO = 0xFE, ENCRYPTION_REQUEST = 250,
			ENCRYPTION_RESPONSE = 251;

	/** The 1024-bit MODP group of RFC 2409, for the Diffie-Hellman key request. */
	static final BigInteger DH_P = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
			+ "29024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
			+ "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381"
			+ "FFFFFFFFFFFFFFFF", 16);
	static final BigInteger DH_G = BigInteger.valueOf(2);

	private final Options options;
	private final PrintStream out;
	private final String mac;
	private final String mode;
	private final SecureRandom random = new SecureRandom();
	private final byte[] privateKey = new byte[32];
	private final byte[] publicKey = new byte[32];
	private PublicKey serverKey;
	private Socket socket;
	private OutputStream output;
	private SecretKeySpec aesKey;
	private volatile boolean running = true;
	private long nextSessionId = 1000;
	private short nextRequestId = 1;
	private final Map<Long, Object> pending = new HashMap<Long, Object>();
	private final Map<Long, Socket> tcpSessions = new HashMap<Long, Socket>();
	private final Map<Long, DatagramSocket> udpSessions = new HashMap<Long, DatagramSocket>();
	private final Map<Long, HttpsServer> forwardings = new HashMap<Long, HttpsServer>();
	/** The JSESSIONID the server's last forwarding check sent. */
	volatile String lastCheckSessionId;

	public DeviceStandIn(String[] args, PrintStream out) throws Exception {
		this.options = new Options(args);
		this.out = out;
		this.mac = options.get("mac", "AA:BB:CC:DD:EE:01");
		this.mode = options.get("mode", "plain");
		String cert = options.get("cert", null);
		if (cert != null) {
			serverKey = CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(cert)).getPublicKey();
		}
		random.nextBytes(privateKey);
		Curve25519.keygen(publicKey, null, privateKey);
	}

	public static void main(String[] args) throws Exception {
		DeviceStandIn device = new DeviceStandIn(args, System.out);
		device.connect();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while (device.running && (line = in.readLine()) != null) {
			device.command(line.trim());
		}
		device.close();
	}

	/** Connects, says Hello the configured way and starts the keepalives. */
	public void connect() throws Exception {
		String[] server = options.get("server", "127.0.0.1:9000").split(":");
		socket = new Socket(server[0], Integer.parseInt(server[1]));
		output = socket.getOutputStream();
		out.println("Connected to " + socket.getRemoteSocketAddress() + " as " + mac + " (" + mode + ")");
		thread("reader", new Runnable() {
			public void run() {
				readFrames();
			}
		});
		if (mode.equals("encrypt")) {
			send(ENCRYPTION_REQUEST, 0, publicKey);
		} else {
			send(mode.equals("tls") ? HELLO_TLS : HELLO, 0, hello());
		}
		final int keepalive = options.getInt("keepalive", 30);
		if (keepalive > 0) {
			thread("keepalive", new Runnable() {
				public void run() {
					while (running) {
						sleep(keepalive * 1000L);
						send(KEEPALIVE, 0, null);
					}
				}
			});
		}
	}

	public void close() {
		running = false;
		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	private byte[] hello() {
		String[] version = options.get("version", "3.9").split("\\.");
		ByteBuffer hello = ByteBuffer.allocate(mode.equals("tls") ? 68 : 36);
		for (String octet : mac.split(":")) {
			hello.put((byte) Integer.parseInt(octet, 16));
		}
		hello.put(Utility.ipAddressToByteArray(options.get("ip", "127.0.0.1")));
		hello.put((byte) 0x12); // Gateway and UpnpIgd
		hello.put(new byte[3]);
		// From version 3.9 the salt starts with the address the device sees as its public one.
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		System.arraycopy(Utility.ipAddressToByteArray(options.get("public-ip", "127.0.0.1")), 0, salt, 0, 4);
		pending.put(-1L, salt);
		hello.put(salt);
		hello.put((byte) Integer.parseInt(version[0])).put((byte) Integer.parseInt(version[1]));
		hello.putShort((short) 1).put((byte) options.getInt("type", 1)).put((byte) 0);
		if (mode.equals("tls")) {
			hello.put(publicKey);
		}
		return hello.array();
	}

	/** Handles one typed line. */
	public void command(String line) throws Exception {
		String[] words = line.split(" ", 2);
		String argument = words.length > 1 ? words[1] : "";
		long sessionId = nextSessionId++;
		if (words[0].equals("logs")) {
			send(LOGS, 0, argument.getBytes(StandardCharsets.US_ASCII));
		} else if (words[0].equals("restproxy")) {
			byte[] path = argument.getBytes(StandardCharsets.US_ASCII);
			send(REST_PROXY_REQUEST, 0, ByteBuffer.allocate(2 + path.length).putShort(nextRequestId++).put(path).array());
		} else if (words[0].equals("verifysession")) {
			String[] ids = argument.split(" ");
			byte[] session = (ids[0].equals("last") ? lastCheckSessionId : ids[0]).getBytes(StandardCharsets.US_ASCII);
			byte[] ldId = (ids.length > 1 ? ids[1] : "1").getBytes(StandardCharsets.US_ASCII);
			send(VERIFY_SESSION, sessionId, ByteBuffer.allocate(4 + session.length + ldId.length)
					.putShort((short) session.length).put(session).put((byte) 1).put((byte) ldId.length).put(ldId).array());
		} else if (words[0].equals("keysign")) {
			pending.put(sessionId, argument.getBytes(StandardCharsets.US_ASCII));
			send(KEY_SIGN, sessionId, argument.getBytes(StandardCharsets.US_ASCII));
		} else if (words[0].equals("keydecrypt")) {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, serverKey);
			send(KEY_DECRYPT, sessionId, cipher.doFinal(argument.getBytes(StandardCharsets.US_ASCII)));
		} else if (words[0].equals("keydhm")) {
			BigInteger y = new BigInteger(DH_P.bitLength() - 1, random);
			pending.put(sessionId, y);
			ByteBuffer request = ByteBuffer.allocate(512);
			for (BigInteger number : new BigInteger[] { DH_P, DH_G, DH_G.modPow(y, DH_P) }) {
				byte[] bytes = number.toByteArray();
				request.putShort((short) bytes.length).put(bytes);
			}
			send(KEY_DHM, sessionId, Arrays.copyOf(request.array(), request.position()));
		} else if (words[0].equals("quit")) {
			close();
		} else if (!line.isEmpty()) {
			out.println("Commands: logs TEXT | restproxy PATH | verifysession JSESSIONID|last [LDID] | keysign TEXT | "
					+ "keydecrypt TEXT | keydhm | quit");
		}
	}

	synchronized void send(int tag, long sessionId, byte[] data) {
		try {
			byte[] frame = frame(tag, sessionId, data);
			if (aesKey != null) {
				byte[] iv = new byte[16];
				random.nextBytes(iv);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
				byte[] encrypted = cipher.doFinal(frame);
				frame = frame(ENCRYPTED, 0, ByteBuffer.allocate(16 + encrypted.length).put(iv).put(encrypted).array());
			}
			output.write(frame);
			output.flush();
		} catch (Exception e) {
			out.println("Cannot send tag " + tag + ": " + e);
		}
	}

	static byte[] frame(int tag, long sessionId, byte[] data) {
		int length = data == null ? 0 : data.length;
		ByteBuffer frame = ByteBuffer.allocate(8 + length);
		frame.put((byte) 0x97).put((byte) tag).putShort((short) length).putInt((int) sessionId);
		if (data != null) {
			frame.put(data);
		}
		return frame.array();
	}

	private void readFrames() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (running) {
				byte[] header = new byte[8];
				in.readFully(header);
				byte[] data = new byte[Utility.byteArrayToInt(header, 2, 2)];
				in.readFully(data);
				received(header[1] & 0xFF, Utility.byteArrayToInt(header, 4, 4) & 0xFFFFFFFFL, data);
			}
		} catch (Exception e) {
			if (running) {
				out.println("Connection closed by the server");
			}
		}
		running = false;
	}

	private void received(int tag, long sessionId, byte[] data) throws Exception {
		switch (tag) {
		case ENCRYPTED:
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(data, 0, 16));
			ByteBuffer frames = ByteBuffer.wrap(cipher.doFinal(data, 16, data.length - 16));
			while (frames.remaining() >= 8) {
				int innerTag = frames.get(frames.position() + 1) & 0xFF;
				long innerSession = frames.getInt(frames.position() + 4) & 0xFFFFFFFFL;
				byte[] inner = new byte[frames.getShort(frames.position() + 2) & 0xFFFF];
				frames.position(frames.position() + 8);
				frames.get(inner);
				received(innerTag, innerSession, inner);
			}
			break;
		case VERIFY:
			if (aesKey == null) {
				out.println("Verify: signed salt checks out: " + verifySignature((byte[]) pending.get(-1L), data));
			} else {
				out.println("Verify: encrypted, with " + (data.length - 32) + " bytes of certificates");
			}
			send(VERIFY_RESPONSE, 0, null);
			out.println("Verified as " + mac);
			break;
		case VERIFY_TLS:
			int signatureLength = signatureLength();
			out.println("VerifyTls: signed salt checks out: "
					+ verifySignature((byte[]) pending.get(-1L), Arrays.copyOf(data, signatureLength)));
			setServerPublicKey(Arrays.copyOfRange(data, signatureLength, signatureLength + 32));
			send(VERIFY_RESPONSE, 0, null);
			out.println("Verified as " + mac + " over AES");
			break;
		case ENCRYPTION_RESPONSE:
			byte[] serverPublicKey = Arrays.copyOf(data, 32);
			out.println("EncryptionResponse: signed key checks out: "
					+ verifySignature(serverPublicKey, Arrays.copyOfRange(data, 32, data.length)));
			setServerPublicKey(serverPublicKey);
			send(HELLO, 0, hello());
			break;
		case KEEPALIVE_RESPONSE:
			out.println("KeepAliveResponse");
			break;
		case RESET:
		case FORCE_UPGRADE:
			out.println(tag == RESET ? "Reset requested, closing" : "Force upgrade requested, closing");
			sleep(options.getInt("latency", 50));
			close();
			break;
		case ECHO:
			send(ECHO, sessionId, data);
			break;
		case CONFIGURE_LOGS:
			out.println("Logger configuration: " + new String(data, StandardCharsets.US_ASCII));
			send(STATUS, sessionId, new byte[] { 0 });
			break;
		case EXEC_CMD:
			execute(sessionId, new String(data, StandardCharsets.US_ASCII));
			break;
		case ICE_START:
			iceCandidates(sessionId, data);
			break;
		case TCP_OVER_UDP:
			DatagramSocket tunnel = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
			int firstPort = tunnel.getLocalPort() + 1;
			send(TCP_OVER_UDP + 1, sessionId, ByteBuffer.allocate(10).putShort((short) tunnel.getLocalPort())
					.putShort((short) firstPort).putShort((short) (firstPort + 10))
					.put(Utility.ipAddressToByteArray(options.get("ip", "127.0.0.1"))).array());
			tunnel.close();
			send(STATUS, sessionId, new byte[] { 0 });
			break;
		case SETUP_FORWARDING:
			setUpForwarding(sessionId, ByteBuffer.wrap(data).getShort() & 0xFFFF);
			break;
		case REMOVE_FORWARDING:
			HttpsServer forwarding = forwardings.remove(sessionId);
			if (forwarding != null) {
				forwarding.stop(0);
			}
			out.println("Forwarding removed");
			break;
		case VERIFY_SESSION_RESPONSE:
			ByteBuffer answer = ByteBuffer.wrap(data);
			out.println("VerifySessionResponse: " + (answer.getShort() == 0 ? "success "
					+ Utility.byteArrayToString(data, 2, 4, ".") + ":" + (answer.getShort(6) & 0xFFFF) : "failure"));
			break;
		case REST_PROXY_RESPONSE:
			out.println("RestProxyResponse " + ByteBuffer.wrap(data).getShort() + ": "
					+ new String(data, 2, data.length - 2, StandardCharsets.UTF_8));
			break;
		case KEY_SIGN + 1:
			out.println("KeySignResponse: signature checks out: " + verifySignature((byte[]) pending.remove(sessionId), data));
			break;
		case KEY_DECRYPT + 1:
			out.println("KeyDecryptResponse: " + new String(data, StandardCharsets.US_ASCII));
			break;
		case KEY_DHM + 1:
			ByteBuffer numbers = ByteBuffer.wrap(data);
			BigInteger gx = readNumber(numbers);
			BigInteger secret = readNumber(numbers);
			out.println("KeyDhmCalcSecretResponse: shared secret matches: "
					+ gx.modPow((BigInteger) pending.remove(sessionId), DH_P).equals(secret));
			break;
		case UDP_BIND:
		case UDP_SEND:
		case UDP_CLOSE:
			udp(tag, sessionId, data);
			break;
		case STATUS:
			if (data.length > 0 && data[0] != 0) {
				out.println("Status " + data[0] + " on session " + sessionId);
			}
			break;
		default:
			if (tag >= TCP_CONNECT && tag <= TCP_CLOSE + 3) {
				tcp(tag, sessionId, data);
			} else {
				out.println("Unhandled tag " + tag + " on session " + sessionId);
			}
		}
	}

	private void setServerPublicKey(byte[] serverPublicKey) {
		byte[] shared = new byte[32];
		Curve25519.curve(shared, privateKey, serverPublicKey);
		aesKey = new SecretKeySpec(shared, 0, 16, "AES");
	}

	private int signatureLength() {
		return serverKey instanceof RSAPublicKey ? (((RSAPublicKey) serverKey).getModulus().bitLength() + 7) / 8 : 256;
	}

	private Object verifySignature(byte[] message, byte[] signature) throws Exception {
		if (serverKey == null) {
			return "unknown (no --cert given)";
		}
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(serverKey);
		verifier.update(message);
		return verifier.verify(signature);
	}

	private static BigInteger readNumber(ByteBuffer buffer) {
		byte[] number = new byte[buffer.getShort() & 0xFFFF];
		buffer.get(number);
		return new BigInteger(1, number);
	}

	private void execute(final long sessionId, final String command) {
		thread("exec", new Runnable() {
			public void run() {
				try {
					Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
					byte[] buffer = new byte[1024];
					int read;
					InputStream in = process.getInputStream();
					while ((read = in.read(buffer)) > 0) {
						send(EXEC_OUTPUT, sessionId, Arrays.copyOf(buffer, read));
					}
					send(EXEC_STATUS, sessionId, Utility.intToByteArray(process.waitFor()));
					out.println("Executed: " + command);
				} catch (Exception e) {
					send(STATUS, sessionId, new byte[] { 1 });
				}
			}
		});
	}

	private void iceCandidates(long sessionId, byte[] data) throws Exception {
		String stun = Utility.byteArrayToString(data, 0, 4, ".") + ":" + Utility.byteArrayToInt(data, 4, 2);
		String turn = Utility.byteArrayToString(data, 6, 4, ".") + ":" + Utility.byteArrayToInt(data, 10, 2);
		String remote = Utility.byteArrayASCIIToString(data, 44);
		DatagramSocket port = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int first = port.getLocalPort();
		port.close();
		String candidates = "host " + options.get("ip", "127.0.0.1") + ":" + first + ";srflx " + stun + ";relay " + turn
				+ ";user " + Utility.byteArrayASCIIToString(data, 12, 16) + ";for " + remote;
		byte[] text = candidates.getBytes(StandardCharsets.US_ASCII);
		send(ICE_CAND, sessionId, ByteBuffer.allocate(4 + text.length).putShort((short) first)
				.putShort((short) (first + 9)).put(text).array());
	}

	private void setUpForwarding(long sessionId, int port) throws Exception {
		short status = 0;
		String keystore = options.get("https-keystore", null);
		if (keystore != null) {
			try {
				forwardings.put(sessionId, verificationServer(keystore, port));
			} catch (java.net.BindException e) {
				status = 718; // the port is taken: a conflicting mapping
			}
		}
		out.println("Forwarding port " + port + ": status " + status);
		send(FORWARDING_STATUS, sessionId, ByteBuffer.allocate(6).putShort(status)
				.put(Utility.ipAddressToByteArray(options.get("ip", "127.0.0.1"))).array());
	}

	/** Answers the server's https check of a forwarded port, as the device's web server would. */
	private HttpsServer verificationServer(String keystore, int port) throws Exception {
		char[] password = options.get("https-password", "changeit").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(keystore), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/verify", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			lastCheckSessionId = query.replaceAll(".*JSESSIONID=([^&]*).*", "$1");
			out.println("Forwarding check: JSESSIONID=" + lastCheckSessionId);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	private void tcp(int tag, final long sessionId, byte[] data) throws Exception {
		Socket connection;
		synchronized (tcpSessions) {
			connection = tcpSessions.get(sessionId);
		}
		if (tag == TCP_CONNECT) {
			final String host = Utility.byteArrayToInt(data, 4, 2) != 0 ? Utility.byteArrayToString(data, 0, 4, ".")
					: Utility.byteArrayASCIIToString(data, 6);
			final int port = Utility.byteArrayToInt(data, 4, 2) != 0 ? Utility.byteArrayToInt(data, 4, 2) : 80;
			thread("tcp", new Runnable() {
				public void run() {
					proxyConnection(sessionId, host, port);
				}
			});
		} else if (tag == TCP_SEND && connection != null) {
			connection.getOutputStream().write(data);
			send(STATUS, sessionId, new byte[] { 0 });
		} else if (tag == TCP_CLOSE) {
			synchronized (tcpSessions) {
				tcpSessions.remove(sessionId);
			}
			if (connection != null) {
				connection.close();
			}
			send(STATUS, sessionId, new byte[] { 0 });
		}
	}

	private void proxyConnection(long sessionId, String host, int port) {
		Socket connection;
		sleep(options.getInt("latency", 50));
		try {
			connection = new Socket(host, port);
		} catch (Exception e) {
			send(TCP_ERROR, sessionId, null);
			return;
		}
		synchronized (tcpSessions) {
			tcpSessions.put(sessionId, connection);
		}
		send(TCP_ACCEPTED, sessionId, null);
		try {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = connection.getInputStream().read(buffer)) > 0) {
				send(TCP_RECEIVED, sessionId, Arrays.copyOf(buffer, read));
			}
		} catch (Exception e) {
		}
		synchronized (tcpSessions) {
			if (tcpSessions.remove(sessionId) == null) {
				return; // closed by the server
			}
		}
		send(TCP_CLOSED, sessionId, null);
	}

	private void udp(int tag, final long sessionId, byte[] data) throws Exception {
		DatagramSocket datagrams;
		synchronized (udpSessions) {
			datagrams = udpSessions.remove(sessionId);
		}
		if (tag == UDP_CLOSE) {
			if (datagrams != null) {
				datagrams.close();
			}
			return;
		}
		if (datagrams == null) {
			InetAddress lan = InetAddress.getByName(options.get("lan", "127.0.0.1"));
			try {
				datagrams = new DatagramSocket(tag == UDP_BIND ? Utility.byteArrayToInt(data, 0, 2) : 0, lan);
			} catch (java.net.BindException e) {
				datagrams = new DatagramSocket(0, lan);
			}
			final DatagramSocket receiver = datagrams;
			thread("udp", new Runnable() {
				public void run() {
					receiveDatagrams(sessionId, receiver);
				}
			});
		}
		synchronized (udpSessions) {
			udpSessions.put(sessionId, datagrams);
		}
		if (tag == UDP_SEND) {
			int first = data[0] & 0xFF;
			// Broadcast and multicast go to the LAN address this device was given.
			String destination = first >= 224 ? options.get("lan", "127.0.0.1") : Utility.byteArrayToString(data, 0, 4, ".");
			datagrams.send(new DatagramPacket(data, 8, data.length - 8, InetAddress.getByName(destination),
					Utility.byteArrayToInt(data, 4, 2)));
		}
	}

	private void receiveDatagrams(long sessionId, DatagramSocket datagrams) {
		byte[] buffer = new byte[2048];
		try {
			while (running) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				datagrams.receive(packet);
				send(UDP_RECEIVED, sessionId, ByteBuffer.allocate(6 + packet.getLength())
						.put(packet.getAddress().getAddress()).putShort((short) packet.getPort())
						.put(buffer, 0, packet.getLength()).array());
			}
		} catch (Exception e) {
		}
	}

	private static void thread(String name, Runnable task) {
		Thread thread = new Thread(task, "device-" + name);
		thread.setDaemon(true);
		thread.start();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, read);
		}
		return bytes.toByteArray();
	}
}
