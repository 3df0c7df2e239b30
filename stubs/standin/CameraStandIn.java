/*
 * Stand-in for IP cameras on a gateway device's LAN (hardware). On 127.0.0.1 it answers Vivotek
 * discovery on UDP 10000, TRENDnet/NIPCA discovery on UDP 62976 and SSDP M-SEARCH on UDP 1900 for
 * Compro and Edimax cameras, whose description XML it serves over HTTP. Like a camera, its HTTP
 * server answers /protected only after HTTP digest authentication.
 *
 *   java -cp target/gdserver-3.1.6.jar standin.CameraStandIn [--http-port 8081] [--user admin]
 *        [--password secret] MAKE,MAC,IP,NAME ...      (MAKE: VIVOTEK, TRENDNET, COMPRO or EDIMAX)
 */
package standin;

import belrabex.Utility;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CameraStandIn {

	static final int VIVOTEK_PORT = 10000, NIPCA_PORT = 62976, SSDP_PORT = 1900;

	private final Options options;
	private final PrintStream out;
	private final List<String[]> cameras = new ArrayList<String[]>();
	private final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();
	private final String nonce = Long.toHexString(new SecureRandom().nextLong());
	private HttpServer http;

	public CameraStandIn(String[] args, PrintStream out) {
		this.options = new Options(args);
		this.out = out;
		for (String camera : options.arguments) {
			cameras.add(camera.split(",", 4));
		}
	}

	public static void main(String[] args) throws Exception {
		new CameraStandIn(args, System.out).start();
	}

	public void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", options.getInt("http-port", 8081)), 0);
		http.createContext("/", exchange -> {
			try {
				serve(exchange);
			} finally {
				exchange.close();
			}
		});
		http.start();
		for (final int port : new int[] { VIVOTEK_PORT, NIPCA_PORT, SSDP_PORT }) {
			final DatagramSocket socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress("127.0.0.1", port));
			sockets.add(socket);
			Thread thread = new Thread(() -> answer(socket, port), "camera-" + port);
			thread.setDaemon(true);
			thread.start();
		}
		out.println("Cameras " + options.arguments + " on 127.0.0.1, HTTP port " + http.getAddress().getPort());
	}

	public void stop() {
		http.stop(0);
		for (DatagramSocket socket : sockets) {
			socket.close();
		}
	}

	private void answer(DatagramSocket socket, int port) {
		byte[] buffer = new byte[2048];
		try {
			while (true) {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				socket.receive(request);
				String text = new String(buffer, 0, request.getLength(), StandardCharsets.US_ASCII);
				for (String[] camera : cameras) {
					byte[] reply = reply(port, camera, buffer, text);
					if (reply != null) {
						out.println(camera[0] + " " + camera[1] + " answers discovery from " + request.getSocketAddress());
						socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private byte[] reply(int port, String[] camera, byte[] request, String text) {
		byte[] mac = macBytes(camera[1]);
		byte[] ip = Utility.ipAddressToByteArray(camera[2]);
		byte[] name = camera[3].getBytes(StandardCharsets.US_ASCII);
		if (port == VIVOTEK_PORT && camera[0].equals("VIVOTEK") && request[0] == 0x01 && request[1] == 0x5E) {
			return ByteBuffer.allocate(5 + 2 + name.length + 8 + 6).put(new byte[] { 0x02, 0x5E, 0x01, 0x1C, 0x01 })
					.put((byte) 0x01).put((byte) name.length).put(name).put((byte) 0x02).put((byte) 6).put(mac)
					.put((byte) 0x03).put((byte) 4).put(ip).array();
		}
		if (port == NIPCA_PORT && camera[0].equals("TRENDNET") && (request[0] & 0xFF) == 0xFD) {
			ByteBuffer reply = ByteBuffer.allocate(334).order(ByteOrder.LITTLE_ENDIAN);
			reply.putShort(0, (short) 0xFEEE).putShort(4, (short) 0x00A1).putShort(18, (short) 1).putShort(20, (short) 312);
			reply.position(220);
			reply.put(mac).put(name, 0, Math.min(name.length, 63));
			reply.position(290);
			reply.put(ip).putShort((short) 80);
			return reply.array();
		}
		if (port == SSDP_PORT && (camera[0].equals("COMPRO") || camera[0].equals("EDIMAX")) && text.startsWith("M-SEARCH")) {
			String st = text.replaceAll("(?s).*\r\nST: ([^\r]*)\r\n.*", "$1");
			return ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:"
					+ http.getAddress().getPort() + "/" + camera[1].replace(":", "") + ".xml\r\nST: " + st
					+ "\r\nUSN: uuid:" + camera[1].replace(":", "") + "::" + st + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
		}
		return null;
	}

	private void serve(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		out.println("HTTP " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		if (path.equals("/protected")) {
			if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestMethod(),
					exchange.getRequestURI().toString())) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"camera\", nonce=\"" + nonce + "\", qop=\"auth\"");
				respond(exchange, 401, "authentication required");
			} else {
				respond(exchange, 200, "protected page of " + cameras.get(0)[3]);
			}
			return;
		}
		for (String[] camera : cameras) {
			if (path.equals("/" + camera[1].replace(":", "") + ".xml")) {
				boolean compro = camera[0].equals("COMPRO");
				respond(exchange, 200, "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
						+ "<friendlyName>" + camera[3] + "</friendlyName><manufacturer>" + (compro ? "Compro" : "EDIMAX")
						+ "</manufacturer><" + (compro ? "serialNumber" : "devicemac") + ">" + camera[1].replace(":", "")
						+ "</" + (compro ? "serialNumber" : "devicemac") + "><presentationURL>http://" + camera[2]
						+ "/</presentationURL></device></root>");
				return;
			}
		}
		respond(exchange, 404, "not found");
	}

	/** Checks an RFC 2617 digest answer to this camera's challenge. */
	private boolean authorized(String header, String method, String uri) {
		if (header == null || !header.startsWith("Digest ")) {
			return false;
		}
		Map<String, String> fields = new HashMap<String, String>();
		for (String field : header.substring(7).split(",")) {
			String[] pair = field.trim().split("=", 2);
			fields.put(pair[0], pair.length > 1 ? pair[1].replace("\"", "") : "");
		}
		String ha1 = Utility.generateMD5(options.get("user", "admin") + ":camera:" + options.get("password", "secret"));
		String ha2 = Utility.generateMD5(method + ":" + uri);
		String expected = Utility.generateMD5(ha1 + ":" + nonce + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":"
				+ fields.get("qop") + ":" + ha2);
		return nonce.equals(fields.get("nonce")) && expected.equals(fields.get("response"));
	}

	static void respond(HttpExchange exchange, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream output = exchange.getResponseBody();
		output.write(bytes);
		output.close();
	}

	private static byte[] macBytes(String mac) {
		byte[] bytes = new byte[6];
		String[] octets = mac.split(":");
		for (int i = 0; i < 6; i++) {
			bytes[i] = (byte) Integer.parseInt(octets[i], 16);
		}
		return bytes;
	}
}
