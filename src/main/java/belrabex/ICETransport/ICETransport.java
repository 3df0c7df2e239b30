/*
 * Bridges ICE candidate requests between callers and the gateway device connection. A caller first
 * calls createSession, which opens a session on the connection and stores the caller's receiver in
 * sessionHandlers, keyed by session id. send then packs the STUN/TURN settings and candidates into
 * an ICESTART_TAG message. Replies come in through receivedData, which looks up the receiver,
 * reports candidates or failure to it, and calls sessionDelete on ICEOK_TAG, on ICEFAILED_TAG and
 * on an error status. sessionHandlers is shared by these calls and is only read or changed while
 * locked on itself.
 */
package belrabex.ICETransport;

import belrabex.Application;
import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.Utility;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class ICETransport extends Application implements ICETransportInterface {

	private static Logger log = Logger.getLogger(ICETransport.class);

	private static final int ICESTART_TAG = 32;
	private static final int ICECAND_TAG = 33;
	private static final int ICEOK_TAG = 36;
	private static final int ICEFAILED_TAG = 37;

	/** Interface to GD (gatewayd) */
	private GatewayDeviceConnectionInterface connection;

	/**
	 * Maps each session id returned by createSession to its receiver; sessionDisconnected is the
	 * only place in this class that removes an entry.
	 */
	private HashMap<Long, ICETransportReceiverInterface> sessionHandlers = new HashMap<Long, ICETransportReceiverInterface>();

	public ICETransport(GatewayDeviceConnectionInterface con) {
		this.connection = con;
	}

	// events from GD
	@Override
	protected void sessionDisconnected(String deviceId, Long sessionId) {
		synchronized (this.sessionHandlers) {
			// Because the entry is removed under the lock, a second disconnect for the same id
			// finds null and does not notify the receiver again.
			ICETransportReceiverInterface receiver = this.sessionHandlers.remove(sessionId);
			if (receiver != null) {
				receiver.deviceDisconnected();
			}
		}
	}

	/**
	 * Tag 0 is a GD status message. Any other tag is a reply for an open session. Status
	 * handling reads data[0], so data must not be empty.
	 */
	@Override
	public void receivedData(String clientDeviceID, int tag, long sessionID,
			byte[] data) {

		ICETransportReceiverInterface response;
		synchronized (this.sessionHandlers) {
			// Only the lookup holds the lock; the receiver is called afterwards, so a slow
			// receiver does not keep the map locked.
			response = this.sessionHandlers.get(sessionID);
		}

		// status message from GD
		if (tag == 0) {
			// A zero status byte needs no action; any other value fails the pending request, and
			// the receiver gets (0, 0, null), the same signal as ICEFAILED_TAG.
			if (data[0] != 0) {
				// GD can not proccess ICESTART message
				log.warn(
						"ICETransport: got Status Error (" + data[0] + ") from GD.");
				if (response != null) {
					response.received(0, 0, null);
				}
				this.sessionDelete(sessionID);
			}
			return;
		}

		// is there a session with this id opened ?
		if (response == null) {
			log.warn("ICETransport: received response when session "	+ sessionID + " closed already");
			return;
		}

		switch (tag) {
		case ICECAND_TAG:	    // receive list of found local candidates
			log.trace("Received ICECAND tag");
			// Payload layout: bytes 0-1 hold the start port, bytes 2-3 the end port, and the ASCII
			// candidate string runs from byte 4 to the end.
			int portRangeStart = Utility.byteArrayToInt(data, 0, 2);
			log.trace("Received start port: " + portRangeStart);
			int portRangeEnd = Utility.byteArrayToInt(data, 2, 2);
			log.trace("Received end port: " + portRangeEnd);
			String localCand = Utility.byteArrayASCIIToString(data, 4);
			log.trace("Received local candidates: " + localCand);
			response.received(portRangeStart, portRangeEnd, localCand);
			break;

		case ICEOK_TAG:
			log.trace("Received ICEOK tag");
			// ICEOK only ends the session; the receiver is not called here, so it gets its result
			// only from ICECAND_TAG.
			sessionDelete(sessionID);
			break;

		case ICEFAILED_TAG:
			log.trace("Received ICEFAILED tag");
			response.received(0, 0, null);
			sessionDelete(sessionID);
			break;

		default:
			log.warn("Received unknown identifier: " + tag + ".");
			break;
		}
	}

	@Override
	public long createSession(String deviceID, ICETransportReceiverInterface receiver) {

		// The connection returns 0 when no session could be opened; then nothing is stored and 0
		// goes back to the caller.
		long sessionID = connection.createSession(deviceID, this);
		if (sessionID != 0) {
			// new session was opened with the device
			synchronized (this.sessionHandlers) {
				// save receiver for later use
				sessionHandlers.put(sessionID, receiver);
			}
			sessionAdd(deviceID, sessionID);
		}
		return sessionID;
	}

	@Override
	public GDErrorCode send(long sessionID, String stunAddr, int stunPort,
			String turnAddr, int turnPort, String turnUser, String turnPass,
			String candidates) {

		log.trace("start send(sessionID=" + sessionID + ", stunAddr=" + stunAddr + ", stunPort=" + stunPort + ", trunAddr=" + turnAddr + ", turnPort=" + turnPort + ", turnUser=" + turnUser + ", turnPass=***" + ", candidates=" + candidates + ")");

		synchronized (this.sessionHandlers) {
			// The id must come from a successful createSession and still be in the map; 0 is
			// always rejected.
			if (!this.sessionHandlers.containsKey(sessionID) || sessionID == 0) {
				log.warn("No device connected");
				return GDErrorCode.WrongSessionID;
			}
		}

		byte[] payload = preparePayload(stunAddr, stunPort, turnAddr, turnPort, turnUser, turnPass, candidates);

		log.trace("sending payload");
		GDErrorCode status = connection.send(ICESTART_TAG, sessionID, payload);

		log.trace("send status: " + status);
		return status;
	}

	/**
	 * Collects input parameters in byte[] array that will be sent
	 * to GD. 
	 */
	private byte[] preparePayload(String stunAddr, int stunPort, String turnAddr, int turnPort, String turnUser, String turnPass, String candidates) {
		// The fixed part is 44 bytes: 4 STUN address, 2 STUN port, 4 TURN address, 2 TURN port, 16
		// user name and 16 password, followed by the candidate bytes. Example: candidates "abc"
		// gives a 47-byte array.
		byte[] data = new byte[44+candidates.length()];
		int dataOffset = 0;

		byte[] stunAdd = Utility.ipAddressToByteArray(stunAddr);
		for (int i=0; i<4; i++) {
			data[dataOffset++] = stunAdd[i];
		}

		byte[] stunPrt = Utility.intToByteArray(stunPort);
		// Only bytes 2 and 3 of the four-byte array are copied, so each port takes two bytes.
		for (int i=2; i<4; i++) {
			data[dataOffset++] = stunPrt[i];
		}

		byte[] turnAdd = Utility.ipAddressToByteArray(turnAddr);
		for (int i=0; i<4; i++) {
			data[dataOffset++] = turnAdd[i];
		}

		byte[] turnPrt = Utility.intToByteArray(turnPort);
		for (int i=2; i<4; i++) {
			data[dataOffset++] = turnPrt[i];
		}

		byte[] stringData;

		// TurnUser(16 bytes)
		stringData = Utility.stringToByteArray(turnUser);
		// Longer values are cut to their first 16 bytes and shorter ones are padded with zeros
		// below, so the field always takes exactly 16 bytes.
		if (stringData.length > 16) {
			log.error("Turn user name is longer than 16 bytes!");
			stringData = subArray(stringData,16);
		}
		for (int i=0; i<stringData.length; i++) {
			data[dataOffset++] = stringData[i];
		}
		if (stringData.length < 16) {
			int diff = 16 - stringData.length;
			for (int i=0; i<diff; i++) {
				data[dataOffset++] = 0;
			}
		}

		// TurnPass (16 bytes)
		stringData = Utility.stringToByteArray(turnPass);
		// Same 16-byte truncate-and-pad rule as the user name.
		if (stringData.length > 16) {
			log.error("Turn password is longer than 16 bytes!");
			stringData = subArray(stringData,16);
		}
		for (int i=0; i<stringData.length; i++) {
			data[dataOffset++] = stringData[i];
		}
		if (stringData.length < 16) {
			int diff = 16 - stringData.length;
			for (int i=0; i<diff; i++) {
				data[dataOffset++] = 0;
			}
		}

		byte[] candidateArray = candidates.getBytes();
		for (int i=0; i<candidateArray.length; i++) {
			data[dataOffset++] = candidateArray[i];
		}

		return data;
	}


	/**
	 * Copies the first length bytes of src; src must hold at least that many.
	 */
	private byte[] subArray(byte[] src, int length) {
		byte[] subArray = new byte[length];
		for (int i = 0; i < length; i++) {
			subArray[i] = src[i];
		}
		return subArray;
	}
}
