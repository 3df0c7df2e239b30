package belrabex;

/** 
 * Network interface between devices and GatewayDeviceConnection.
 */
public interface ServerBackendInterface {

	/** 
	 * Sends data to a device.
	 **/
	void send(String id, byte[] data);

	/** 
	 * Closes a device connection.
	 **/
	void close(String deviceId);

	/** 
	 * Mark device ID as verified to accept messages on the device ID without
	 * having to verify it again.
	 **/
	void deviceVerified(String oldId, String newId);
}
