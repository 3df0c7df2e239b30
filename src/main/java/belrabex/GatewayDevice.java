/*
 * Holds the state of one connected gateway device: identity, addresses, version, last-alive time,
 * UPnP settings, key material and the sessions opened to it. The constructor derives a
 * supported-services bit mask from the reported version. Each is* or has* query tests one bit of
 * that mask, chosen by the ServiceType ordinal. disconnect takes the object lock and then the
 * sessions lock. It notifies the sender of each session that has one, then empties the list.
 */
package belrabex;

import java.util.ArrayList;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

public class GatewayDevice {

	/**
	 * Declaration order matters: each constant's ordinal is its bit position in supportedServices,
	 * so NAS is bit 0 and UpnpIgd is bit 4.
	 */
	private enum ServiceType {

		NAS, Gateway, Embedded, Stargate, UpnpIgd
	}

	public String mac;
	public String publicIpAddress;
	public String reportedIpAddress;
	public String localIpAddress = null;
	public final byte versionMajor;
	public final byte versionMinor;
	public short buildNo;
	public byte deviceType;
	public byte deviceHash;
	public long lastAlive;
	public Date connectedDate;
	ArrayList<Session> sessions = new ArrayList<Session>();
	private byte supportedServices = 0;
	private short upnpPort = 15800;
	private boolean upnpOldPort = false;
	/**
	 * Starts at construction time until setUpnpLastCheck replaces it.
	 */
	private long upnpLastCheck = System.currentTimeMillis();
	public boolean encryptedControlConnection = false;

	byte[] publicKey = new byte[32];
	byte[] sharedSecretKey = new byte[32];
	SecretKeySpec secretKey = null;

	/**
	 * Version 0.0 takes the fixed fallback mask, so a stub reports NAS, Gateway and UpnpIgd.
	 */
	static GatewayDevice createStub() {
		return new GatewayDevice("", "", "");
	}

	public GatewayDevice(String mac, String publicIpAddress, String localIpAddress) {
		this(mac, publicIpAddress, localIpAddress, (byte) 0, (byte) 0, (short) 0, (byte) 0, (byte) 0, (byte) 0);
	}

	public GatewayDevice(String mac, String publicIpAddress, String localIpAddress, byte versionMajor, byte versionMinor, short buildNo, byte deviceType, byte deviceHash, byte supportedServices) {
		this.mac = mac;
		this.publicIpAddress = publicIpAddress;
		this.localIpAddress = localIpAddress;
		this.versionMajor = versionMajor;
		this.versionMinor = versionMinor;
		this.buildNo = buildNo;
		this.deviceType = deviceType;
		this.deviceHash = deviceHash;
		connectedDate = new Date();

		// Versions up to 3.5 do not report their services; assume a fixed set
		if (versionMajor > 2 && !(versionMajor == 3 && versionMinor <= 5)) {
			// Example: 3.6 or 4.0 keep the passed mask, while 2.x and 3.0 through 3.5 get the
			// fixed one.
			this.supportedServices = supportedServices;
		} else {
			// 0x13 sets bits 0, 1 and 4, which are NAS, Gateway and UpnpIgd.
			this.supportedServices = 0x13;
		}
		// The liveness time counts from creation until the next updateAlive.
		updateAlive();
	}

	public synchronized void updateAlive() {
		lastAlive = System.currentTimeMillis();
	}

	/**
	 * Sessions with a null sender are skipped. Because the list is cleared afterwards, a second
	 * call notifies nobody.
	 */
	public synchronized void disconnect() {
		synchronized (sessions) {
			for (Session session : sessions) {
				if (session.sender != null) {
					session.sender.deviceDisconnected(session.deviceId);
				}
			}
			sessions.clear();
		}
	}

	public boolean isGateway() {
		return getServiceField(ServiceType.Gateway);
	}

	private boolean getServiceField(ServiceType type) {
		// Shifts the mask right by the ordinal and tests the low bit; for example 0x13 >> 4 is 1,
		// so hasUpnpIgd is true.
		if(((supportedServices >> type.ordinal()) & 1) == 1){
			return true;
		}
		return false;
	}

	public boolean isEmbedded() {
		return getServiceField(ServiceType.Embedded);
	}

	public boolean isNAS() {
		return getServiceField(ServiceType.NAS);
	}

	public boolean isStargate() {
		return getServiceField(ServiceType.Stargate);
	}

	public boolean hasUpnpIgd() {
		return getServiceField(ServiceType.UpnpIgd);
	}

	public String getMac() {
		return mac;
	}

	public String getPublicIpAddress() {
		return publicIpAddress;
	}

	public String getLocalIpAddress() {
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress) {
		this.localIpAddress = localIpAddress;
	}

	public int getVersionMajor() {
		return versionMajor;
	}

	public int getVersionMinor() {
		return versionMinor;
	}

	public int getBuildNo() {
		return buildNo;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public long getLastAlive() {
		return lastAlive;
	}

	public Date getConnectedDate() {
		return connectedDate;
	}

	public boolean isEncryptedControlConnection() {
		return encryptedControlConnection;
	}

	public short getUpnpPort() {
		return upnpPort;
	}

	public void setUpnpPort(short upnpPort) {
		this.upnpPort = upnpPort;
	}

	public boolean isUpnpOldPort() {
		return upnpOldPort;
	}

	public void setUpnpOldPort(boolean upnpOldPort) {
		this.upnpOldPort = upnpOldPort;
	}

	public long getUpnpLastCheck() {
		return upnpLastCheck;
	}

	public void setUpnpLastCheck(long upnpLastCheck) {
		this.upnpLastCheck = upnpLastCheck;
	}
}
