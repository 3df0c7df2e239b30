/*
 * Holds one session's public IP, local IP, server URL and two flags (registered and connected) in
 * compact form, and is Serializable so whole instances can be stored or sent. The IP strings are
 * turned into byte arrays by Utility when set and back into dotted strings when read. setServerUrl
 * packs scheme, host and port into seven bytes that getServerUrl rebuilds into a URL. The
 * connected flag starts true and gates getServerUrl: after setConnected(false) the URL reads as
 * null although its bytes are kept. equals and hashCode compare the stored arrays by content plus
 * both flags.
 */
package com.weldenor.gdserver.db.entity;

import belrabex.Utility;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class SessionEntity implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after the class is recompiled,
	 * as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 7601077234246104549L;
	private byte[] publicIp;
    private byte[] localIp;
    /**
     * Once set, holds seven bytes: the host at offsets 0 to 3, the port at 4 to 5 in big-endian
     * order, and 1 or 0 at offset 6 for https or http.
     */
    private byte[] serverUrl;
    private Boolean registered;
    /**
     * Starts true, so a new session reports its server URL. Only setConnected changes it, and it
     * is read only by getServerUrl, equals, hashCode and dump.
     */
    private Boolean connected = true;

    public SessionEntity() {}

    /**
     * Sends every value through its setter so the same conversions apply. A malformed serverUrl
     * surfaces as the IllegalArgumentException from setServerUrl.
     */
    public SessionEntity(String publicIp, String localIp, String serverUrl, Boolean registered) throws URISyntaxException {
        this();

        setPublicIp(publicIp);
        setLocalIp(localIp);
        setServerUrl(serverUrl);
        setRegistered(registered);
    }

    public String getPublicIp() {
        return Utility.byteArrayToString(publicIp, ".");
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = Utility.ipAddressToByteArray(publicIp);
    }

    public String getLocalIp() {
        return Utility.byteArrayToString(localIp, ".");
    }

    public void setLocalIp(String localIp) {
        this.localIp = Utility.ipAddressToByteArray(localIp);
    }

    /**
     * Returns null while disconnected even though the packed bytes remain, so a later
     * setConnected(true) brings the same URL back.
     */
    public String getServerUrl() {

        if (!connected) {
            // GD not connected
            return null;
        } else {
            // Reads the three parts at the offsets where setServerUrl writes them, so both methods
            // must change together if the layout changes.
            String ip = Utility.byteArrayToString(serverUrl, 0, 4, ".");
            int port = Utility.byteArrayToInt(serverUrl, 4, 2);
            boolean isHttps = Utility.byteArrayToInt(serverUrl, 6, 1) == 1;
            // The port is always written into the result, so a URL set without a port comes back
            // with 443 or 80 spelled out.
            return String.format("%s://%s:%d", isHttps ? "https" : "http", ip, port);
        }
    }

    public void setServerUrl(String serverUrl) {
        // An unparsable URL is refused with an IllegalArgumentException and leaves the previous
        // packed value unchanged, because the new array is assigned only after parsing succeeds.
        try {
            URI serverUri = new URI(serverUrl);
            String serverIp = serverUri.getHost();
            // A URL without a scheme counts as http.
            byte isHttps = (byte)("https".equals(serverUri.getScheme()) ? 1 : 0);
            // getPort returns -1 when the URL has no explicit port; the scheme's default is stored.
            int serverPort = serverUri.getPort() == -1 ? (isHttps == 1 ? 443 : 80) : serverUri.getPort();

            this.serverUrl = new byte[7]; // 4[ip] + 2[port] + 1[https]
            ByteBuffer buffer = ByteBuffer.wrap(this.serverUrl);
            buffer.put(Utility.ipAddressToByteArray(serverIp));
            // ByteBuffer writes the short in big-endian order: port 443 becomes 0x01 at offset 4
            // and 0xBB at offset 5.
            buffer.putShort((short)serverPort);
            buffer.put(isHttps);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid server URL: " + serverUrl, e);
        }
    }

    public boolean isRegistered() {
        // A null flag, as on an entity built with the no-argument constructor, counts as false
        // here, while getRegistered still returns null.
        return registered == null ? false : registered.booleanValue();
    }
    
    public Boolean getRegistered() {
        return registered;
    }

    public void setRegistered(Boolean registered) {
        this.registered = registered;
    }

    public void setConnected(boolean connected) {
		this.connected = connected;
	}


	/**
	 * Mixes all five fields with the usual multiplier 31. Arrays are hashed by content, so two
	 * entities holding equal bytes hash alike, which keeps this consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((localIp == null) ? 0 : Arrays.hashCode(localIp));
		result = prime * result + ((publicIp == null) ? 0 : Arrays.hashCode(publicIp));
		result = prime * result + ((registered == null) ? 0 : registered.hashCode());
		result = prime * result + ((serverUrl == null) ? 0 : Arrays.hashCode(serverUrl));
		result = prime * result + ((connected == null) ? 0 : connected.hashCode());
		return result;
	}

	/**
	 * Two entities are equal only when they have the same runtime class and every field matches,
	 * with arrays compared element by element. Because connected is included, a disconnected copy
	 * never equals a connected one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SessionEntity other = (SessionEntity) obj;
		if (localIp == null) {
			if (other.localIp != null)
				return false;
		} else if (!Arrays.equals(localIp, other.localIp))
			return false;
		if (publicIp == null) {
			if (other.publicIp != null)
				return false;
		} else if (!Arrays.equals(publicIp, other.publicIp))
			return false;
		if (registered == null) {
			if (other.registered != null)
				return false;
		} else if (!registered.equals(other.registered))
			return false;
		if (serverUrl == null) {
			if (other.serverUrl != null)
				return false;
		} else if (!Arrays.equals(serverUrl, other.serverUrl))
			return false;
		if (connected == null) {
			if (other.connected != null)
				return false;
		} else if (!connected.equals(other.connected))
			return false;
		return true;
	}
	
	/**
	 * Builds a single line of text. The server URL appears as raw bytes from Arrays.toString
	 * rather than through getServerUrl, so it is shown even while disconnected and prints "null"
	 * when unset.
	 */
	public String dump() {
		StringBuilder dumpValue = new StringBuilder();
		dumpValue.append("SessionEntity [publicIp=").append(getPublicIp()).append(", localIp=").append(getLocalIp()).append(", serverUrl=")
				.append(Arrays.toString(serverUrl)).append(", registered=").append(registered).append(", connected=").append(connected).append("]");
		return dumpValue.toString();
	}

	@Override
	public String toString() {
		return dump();
	}
}
