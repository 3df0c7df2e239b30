/*
 * Pairs a device id with the sender notified when that device disconnects.
 */
package belrabex;

class Session {

	SenderInterface sender;
	String deviceId;

	Session(String id, SenderInterface sender) {
		deviceId = id;
		this.sender = sender;
	}
}
