/*
 * Forwards a REST request from the gateway device to the internal REST service and returns the
 * answer to the device. start runs the HTTP GET on a new thread. getRestProxyPath builds the
 * target URL from restUrl, the given path and the device's mac, and sendResponse wraps the body
 * with the request id and sends it as a RestProxyResponse message. Any failure while building or
 * running the request leaves the body null, and the device then gets a reply carrying only the id.
 */
package belrabex.RestProxyHelper;

import belrabex.GatewayDeviceConnection;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

public class RestProxyHelper {

	private static Logger log = Logger.getLogger(RestProxyHelper.class);

	private String mac;
	private short id;
	private String path;
	private GatewayDeviceConnection gatewayDeviceConnection;
	private String restUrl;
	private HttpClient httpClient;
	private HttpGet httpget;
	private final int requestTimeoutMilliseconds = 5000;
	private final int socketTimeoutMilliseconds = 5000;

	public RestProxyHelper(String deviceId, short id, String path, GatewayDeviceConnection gatewayDeviceConnection, HttpClient httpClient, String restUrl) {
		this.mac = deviceId;
		this.id = id;
		this.path = path;
		this.gatewayDeviceConnection = gatewayDeviceConnection;
		this.httpClient = httpClient;
		this.restUrl = restUrl;
	}

	public void start() {

		// create thread and make rest call on it.
		Thread thread = new Thread() {

			@Override
			public void run() {

				HttpParams params = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(params, requestTimeoutMilliseconds); // Timeout Limit
				HttpConnectionParams.setSoTimeout(params, socketTimeoutMilliseconds);
				String response = null;

				try {

					httpget = new HttpGet(getRestProxyPath());
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					// BasicResponseHandler returns the body as a string and throws for status 300
					// and above, so those replies end in the catch block.
					response = httpClient.execute(httpget, responseHandler);

				} catch (Throwable e) {
					log.warn("Connection error: " + e.getMessage());
				} finally {
					// close the connection
					httpClient.getConnectionManager().shutdown();
				}

				// This runs after the finally block, so a reply is sent even when the request
				// failed; response is then null.
				sendResponse(response);
			}
		};

		thread.start();
	}

	protected String getRestProxyPath() {

		if (path.indexOf('#') >= 0) {
			throw new IllegalArgumentException("Invalid proxy path: " + path);
		}
		String resource = path;
		String query = null;
		int queryStart = path.indexOf('?');
		if (queryStart >= 0) {
			resource = path.substring(0, queryStart);
			query = path.substring(queryStart + 1);
		}

		String base = restUrl + "/internal/gd/restproxy";
		// URI decodes the path before the check, so an encoded "%2e%2e" segment is caught as "..".
		// URI.create throws IllegalArgumentException on malformed input, and the catch in start
		// also handles that.
		String decodedPath = URI.create(base + resource).getPath();
		if (decodedPath != null) {
			for (String segment : decodedPath.split("/")) {
				if (segment.equals("..")) {
					throw new IllegalArgumentException("Invalid proxy path: " + path);
				}
			}
		}

		StringBuilder builder = new StringBuilder();
		builder.append(base);
		builder.append(resource);
		builder.append('?');
		if (query != null) {
			for (String param : query.split("&")) {
				// Empty pieces from "&&" and any caller-supplied mac parameter are dropped, so the
				// mac appended below is the only one. Example: path "/x?a=1&mac=zz" with mac "m1"
				// gives base + "/x?a=1&mac=m1".
				if (param.isEmpty() || isMacParam(param)) {
					continue;
				}
				builder.append(param);
				builder.append('&');
			}
		}
		builder.append("mac=").append(mac);
		return builder.toString();
	}

	private static boolean isMacParam(String param) {
		// Only the name before '=' is compared. It is URL-decoded, trimmed and compared without
		// regard to case, so "MAC", " mac" and "%6Dac" all match.
		int eq = param.indexOf('=');
		String name = eq >= 0 ? param.substring(0, eq) : param;
		try {
			name = URLDecoder.decode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return name.trim().equalsIgnoreCase("mac");
	}

	protected void sendResponse(String response) {

		byte[] responseBytes = response != null ? response.getBytes() : new byte[0];
		// Layout: a 2-byte id in ByteBuffer's default big-endian order, then the body bytes in the
		// platform default charset; an empty body gives a 2-byte payload.
		ByteBuffer buffer = ByteBuffer.allocate(2 + responseBytes.length);
		buffer.putShort(id);
		// add rest of data if there is any
		buffer.put(responseBytes);
		// send payload
		gatewayDeviceConnection.sendSimple(GatewayDeviceConnection.RestProxyResponse, mac, buffer.array());
	}
}
