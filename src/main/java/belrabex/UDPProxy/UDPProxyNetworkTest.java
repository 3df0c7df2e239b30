/*
 * Load test that sends one-byte datagrams, carrying a running counter, to a fixed IPv4 address and
 * port through a proxy session. start opens the session and runs a sender thread that sends every
 * interval milliseconds until the repetition limit is reached (0 meaning no limit), a send fails,
 * or the device disconnects.
 */
package belrabex.UDPProxy;

import belrabex.GDErrorCode;
import belrabex.Utility;

public class UDPProxyNetworkTest implements UDPProxyResponseInterface
{
	UDPProxyInterface proxy;
	int counter = 0;
	long interval;
	int limit;
	String deviceId;
	String address;
	int port;
	long addressLong;
	long sessionId;
	
	public UDPProxyNetworkTest(UDPProxyInterface proxy, String deviceId, String address, int port)
	{
		this.proxy = proxy;
		this.deviceId = deviceId;
		this.address = address;
		String[] addressOctets = address.split("\\.");
		byte[] addressBytes = new byte[4];
		for(int i=0;i<4; i++)
		{
			addressBytes[i] = (byte)Integer.parseInt(addressOctets[i]);
		}
		addressLong = Utility.byteArrayToInt(addressBytes);

		this.port = port;
	}
	
	@Override
	public void received(int srcAddress, int srcPort, byte[] data)
	{
		System.out.println("UDPProxyNetworkTest.received() called. Should never happen.");
	}

	@Override
	public void deviceDisconnected(long sessionId)
	{
		System.out.println("UDPProxyNetworkTest: device disconnected.");
		// Stops the sender: 0 would mean no limit.
		limit = -1;
		proxy.close(sessionId);
	}

	/**
	 * A Thread can be started only once, so start may be called only once per instance.
	 */
	Thread thread = new Thread()
	{
		public void run()
		{
			// The byte sent wraps from 127 to -128; the count does not.
			while(limit == 0 || counter < limit)
			{
				GDErrorCode result = proxy.send(sessionId, addressLong, port, new byte[]{(byte) counter++});
				// A send on a closed or unknown session returns WrongSessionID and ends the loop.
				if(result != GDErrorCode.NoError)
				{
					System.out.println("UDPProxyNetworkTest: Cannot send message to GC. Exiting.");
					return;
				}
				try
				{
					sleep(interval);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	public void start(long interval, int repetitions) 
	{
		this.interval = interval;
		this.limit = repetitions;
		sessionId = proxy.createSession(deviceId, this);
		// No sender thread runs when the session could not be created.
		if(sessionId == 0)
			return;
		thread.start();
	}
}
