package belrabex.upnp;

import com.weldenor.gdserver.service.impl.HttpProxySessions;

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
	
	public UPnPAppHandler(UPnPAppCallback cb, UPnPAppTransmitter transmitter, HttpClient client, String id, String public_ip, boolean skipVerification, HttpProxySessions httpProxySessions) {
		callback = cb;
		this.transmitter = transmitter;
		this.client = client;
		this.id = id;
		this.public_ip = public_ip;
		this.skipVerification = skipVerification;
		this.httpProxySessions = httpProxySessions;
	}

	public boolean receivedData(int tag, byte[] data) {
		if (tag != 49 || data.length != 6) {
			log.error("GDClient responded with wrong tag or message size!");
			status_code = -1;
			forward_status = false;
		} else {
			ByteBuffer buf = ByteBuffer.wrap(data);
			status_code = buf.getShort();
			local_ip = Utility.byteArrayToString(data, 2, 4, ".");

			if (status_code != 0) {
				log.debug("Port mapping error: " + status_code);
				forward_status = false;
			} else {
				if (!skipVerification){
					log.trace("Executing upnp verification...");
					Thread thread = new Thread()
				    {
				    	public void run() {
				    		testForwarding(id, tested_port);
				    	}
				    };
				    thread.setName("upnpVerify");
				    thread.start();
					return false;
				} else {
					log.trace("Skipping upnp verification...");
					forward_status = true;
				}
			}
		}

		if (callback != null) {
			callback.forwardingStatus(this, forward_status);
		}

		return true;
	}

	private void testForwarding(String id, short port) {
		forward_status = forwardingWorks(id, port);
		if (callback != null) {
			callback.forwardingStatus(this, forward_status);
		}
		if (!forward_status) {
			try {
				/* close port mapping */
				transmitter.sendData(this, 52, null);
			} catch (UPnPAppTransmitter.SendException e) {
				log.debug("failed to remove forwarding for device " + getId() + " on port " + getTestedPort());
			}
		}
		transmitter.closeSession();
	}

	public int getStatusCode() {
		return status_code;
	}

	public boolean getForwardStatus() {
		return forward_status;
	}

	public short getTestedPort() {
		return tested_port;
	}

	public String getLocalIp() {
		return local_ip;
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
			httpget.setHeader("Connection", "close");
			// Create a response handler
			ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {

				public Boolean handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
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

	private String getUri(short port, String id, Integer gcId) {
		// example:
		// https://203.0.113.10:8974/verify?mac=XXXXXXXXXXX&SERVICE=VERIFY&GC_ID=YYYYYYYY&JSESSIONID=ZZZZZZZZZZZZZZZZZ
		StringBuilder uri = new StringBuilder();
		uri.append("https://");
		uri.append(public_ip).append(":").append(port).append("/verify");
		uri.append("?mac=").append(id);
		uri.append("&SERVICE=VERIFY");
		uri.append("&GC_ID=").append(gcId);
		uri.append("&JSESSIONID=").append(httpProxySessions.generate());
		return uri.toString();
	}

	public void setupForwarding(short port) throws UPnPAppTransmitter.SendException {
		ByteBuffer buf = ByteBuffer.allocate(2);
		buf.putShort(port);
		transmitter.sendData(this, 48, buf.array());
		tested_port = port;
	}

	public String getId() {
		return id;
	}

	public String getPublicIp() {
		return public_ip;
	}

	private UPnPAppCallback callback = null;
	private UPnPAppTransmitter transmitter = null;
	private static Logger log = Logger.getLogger(UPnPAppHandler.class);
	private int status_code = -1;
	private boolean forward_status = false;
	private short tested_port = 0;
	private String local_ip = null;
	private String public_ip = null;
	private String id = null;
	HttpClient client = null;
	private boolean skipVerification=false;
	private HttpProxySessions httpProxySessions;
}
