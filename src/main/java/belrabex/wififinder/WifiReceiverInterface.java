package belrabex.wififinder;

public interface WifiReceiverInterface {

	/**
	 * Received data from device.
	 * 
	 * @param foundWlanAccessPoints
	 *            - found wlan access points, or null on error
	 */
	public void received(String foundWlanAccessPoints);

	public void deviceDisconnected();

}
