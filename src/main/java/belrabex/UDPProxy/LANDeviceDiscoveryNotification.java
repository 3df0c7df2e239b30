/*
 * Callback contract through which a discovery run reports each new device, its normal end, or a
 * failure.
 */
package belrabex.UDPProxy;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;

public interface LANDeviceDiscoveryNotification
{
    public void foundNewLANDevice(DiscoveredLanDevice device);
    public void discoveryFinished();
	public void discoveryError();
}
