/*
 * Callbacks a session's sender gets for device disconnection and incoming data.
 */
package belrabex;

public interface SenderInterface {

	void deviceDisconnected(String deviceId);

	void receivedData(String deviceId, int tag, long serviceId, byte[] data);
}
