package belrabex.ICETransport;

/**
 * Per-session callback. A received call with null candidates means the search failed.
 */
public interface ICETransportReceiverInterface {

	/**
	 * Receives data from gatewayd.
	 * @param startPort start of the allocated port range
	 * @param endPort end of the allocated port range
	 * @param candidates ICE local candidates
	 */
	void received(int startPort, int endPort, String candidates);

	/**
	 * Called when gatewayd disconnects. 
	 */
	void deviceDisconnected();
}
