package belrabex.ICETransport;

import belrabex.GDErrorCode;

public interface ICETransportInterface {

	/**
	 * Creates a new session for communication with GatewayDevice
	 * @return sessionID >0 when session was successfully created
	 *  sessionID == 0 in case of failure
	 */
	long createSession(String deviceID, ICETransportReceiverInterface iceTransportReceiverInterface);

	/**
	 * sessionID must come from createSession. The returned code is GD's send status.
	 */
	GDErrorCode send(long sessionID, String stunAddr, int stunPort,
					 String turnAddr, int turnPort, String turnUser, String turnPass,
					 String candidates);

}
