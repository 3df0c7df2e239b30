/*
 * Callbacks for device events: connecting, disconnecting with a reason, received logs and
 * keep-alives.
 */
package belrabex;

public interface GatewayDeviceConnectionListener {

	void connected(String macAddress, String publicIpAddress, String localIpAddress, String restUrl);

	void disconnected(String macAddress, String publicIpAddress, String reason, String restUrl);

	void receivedLogs(String macAddress, String logs);

	void keepAliveReceived(String mac);
}
