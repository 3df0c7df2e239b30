/*
 * Deprecated bridge that asks a gateway device to search for WLAN access points near a camera IP
 * and hands the answer to a WifiReceiverInterface. createSession opens a gateway session and maps
 * its id to the receiver, and send transmits the camera IP under tag 18. receivedData decodes tag
 * 19 replies as ASCII and passes them on, and an error status becomes received(null). A disconnect
 * removes the mapping and tells the receiver.
 */
package belrabex.wififinder;

import belrabex.Application;
import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.Utility;

import java.util.HashMap;

import org.apache.log4j.Logger;

@Deprecated
public class WifiFinder extends Application implements WifiFinderInterface {
	private static final int FINDWIFI_TAG = 18;
	private static final int FOUNDWIFI_TAG = 19;

	private static Logger log = Logger.getLogger(WifiFinder.class);

	private HashMap<Long, WifiReceiverInterface> sessionHandlers = new HashMap<Long, WifiReceiverInterface>();
	private GatewayDeviceConnectionInterface connection;

	public WifiFinder(GatewayDeviceConnectionInterface connection) {
		this.connection = connection;
	}

	@Override
	protected void sessionDisconnected(String deviceId, Long sessionId) {
		synchronized (sessionHandlers) {
			WifiReceiverInterface receiver = sessionHandlers.remove(sessionId);
			if (receiver != null) {
				receiver.deviceDisconnected();
			}
		}
	}

	public void receivedData(String deviceId, int tag, long sessionId, byte[] data) {
		WifiReceiverInterface response;
		synchronized (sessionHandlers) {
			response = sessionHandlers.get(sessionId);
		}
		// Tag 0 is a status message: a nonzero first byte is an error passed on as null, and a
		// zero status is dropped without reaching the receiver.
		if (tag == 0) {
			if (data[0] != 0) {
				log.warn("WifiFinder got Status Error (" + data[0] + ") from GD.");
				if (response != null) {
					response.received(null);
				}
			}
			return;
		}

		if (response == null) {
			log.warn("WifiFinder received response when session " + sessionId + " closed already.");
			return;
		}

		switch (tag) {
		case FOUNDWIFI_TAG:
			log.debug("Received FOUNDWIFI tag.");
			String foundWlanAccessPoints = null;
			if (data != null) {
				foundWlanAccessPoints = Utility.byteArrayASCIIToString(data);
			}
			log.debug("Received found wlan acess points: " + foundWlanAccessPoints + ".");
			response.received(foundWlanAccessPoints);
			break;
		default:
			log.warn("Received unknown identifier: " + tag + ".");
			break;
		}
	}

	@Override
	public long createSession(String deviceID, WifiReceiverInterface receiver) {
		long sessionID = connection.createSession(deviceID, this);

		// An id of 0 means the gateway made no session, so no receiver is stored. The id is still
		// passed to sessionAdd and returned, and send then rejects it.
		if (sessionID != 0) {
			synchronized (sessionHandlers) {
				sessionHandlers.put(sessionID, receiver);
			}
		}

		sessionAdd(deviceID, sessionID);

		return sessionID;
	}

	@Override
	public GDErrorCode send(long sessionID, String cameraIpAddress) {
		log.debug("start send(sessionID=" + sessionID + ", cameraIpAddress=" + cameraIpAddress + ")");
		synchronized (sessionHandlers) {
			// Unknown or zero ids are refused before any bytes go out.
			if (!sessionHandlers.containsKey(sessionID) || sessionID == 0) {
				log.warn("No device connected.");
				return GDErrorCode.WrongSessionID;
			}
		}
		byte[] payload = preparePayload(cameraIpAddress);
		GDErrorCode status = connection.send(FINDWIFI_TAG, sessionID, payload);

		log.debug("exit send(sessionID=" + sessionID + ", cameraIpAddress=" + cameraIpAddress + "): " + status);
		return status;
	}

	private byte[] preparePayload(String ipAddress) {
		return Utility.ipAddressToByteArray(ipAddress);
	}
}
