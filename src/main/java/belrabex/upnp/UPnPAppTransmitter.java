/*
 * Carries a handler's tagged data to the gateway and closes its session when finished.
 */
package belrabex.upnp;

public interface UPnPAppTransmitter {

	class SendException extends Exception {
		private static final long serialVersionUID = 5225043988444024211L;
	}

	void sendData(UPnPAppHandler handler, int tag, byte[] data) throws SendException;

	void closeSession();

}
