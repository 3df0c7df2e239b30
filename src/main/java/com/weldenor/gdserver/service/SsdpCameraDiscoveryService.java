/*
 * Finds cameras of one make on a gateway client's LAN with SSDP. discover opens a UDP proxy
 * session for that client, sends one M-SEARCH, then blocks in the inner discoverer until activity
 * stops. Each reply with an HTTP status line starts a worker thread. The worker fetches the
 * LOCATION description through the TCP proxy and parses it as XML; if the manufacturer matches, it
 * adds a device built from the MAC tag and the presentationURL host. Subclasses supply the
 * manufacturer, the MAC tag and the search target, while the session id, XML builder and
 * last-activity time are shared by discover, the receive callback and the workers.
 */
package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;
import com.weldenor.gdserver.util.Utils;

import belrabex.GDErrorCode;
import belrabex.HTTPClient.HTTPClientService;
import belrabex.UDPProxy.UDPProxyInterface;
import belrabex.UDPProxy.UDPProxyResponseInterface;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebResult;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.w3c.dom.Document;

public abstract class SsdpCameraDiscoveryService implements
		CameraDiscoveryService {

	private long ssdpAddress;
	private int ssdpSrcPort;
	private int ssdpDestPort;

	/**
	 * Used in milliseconds both as the length of each sleep in getDevices and as the quiet period
	 * that ends collection.
	 */
	private static final int TIMEOUT = 5000;

	private UDPProxyInterface udpProxy;
	/**
	 * Set by discover and read by the discoverer, which closes this session when collection ends.
	 */
	private long udpProxySessionId;

	private HTTPClientServiceFactory httpClientServiceFactory;
	
	private DocumentBuilderFactory documentBuilderFactory;
	private DocumentBuilder documentBuilder;
	
	private Pattern pattern;

	@Value("${ssdp.address:EFFFFFFA}")
	public void setSsdpAddress(String ssdpAddress) {
		// The property is read as base-16 text, so for example "ff" would give 255.
		this.ssdpAddress = new BigInteger(ssdpAddress, 16).longValue();
	}

	@Value("${ssdp.srcPort:1901}")
	public void setSsdpSrcPort(int ssdpSrcPort) {
		this.ssdpSrcPort = ssdpSrcPort;
	}

	@Value("${ssdp.destPort:1900}")
	public void setSsdpDestPort(int ssdpDestPort) {
		this.ssdpDestPort = ssdpDestPort;
	}

	/**
	 * Receives the datagrams of one discover call and collects devices. It tracks the last time a
	 * reply arrived or a worker finished.
	 */
	private class SsdpCameraDiscoverer implements UDPProxyResponseInterface {

		String gatewayClientMac;
		List<DiscoveredLanDevice> devices;
		long lastActivityTs;

		SsdpCameraDiscoverer(String gatewayClientMac) {
			devices = new LinkedList<DiscoveredLanDevice>();
			this.gatewayClientMac = gatewayClientMac;
			lastActivityTs = System.currentTimeMillis();
		}

		List<DiscoveredLanDevice> getDevices() {
			// Each round sleeps 5000 ms, then stops once 5000 ms have passed with no activity. For
			// example, a reply at 3 s leaves only 2 s quiet at the 5 s check, so the loop sleeps
			// again and stops at 10 s. The wait therefore lasts at least 5 s, and an interrupt
			// ends it at once.
			while (true) {
				log.debug("waiting for discoveries to finish");
				try {
					Thread.sleep(TIMEOUT);
				} catch (InterruptedException e) {
					break;
				}
				if ((System.currentTimeMillis() - lastActivityTs) >= TIMEOUT) {
					break;
				}
			}
			log.debug("returning results: " + devices.size());
			// On this path the discoverer closes the session that discover opened.
			udpProxy.close(udpProxySessionId);
			return devices;
		}

		@Override
		public void received(int srcAddress, int srcPort, byte[] data) {
			String response = new String(data);
			log.debug("Received SSDP response: " + response);
			boolean handleResponse = false;
			// Only replies whose first four characters are "HTTP", as in an M-SEARCH answer's
			// status line, are used. Other packets, such as NOTIFY, are logged and ignored.
			if ("HTTP".equals(response.substring(0, 4))) {
				handleResponse = true;
			} else {
				log.debug("Invalid packet, probably SSDP NOTIFY");
			}
			if (handleResponse) {
				// A reply restarts the quiet period in getDevices, and the worker restarts it
				// again when it finishes.
				lastActivityTs = System.currentTimeMillis();
				startHTTPWorkerThread(response);
			}
		}

		private void startHTTPWorkerThread(final String response) {
			Thread workerThread = new Thread() {
				@Override
				public void run() {
					Document document;
					Matcher matcher = pattern.matcher(response);
					if (matcher.find()) {
						String location = response.substring(matcher.start() + 9, matcher.end());
						log.debug("LOCATION is: " + location);
						try {
							// The description is fetched through the TCP proxy, addressed by the
							// gateway client MAC, with the factory's default timeout.
							HTTPClientService httpClientService = httpClientServiceFactory.getInstance(HttpCommand.ConnectionType.TCP_PROXY);
							HTTPClientServiceResult httpResponse = httpClientService.get(gatewayClientMac, new URL(location));
							log.debug("HTTP response code: " + httpResponse.getStatusCode());
							String xmlResponse = httpResponse.getBodyAsText();
							// Workers of several responders run at once; the builder and the list are
							// used by one of them at a time.
							synchronized (documentBuilder) {
								document = documentBuilder.parse(new ByteArrayInputStream(xmlResponse.getBytes()));
							}
							synchronized (devices) {
								devices.add(createDiscoveredLanDevice(document));
							}
						} catch (Exception e) {
							// nieistotne
						}
					} else {
						log.warn("LOCATION not found in SSDP response");
					}
					// Set on every path, success or failure, so a finished worker also extends the
					// wait in getDevices.
					lastActivityTs = System.currentTimeMillis();
				}
			};
			workerThread.start();
		}

		private DiscoveredLanDevice createDiscoveredLanDevice(Document document) throws Exception {
			// The manufacturer must equal getManufacturer() exactly, case included. A mismatch
			// throws, and the worker's catch turns that into a skipped reply.
			String manufacturer = document.getElementsByTagName("manufacturer").item(0).getTextContent();
			String expectedManufacturer = getManufacturer();
			if (!expectedManufacturer.equals(manufacturer)) {
				throw new RuntimeException("camera manufacturer doesn't match, got " + manufacturer + ", expecting " + expectedManufacturer);
			}
			// The subclass names the element that holds the MAC. Its text goes through
			// Utils.formatMacAddress before being compared with devices already listed.
			String serialNumber = document.getElementsByTagName(getXmlTagNameWithMacAddress()).item(0).getTextContent();
			String macAddress = Utils.formatMacAddress(serialNumber);
			URL url = new URL(document.getElementsByTagName("presentationURL").item(0).getTextContent());
			// A second answer from a camera whose MAC is already listed is rejected by throwing.
			for (DiscoveredLanDevice device : devices) {
				if (device.getMac().equals(macAddress)) {
					throw new RuntimeException("duplicate device");
				}
			}
			log.debug("Found device with MAC " + macAddress + " at IP address " + url.getHost());
			// The address is the host of presentationURL, and the port is set to 80 whatever port
			// that URL names.
			DiscoveredLanDevice device = new DiscoveredLanDevice(macAddress, url.getHost(), "");
			device.setPort(80);
			return device;
		}

		@Override
		public void deviceDisconnected(long sessionId) {
		}	
	};
	
	public SsdpCameraDiscoveryService(UDPProxyInterface udpProxy) {
		this.udpProxy = udpProxy;
		this.documentBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			// device responses must not pull in external entities or DTDs
			this.documentBuilderFactory.setExpandEntityReferences(false);
			this.documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			this.documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			this.documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			this.documentBuilder = this.documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		// Matches from "Location:" to the end of its line in any letter case. MULTILINE lets $
		// match at each line end rather than only at the end of the reply.
		this.pattern = Pattern.compile("Location:.+?$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	}

	protected abstract String getXmlTagNameWithMacAddress();

	protected abstract String getManufacturer();
	
	@Autowired
	@Required
	public void setHttpClientServiceFactory(
			HTTPClientServiceFactory httpClientServiceFactory) {
		this.httpClientServiceFactory = httpClientServiceFactory;
	}

	/**
	 * Search target returned by both the Compro and Edimax subclasses.
	 */
	public final String UPNP_SCHEMA_DEVICE_TYPE_BASIC = "urn:schemas-upnp-org:service:BasicService:1";
	
	protected abstract String getUpnpDeviceTypeSchema();

	protected Logger log = Logger.getLogger(SsdpCameraDiscoveryService.class);

	@Override
	@WebResult(name = "devices")
	public List<DiscoveredLanDevice> discover(String gatewayClientMac) {
		SsdpCameraDiscoverer discoverer = new SsdpCameraDiscoverer(gatewayClientMac);
		// Stored in a field so the discoverer can close the session later. A returned 0 means no
		// session exists, and an empty list is returned.
		this.udpProxySessionId = udpProxy.createSession(gatewayClientMac, discoverer);
		if (udpProxySessionId == 0) {
			log.debug("cannot start UDP proxy session");
			return new LinkedList<DiscoveredLanDevice>();
		}
		// Binds the session to ssdpSrcPort (1901 by default), the port the search is sent from.
		udpProxy.bind(udpProxySessionId, ssdpSrcPort);
		// The ST line comes from the subclass. MX 3 lets responders spread their answers over up
		// to 3 seconds, inside the 5-second quiet period.
		String datagram = "M-SEARCH * HTTP/1.1\r\n" + "HOST: 239.255.255.250:"
				+ ssdpDestPort + "\r\n" + "ST: " + getUpnpDeviceTypeSchema() + "\r\n"
				+ "MAN: \"ssdp:discover\"\r\n" + "MX: 3\r\n" + "\r\n"
				+ "\r\n";
		GDErrorCode errorCode = udpProxy.send(udpProxySessionId, ssdpAddress,
				ssdpDestPort, datagram.getBytes());
		// A failed send closes the session here, because getDevices, which otherwise closes it, is
		// never reached.
		if (errorCode != GDErrorCode.NoError) {
			log.debug("cannot sent datagram through UDP proxy");
			udpProxy.close(udpProxySessionId);
			return new LinkedList<DiscoveredLanDevice>();
		}
		// Blocks until replies and workers have been quiet for 5 seconds, then returns whatever
		// was collected.
		return discoverer.getDevices();
	}

}
