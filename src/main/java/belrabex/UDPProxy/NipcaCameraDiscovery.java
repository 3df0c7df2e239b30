/*
 * Discovers cameras by broadcasting a fixed binary query and parsing fixed-layout replies, reusing
 * the session, timers, dedup map and notification flow of VivotekCameraDiscovery. Only the query
 * bytes, destination port and reply parser differ. A reply must pass length, id, opcode and
 * version checks before its fields are read at fixed offsets.
 */
package belrabex.UDPProxy;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;

import belrabex.Utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;

public class NipcaCameraDiscovery extends VivotekCameraDiscovery
{
	private static Logger       log = Logger.getLogger(NipcaCameraDiscovery.class);

	public NipcaCameraDiscovery(UDPProxyInterface udpProxy, LANDeviceDiscoveryNotification notification) 
	{ 
		super(udpProxy, notification);
	}

	public NipcaCameraDiscovery(UDPProxyInterface udpProxy,LANDeviceDiscoveryNotification notification, boolean noTimers)
	{
		super(udpProxy, notification, noTimers);
	}

	/**
	 * Called repeatedly by the inherited query timer, or by the caller when timers are off; it
	 * sends on the session opened by discover().
	 */
	public void sendBroadcast()
	{
		int[] broadcastMessageValues= {
			0xFD, 0xFD, 0x00, 0x00,
			0xA1, 0x00, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0xFF,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x01, 0x00,
			0x00, 0x00 };
		
		byte[] broadcastMessage = new byte[broadcastMessageValues.length];
		// The table is written as ints so values above 0x7F need no per-element cast; narrowing
		// keeps the low eight bits.
		for(int i=0; i<broadcastMessageValues.length; i++)
			broadcastMessage[i] = (byte)broadcastMessageValues[i];
		
		log.debug("sending broadcast: " + broadcastMessageValues);
		// broadcast address
		udpProxy.send(sessionId, -1, 62976, broadcastMessage);
	}

    @Override
    public void received(int srcAddress, int srcPort, byte[] data)
    {
    	final int LANDAPID         = 0;
    	final int LANDAPOpcode     = 4;
    	final int LANDAPPVersion   = 18;
    	final int LANDAPLength     = 20;
    	
    	final int LANDAPMACOffset  = 220;
    	final int LANDAPNameOffset = 226;
    	final int LANDAPIPOffset   = 290;
    	final int LANDAPPortOffset = 294;
    	final int LANDAPMACSize    = 6;
    	final int LANDAPIPSize     = 4;
       
    	// getShort with an index reads at that absolute position, so the buffer's position never
    	// moves and the checks can run in any order.
    	ByteBuffer dataBuffer = ByteBuffer.wrap(data);
    	dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
    	
    	// Both the total size and the embedded length field must match, or nothing else is read.
    	if(data.length != 334 || dataBuffer.getShort(LANDAPLength) != 312)
    	{
    		log.debug("dropping packet: bad length");
    		return;
    	}
 
    	// getShort returns a signed value, so the constant is cast to short; 0xFEEE as an int is
    	// positive and would never be equal.
    	if(dataBuffer.getShort(LANDAPID) != (short)0xFEEE)
    	{
    		log.debug("dropping packet: bad id");
    		return;
    	}
    		
    	if(dataBuffer.getShort(LANDAPOpcode) != (short)0x00A1)
    	{
    		log.debug("dropping packet: bad opcode");
    		return;
    	}
    		
    	if(dataBuffer.getShort(LANDAPPVersion) != (short)0x0001)
    	{
    		log.debug("dropping packet: bad pversion");
    		return;
    	}
       	
        String mac = null; 
        String name = null;
        String ipAddress = null;
        int port = 0;
    	
        mac = Utility.byteArrayToHexString(data, LANDAPMACOffset, LANDAPMACSize, ":");
        name = Utility.byteArrayASCIIToString(data, LANDAPNameOffset);
    	ipAddress = Utility.byteArrayToString(data, LANDAPIPOffset, LANDAPIPSize, ".");
    	// Little-endian port, e.g. bytes 0x90 0x1F give 144 + 31*256 = 8080.
    	port = (data[LANDAPPortOffset] & 0xFF) + (data[LANDAPPortOffset + 1] & 0xFF)*256;
		
        log.debug("got correct LANDAP response: " + "mac: " + mac + " name: " + name + " ip: " + ipAddress + " port: " + port);
        
        if(name != null && mac != null)
        {
        	DiscoveredLanDevice dev = new DiscoveredLanDevice(mac,ipAddress,name);
        	dev.setPort(port);
        	// Only the first reply per MAC is kept and reported; later replies, even with
        	// different ip or name, are ignored.
        	if(!foundDevices.containsKey(mac))
        	{
	        	foundDevices.put(mac, dev);
	        	dev.setDeviceDriver("CameraNipcaGeneric");
				if(notification != null)
					notification.foundNewLANDevice(dev);
        	}
        }
    }
}
