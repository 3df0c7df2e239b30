package belrabex.wififinder;

import belrabex.GDErrorCode;

public interface WifiFinderInterface {

	/**
	 * Creates new session handler.
	 * 
	 * @param deviceID
	 *            - id of device to create session with
	 * @param receiver
	 *            - WifiReceiverInterface implementation handler for data
	 *            receiving
	 * @return sessionID - session id
	 */
	public long createSession(String deviceID, WifiReceiverInterface receiver);

	/**
	 * Sends data
	 * 
	 * @param sessionID
	 *            - handled session id
	 * @param cameraIpAddress
	 *            - camera ip address
	 * @return error code
	 */
	public GDErrorCode send(long sessionID, String cameraIpAddress);

}
