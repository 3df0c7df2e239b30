/*
 * Relays UDP traffic over gateway device sessions, keeping for each session id a response handler
 * and a keepalive flag. createSession fills both maps, send and bind check the handler map before
 * framing data for the gateway, and receivedData strips a 6-byte source header and hands the
 * payload to the session's handler. A timer runs removeDeadSessions every 30 seconds; a session
 * whose flag is not set back to true by a keepalive between two consecutive runs is closed. Both
 * maps are guarded by their own monitor because the timer, the gateway callbacks and callers run
 * on different threads.
 */
package belrabex.UDPProxy;

import belrabex.Application;
import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.Utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class UDPProxy extends Application implements UDPProxyInterface
{
	private static Logger log = Logger.getLogger(UDPProxy.class);
	
	private GatewayDeviceConnectionInterface gatewayDeviceConnection;
	/**
	 * Presence of a session here is what send, bind and close treat as the session being open.
	 */
	private HashMap<Long,UDPProxyResponseInterface> responseHandlerMap;
	/**
	 * True means a keepalive (or creation) was seen since the last timer pass.
	 */
	private HashMap<Long, Boolean> keepaliveMap; 
	private Timer keepaliveCheckTimer;
	
	static final int UDPKeepAlive     = 0x43;
	static final int UDPKeepAliveResp = 0x44;
	static final int UDPBind = 0x45;

	public UDPProxy(GatewayDeviceConnectionInterface gatewayDeviceConnection)
	{
		responseHandlerMap = new HashMap<Long,UDPProxyResponseInterface>();
		keepaliveMap = new HashMap<Long, Boolean>();
		keepaliveCheckTimer = new Timer();
		keepaliveCheckTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				removeDeadSessions();
			}
		}, 30000, 30000);
		
		this.gatewayDeviceConnection = gatewayDeviceConnection;
	}
	
	@Override
	protected void sessionDisconnected(String deviceId, Long sessionId)
	{
		synchronized(responseHandlerMap)
		{
			UDPProxyResponseInterface resp = responseHandlerMap.remove(sessionId);
			if(resp != null)
				resp.deviceDisconnected(sessionId);
		}
		
		synchronized(keepaliveMap)
		{			
			keepaliveMap.remove(sessionId);
		}
	}

	@Override
	public void receivedData(String deviceId, int tag, long sessionId, byte[] data)
	{
		UDPProxyResponseInterface response;
		synchronized(responseHandlerMap)
		{
			response = responseHandlerMap.get(sessionId);
		}

		// Tag 0 is a status reply; a nonzero first byte is only logged.
		if(tag == 0)
		{
			if(data[0] != 0)
			{
				log.warn("UDPProxy: got Status Error from GD.");
			}
			return;
		}
		
		// Keepalives for an unknown session are not answered either, since this check comes first.
		if(response == null)
		{
			log.warn("UDPProxy: received response when session " + sessionId + " closed already");
			return;
		}

		if(tag == UDPKeepAlive)
		{
			gatewayDeviceConnection.send(UDPKeepAliveResp, sessionId, null);
			synchronized(keepaliveMap)
			{
				keepaliveMap.put(sessionId, true);
			}
			return;
		}

		if(data.length < 6)
		{
			log.warn("UDPProxy: received too short (" + data.length + "<6) response for session " + sessionId);
			return;
		}

		// Incoming layout: 4-byte source address, 2-byte source port, then the payload; e.g. 10
		// bytes give a 4-byte payload.
		int srcAddress = Utility.byteArrayToInt(data, 0, 4);
		int srcPort    = Utility.byteArrayToInt(data, 4, 2);

		int offset = 6;
		byte[] payload = new byte[data.length - 6];
		for(int i=0; i< data.length - 6; i++)
			payload[i] = data[offset++];
		
		response.received(srcAddress, srcPort, payload);	
	}
	
	@Override
	public long createSession(String deviceId, UDPProxyResponseInterface responseHandler)
	{
		long session = gatewayDeviceConnection.createSession(deviceId, this);
		// A session id of 0 means creation failed; no map entries are made, so later send, bind
		// and close on it are refused.
		if(session != 0)
		{
			synchronized (responseHandlerMap)
			{
				responseHandlerMap.put(session, responseHandler);
			}
			synchronized (keepaliveMap)
			{
				keepaliveMap.put(session, true);
			}
		}
		sessionAdd(deviceId, session);
		return session;
	}

	@Override
	public void bind(long sessionId, int port)
	{
		synchronized(responseHandlerMap)
		{
			// Session 0 is refused even if it were in the map.
			if(!responseHandlerMap.containsKey(sessionId) || sessionId == 0)
			{
				log.warn("Unable to send, no device connected for sessionId: " + sessionId);
				return;
			}
		}
		
		byte[] datagram = new byte[2];
	
		int offset = 0;
		byte[] portArray = Utility.intToByteArray(port);
		// Only the last two of the four bytes from intToByteArray are sent, so the port must fit
		// in 16 bits.
		for(int i=2;i<4;i++)
			datagram[offset++] = portArray[i];

		gatewayDeviceConnection.send(UDPBind, sessionId, datagram);
	}

	@Override
	public GDErrorCode send(long sessionId, long address, int dstPort, byte[] payload)
	{
		synchronized(responseHandlerMap)
		{
			if(!responseHandlerMap.containsKey(sessionId) || sessionId == 0)
			{
				log.warn("Unable to send, no device connected for sessionId: " + sessionId);
				return GDErrorCode.WrongSessionID;
			}
		}

		// Outgoing layout: 4-byte address, 2-byte destination port, 2-byte source port fixed at 0,
		// then the payload; a 5-byte payload gives a 13-byte datagram.
		byte[] datagram = new byte[8 + payload.length];

		int offset = 0;
		// An address of -1 narrows to all bits set, which callers use as the broadcast address.
		byte[] addressArray = Utility.intToByteArray((int)address);
		for(int i=0;i<4;i++)
			datagram[offset++] = addressArray[i];

		byte[] dstPortArray = Utility.intToByteArray(dstPort);
		for(int i=2;i<4;i++)
			datagram[offset++] = dstPortArray[i];

		byte[] srcPortArray = Utility.intToByteArray(0);
		for(int i=2;i<4;i++)
			datagram[offset++] = srcPortArray[i];

		for(int i=0; i<payload.length; i++)
			datagram[offset++] = payload[i];

		return gatewayDeviceConnection.send(64, sessionId, datagram);
	}

	@Override
	public GDErrorCode close(long sessionId)
	{
		synchronized(responseHandlerMap)
		{
			if(!responseHandlerMap.containsKey(sessionId) || sessionId == 0)
			{
				log.warn("Unable to close, no device connected for sessionId: " + sessionId);
				return GDErrorCode.WrongSessionID;
			}
			else
				responseHandlerMap.remove(sessionId);
		}
		synchronized(keepaliveMap)
		{
			keepaliveMap.remove(sessionId);
		}
		
		return gatewayDeviceConnection.send(66, sessionId, new byte[0]);
	}
	
	public void removeDeadSessions()
	{
		Iterator<Map.Entry<Long, Boolean>> it = null;
		synchronized(keepaliveMap)
		{
			// iterate over a snapshot, close() removes entries from the map
			it = new HashMap<Long, Boolean>(keepaliveMap).entrySet().iterator();
		}
		while(it.hasNext())
		{
			Map.Entry<Long,Boolean> entry = it.next();
			// Two passes: the first clears the flag, the second closes the session if no keepalive
			// set it again, so a silent session lasts 30 to 60 seconds.
			if(entry.getValue())
			{
				synchronized(keepaliveMap)
				{
					// A session closed since the snapshot stays removed.
					keepaliveMap.replace(entry.getKey(), false);
				}
			}
			else
			{
				close(entry.getKey());
			}
		}
	}
}
