package belrabex.UDPProxy;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;

import belrabex.Utility;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Discovers cameras on a gateway device's LAN through a UDP proxy session. discover opens the
 * session, then one timer broadcasts the query every 500 ms and another stops after 6 seconds by
 * closing the session and reporting the end. Replies must start with a fixed cookie and carry
 * tag-length-value fields; a device with name and MAC is reported once per MAC. With noTimers the
 * caller must call sendBroadcast and stopWaiting itself.
 */
public class VivotekCameraDiscovery implements UDPProxyResponseInterface
{
	protected Timer timerQuery = new Timer();
	protected Timer timerStop  = new Timer();
	protected UDPProxyInterface udpProxy;
	protected LANDeviceDiscoveryNotification notification;
	protected long sessionId;
	/**
	 * Keyed by MAC, cleared at each discover; subclasses use it for the same deduplication.
	 */
	protected HashMap<String,DiscoveredLanDevice> foundDevices = new HashMap<String,DiscoveredLanDevice>();
	
	protected boolean noTimers = false;
	
	public VivotekCameraDiscovery(UDPProxyInterface udpProxy, LANDeviceDiscoveryNotification notification)
	{
		this(udpProxy, notification, false);
	}

	public VivotekCameraDiscovery(UDPProxyInterface udpProxy, LANDeviceDiscoveryNotification notification, boolean noTimers)
	{
		this.udpProxy = udpProxy;
		this.notification = notification;
		this.noTimers = noTimers;
	}
	
	public void sendBroadcast()
	{
		byte[] broadcastMessage = { 
			    (byte)0x01, 0x5E, 0x01, 0x1C, 0x01
		};
		// broadcast address
		udpProxy.send(sessionId, -1, 10000, broadcastMessage);
	}

	public void stopWaiting()
	{
		udpProxy.close(sessionId);
		if(notification != null)
			notification.discoveryFinished();
	}
	
	public void discover(String deviceId)
	{
		foundDevices.clear();
		sessionId = udpProxy.createSession(deviceId, this);
		if(sessionId == 0)
		{
			stopWaiting();
			return;
		}
		if(noTimers)
			return;
		
		timerQuery.schedule(new TimerTask() 
		{
			private int cnt =10;
			@Override
			public void run()
			{
				sendBroadcast();
				// Post-decrement checks the old value, so the broadcast goes out 11 times, at 0,
				// 500, ... 5000 ms, before the task cancels.
				if(cnt-- == 0)
					this.cancel();
			}
		}, 0, 500);
		timerStop.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				stopWaiting();
			}
		}, 6000);
	}
	
	@Override
	public void deviceDisconnected(long sessionId)
	{
		// stopWaiting reports discoveryFinished before discoveryError is reported below, so a
		// listener receives both.
		timerQuery.cancel();
		timerStop.cancel();
		stopWaiting();
		if(notification != null)
			notification.discoveryError();
	}

	@Override
	public void received(int srcAddress, int srcPort, byte[] data)
	{
		String name = null; 
		String mac = null;
		String ipAddress = null;
		
		byte[] cookie = { 0x02, 0x5E, 0x01, 0x1C, 0x01 };
		if(data == null || data.length < cookie.length)
			return;
		for(int i=0; i<cookie.length; i++)
		{
			if(data[i] != cookie[i])
				return;
		}
		
		// tag-length-value fields follow the cookie
		int offset = cookie.length;
		while(offset + 2 <= data.length)
		{
			byte tag = data[offset++];
			// Masked to read lengths as 0..255; e.g. 01 03 'c' 'a' 'm' yields tag 1 with name
			// "cam".
			int len = data[offset++] & 0xFF;
			// A truncated field ends parsing, but fields already read are still used.
			if(len > data.length - offset)
				break;
			byte[] val = new byte[len];
			System.arraycopy(data, offset, val, 0, len);
			offset += len;
			switch(tag)
			{
			case 0x01:
				name = Utility.byteArrayASCIIToString(val);
				break;
			case 0x02:
		        mac = Utility.byteArrayToHexString(val, 0, val.length, ":");
				break;
			case 0x03:
				if(val.length >= 4)
					ipAddress = Utility.byteArrayToString(val, 0, 4, ".");
				break;
			default:
				break;
			}
		}
		if(name != null && mac != null)
        {
        	DiscoveredLanDevice dev = new DiscoveredLanDevice(mac,ipAddress,name);
        	// Replies carry no port field, so port 80 is always set.
        	dev.setPort(80);
        	if(!foundDevices.containsKey(mac))
        	{
				foundDevices.put(mac, dev);
	        	dev.setDeviceDriver("CameraVivotekGeneric");
				if(notification != null)
					notification.foundNewLANDevice(dev);
        	}
        }
	}
}
