/*
 * Requests a TCP-over-UDP proxy on one device and reports the outcome. start opens a session with
 * this object as the receiver and sends a request with no payload, after which the connection
 * delivers replies to receivedData. A status reply prints success or failure and ends the session.
 * A tunnel response is decoded into ports and an address and printed.
 */
package tests;

import belrabex.GatewayDeviceConnection;
import belrabex.SenderInterface;
import belrabex.Utility;

public class TCPOverUDPTestApp implements SenderInterface {
	
	GatewayDeviceConnection gdc;
	String routerIP;
	/**
	 * The tag value that start sends.
	 */
	int TPTAG_TCPOVERUDP = 16;

	
	TCPOverUDPTestApp(GatewayDeviceConnection gdc, String ip) {
		this.gdc = gdc;
		this.routerIP = ip;
	}
	
	
	public void start() {

		long sessionId = this.gdc.createSession(this.routerIP, this);

		// A session id of zero is treated as failure, and nothing is sent.
		if(sessionId == 0) {
			System.out.println("Cannot create session for device " + this.routerIP);
			return;
		}
		
		this.gdc.send(TPTAG_TCPOVERUDP, sessionId, null);
	}
	
	public void deviceDisconnected(String deviceId) {
		System.out.println("Device " +  this.routerIP + " disconnected. TCP over UDP stopped.");
	}
	
	public void receivedData(String deviceId, int tag, long sessionId,
			byte[] data) {
		
		if(tag == GatewayDeviceConnection.StatusTag) {
			// A first byte of zero means the proxy started, and any other value means failure. An
			// empty array throws.
			if(data[0] == 0) {
				System.out.println("TCP over UDP proxy started for device " + this.routerIP);
			}
			else {
				System.out.println("Cannot start TCP over UDP proxy for device " + this.routerIP);
			}
			gdc.destroySession(sessionId);
		}
		else if(tag == GatewayDeviceConnection.TCPOverUDPTunResp) {

			// The tunnel response holds three two-byte fields at offsets 0, 2 and 4 and a
			// four-byte address at offset 6, so it needs at least 10 bytes. This branch leaves the
			// session open.
			int udpPort = Utility.byteArrayToInt(data, 0, 2);
			int portStart = Utility.byteArrayToInt(data, 2, 2);
			int portEnd = Utility.byteArrayToInt(data, 4, 2);
			int ip = Utility.byteArrayToInt(data, 6, 4);
			byte[] ipArray = Utility.intToByteArray(ip);
			
			String ipStr = "";
			
			for (int i = 0; i < 4; ++i) {
				// The mask prints each byte as 0 to 255; for example, byte -64 prints as 192.
				ipStr += (ipArray[i] & 0xFF);
				if(i != 3)
					ipStr += ".";
			}
			
			System.out.println("TCP over UDP tunnel parameters: remote UDP port: " + udpPort +
					", first local TCP port: " + portStart + ", last + 1: " + portEnd +
					", local ip: " + ipStr);
		}
		else
			System.out.println("TCP over UDP proxy: received message other than status (shouldn't happen)");
	}
	
}
