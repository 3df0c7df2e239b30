/*
 * Callbacks the network backend makes for disconnects, received bytes and periodic purging of
 * silent devices.
 */
package belrabex;

import java.nio.ByteBuffer;

public interface ServerBackendReceiverInterface {

	void deviceDisconnected(String deviceId);

	void receivedData(String publicIpAddress, String deviceId, ByteBuffer buffer);

	void purgeDeadDevices(long timeoutSeconds);
}
