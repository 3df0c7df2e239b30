/*
 * Runs one UPnP forwarding attempt for a device. setupForwarding sends the port to the gateway,
 * and receivedData parses the gateway's 6-byte answer. Unless verification is skipped, a
 * background thread then checks the port from outside with an HTTPS GET to the device's public IP.
 * The outcome is kept in statusCode, forwardStatus and localIp and passed to the UPnPAppCallback,
 * and a failed check asks the gateway to remove the mapping. The transmitter carries all gateway
 * traffic and closes the session at the end.
 */
package belrabex.upnp;

import com.weldenor.gdserver.service.impl.HttpProxySessions;

import belrabex.GatewayDeviceConnection;
import belrabex.Utility;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;

class UPnPAppHandler {
	
	public UPnPAppHandler(UPnPAppCallback cb, UPnPAppTransmitter transmitter, HttpClient client, String id, String publicIp, boolean skipVerification, HttpProxySessions httpProxySessions) {
		callback = cb;
		this.transmitter = transmitter;
		this.client = client;
		this.id = id;
		this.publicIp = publicIp;
		this.skipVerification = skipVerification;
		this.httpProxySessions = httpProxySessions;
	}

	public boolean receivedData(int tag, byte[] data) {
		// A wrong tag or size counts as a failure with status -1; it is still reported, and
		// returning true lets the owner close the session.
		if (tag != GatewayDeviceConnection.SetupForwardingStatusTag || data.length != 6) {
			log.error("GDClient responded with wrong tag or message size!");
			statusCode = -1;
			forwardStatus = false;
		} else {
			ByteBuffer buf = ByteBuffer.wrap(data);
			// The first two bytes are a big-endian signed status, so 0x00 0x00 means success and
			// 0xFF 0xFF reads as -1; the last four bytes become the local IP with dot separators.
			statusCode = buf.getShort();
			localIp = Utility.byteArrayToString(data, 2, 4, ".");

			if (statusCode != 0) {
				log.debug("Port mapping error: " + statusCode);
				forwardStatus = false;
			} else {
				if (!skipVerification){
					log.trace("Executing upnp verification...");
					Thread thread = new Thread()
				    {
				    	public void run() {
				    		testForwarding(id, testedPort);
				    	}
				    };
				    thread.setName("upnpVerify");
				    thread.start();
					// Returning false keeps the session open, because the thread reports the
					// result and closes the session itself.
					return false;
				} else {
					log.trace("Skipping upnp verification...");
					forwardStatus = true;
				}
			}
		}

		// Reached for errors and for skipped verification; both are final results, so returning
		// true tells the caller to close the session.
		if (callback != null) {
			callback.forwardingStatus(this, forwardStatus);
		}

		return true;
	}

	private void testForwarding(String id, short port) {
		// Runs on the upnpVerify thread, and the callback hears the result before any cleanup.
		forwardStatus = forwardingWorks(id, port);
		if (callback != null) {
			callback.forwardingStatus(this, forwardStatus);
		}
		// A failed check sends RemoveForwardingTag with no payload so the gateway drops the
		// mapping. A send failure is only logged, and the session is closed either way.
		if (!forwardStatus) {
			try {
				/* close port mapping */
				transmitter.sendData(this, GatewayDeviceConnection.RemoveForwardingTag, null);
			} catch (UPnPAppTransmitter.SendException e) {
				log.debug("failed to remove forwarding for device " + getId() + " on port " + getTestedPort());
			}
		}
		transmitter.closeSession();
	}

	public int getStatusCode() {
		return statusCode;
	}

	public boolean getForwardStatus() {
		return forwardStatus;
	}

	public short getTestedPort() {
		return testedPort;
	}

	public String getLocalIp() {
		return localIp;
	}

	public boolean forwardingWorks(String id, short port) {
		try {
			Integer gcId = getGcId(id);
			if (gcId == null) {
				log.warn("Not found gcId for id=" + id + ".");
				return false;
			}
			String uri = getUri(port, id, gcId);
			log.info("checking forwarding for url = " + uri);
			HttpGet httpget = new HttpGet(new URI(uri));
			// Asks the device to end the connection after this single response.
			httpget.setHeader("Connection", "close");
			// Create a response handler
			ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {

				public Boolean handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
					// Only status 200 counts as reachable; any other code gives false here, and
					// other exceptions give false in the catch below.
					if (response.getStatusLine().getStatusCode() == 200) {
						return true;
					} else {
						return false;
					}
				}
			};
			return client.execute(httpget, responseHandler);
		} catch (SSLPeerUnverifiedException e) {
			// the peer answered the TLS handshake, so the port is reachable
			return true;
		} catch (Exception e) {
			log.debug("Connection error: " + e.getMessage());
			return false;
		}
	}

	private Integer getGcId(String mac) {
		// TODO implement it
		return 0;
	}

	/**
	 * Builds the verification URL from the stored public IP, the tested port, the device id as
	 * mac, the gcId and a fresh session id from httpProxySessions.
	 */
	private String getUri(short port, String id, Integer gcId) {
		// example:
		// https://203.0.113.10:8974/verify?mac=XXXXXXXXXXX&SERVICE=VERIFY&GC_ID=YYYYYYYY&JSESSIONID=ZZZZZZZZZZZZZZZZZ
		StringBuilder uri = new StringBuilder();
		uri.append("https://");
		uri.append(publicIp).append(":").append(port).append("/verify");
		uri.append("?mac=").append(id);
		uri.append("&SERVICE=VERIFY");
		uri.append("&GC_ID=").append(gcId);
		uri.append("&JSESSIONID=").append(httpProxySessions.generate());
		return uri.toString();
	}

	public void setupForwarding(short port) throws UPnPAppTransmitter.SendException {
		// The port goes out as two big-endian bytes, so 8080 is sent as 0x1F 0x90. testedPort is
		// set only after the send succeeds, so a failed send leaves the previous value.
		ByteBuffer buf = ByteBuffer.allocate(2);
		buf.putShort(port);
		transmitter.sendData(this, GatewayDeviceConnection.SetupForwardingTag, buf.array());
		testedPort = port;
	}

	public String getId() {
		return id;
	}

	public String getPublicIp() {
		return publicIp;
	}

	private UPnPAppCallback callback = null;
	private UPnPAppTransmitter transmitter = null;
	private static Logger log = Logger.getLogger(UPnPAppHandler.class);
	/**
	 * Starts at -1 and stays so until the gateway answers; forwardStatus stays false until a
	 * success.
	 */
	private int statusCode = -1;
	private boolean forwardStatus = false;
	private short testedPort = 0;
	private String localIp = null;
	private String publicIp = null;
	private String id = null;
	HttpClient client = null;
	private boolean skipVerification=false;
	private HttpProxySessions httpProxySessions;
}
