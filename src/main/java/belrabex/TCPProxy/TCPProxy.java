/*
 * Bridges TCP sessions to gateway devices. connect opens a device session and sends a connect
 * message holding either an IPv4 address and port or a host name. Each send call queues outgoing
 * bytes for its session and passes on one chunk of at most DATA_MAX_SIZE bytes, and disconnect
 * sends a close. Messages from the device arrive in receivedData, which routes them by tag to the
 * session's TCPProxyResponseInterface handler. A status reply of 0 releases the next queued chunk,
 * so a large write drains one chunk per reply. A timer drops sessions that had no traffic for a
 * whole 30-second interval, and each of the shared maps is locked on its own.
 */
package belrabex.TCPProxy;

import belrabex.Application;
import belrabex.GDErrorCode;
import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.Utility;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class TCPProxy extends Application implements TCPProxyInterface {

	private static Logger log = Logger.getLogger(TCPProxy.class);
	
	/**
	 * Largest payload of one TCPSendTag message; prepareDataBucket never takes more than this from
	 * a session's buffer.
	 */
	private static final int DATA_MAX_SIZE = 1188;
	
	// protocol
	final int TPCookie = 0x97, StatusTag = 0, TCPConnectTag = 0x80, TCPAcceptedTag = 0x81, TCPReceivedTag = 0x82,
			TCPSendTag = 0x83, TCPErrorTag = 0x84, TCPClosedTag = 0x85, TCPCloseTag = 0x86, TCPReceiveAck = 0x87,
			TCPKeepAlive = 0x88, TCPKeepAliveResp = 0x89;

	private GatewayDeviceConnectionInterface gatewayDeviceConnection;
	/**
	 * A session counts as open only while it has a handler here: send and disconnect reject ids
	 * without one, and receivedData treats such ids as closed.
	 */
	private Map<Long, TCPProxyResponseInterface> responseHandlerMap = new HashMap<Long, TCPProxyResponseInterface>();
	/**
	 * True once traffic was seen since the last timer pass; removeDeadSessions sets it false and
	 * disconnects entries it finds still false on the next pass.
	 */
	private Map<Long, Boolean> keepaliveMap = new HashMap<Long, Boolean>();
	/**
	 * Bytes not yet sent, per session, kept in write mode so that position equals the number of
	 * pending bytes.
	 */
	private Map<Long, ByteBuffer> sessionData = new HashMap<Long, ByteBuffer>();
	/**
	 * Sessions closed by disconnect whose status reply is still due, so that reply is not logged
	 * as unexpected.
	 */
	private Set<Long> closedWaitingForStatus = new HashSet<Long>();
	private Timer keepaliveCheckTimer = new Timer();
	
	public TCPProxy(GatewayDeviceConnectionInterface gdc) {
		this.gatewayDeviceConnection = gdc;
		
		// First check after 30 s, then every 30 s; e.g. a session marked silent at 30 s that
		// receives nothing is disconnected at 60 s.
		keepaliveCheckTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                removeDeadSessions();
            }
        }, 30 * 1000, 30 * 1000);
	}

	/*
	 * Application
	 */
	
	@Override
	protected void sessionDisconnected(String deviceId, Long sessionId) {
		
		// On a lost device session the handler is told through deviceDisconnected, and all three
		// per-session maps are cleared.
		synchronized(responseHandlerMap) {
			TCPProxyResponseInterface resp = responseHandlerMap.remove(sessionId);
			if (resp != null) resp.deviceDisconnected(sessionId);
		}
		synchronized(sessionData) {
			sessionData.remove(sessionId);
		}

		synchronized(keepaliveMap) {
			keepaliveMap.remove(sessionId);
		}
		
	}

	// from GD
	@Override
	public void receivedData(String deviceId, int tag, long sessionId, byte[] data) {

		TCPProxyResponseInterface response;
		
		synchronized(responseHandlerMap) {
			response = responseHandlerMap.get(sessionId);
		}
		
		// The tag may arrive as a signed byte value; adding 256 maps it back, e.g. -126 becomes
		// 130, which is TCPReceivedTag.
		if (tag < 0) {
			tag += 256;
		}
		
		if (response == null) {
			
			// session id does not exist anymore, only expected for:
			// 1. StatusTag response
			// 2. TCPClosedTag response
			switch (tag) {
			case StatusTag: synchronized(closedWaitingForStatus) {
					if (!closedWaitingForStatus.remove(sessionId)) {
						log.debug("TCPProxy: received StatusTag for session not waiting for one, from device: " + deviceId);
					}
				}
				break;
			case TCPClosedTag: break; // ignore
			default:
				log.debug("TCPProxy: received response when session " + sessionId + " closed already, from device: " + deviceId);
				log.debug("   tag = " + tag);
				log.debug("   sessionid = " + sessionId);
				log.debug("   data = [" + (data != null ? data.length : "-") + "] " + (data != null ? new String(data) : "<null>"));
				break;
			}
			return;
		}
		
		// Any message for a live session counts as traffic for the keep-alive check.
		updateAlive(sessionId);

		switch (tag) {
		case StatusTag:
			// Data byte 0 holds the status: nonzero ends the session, zero lets send pass on the
			// next queued chunk.
			if (data[0] != 0) {
				log.warn("TCPProxy: got Status Error from GD.");
				response.error(sessionId);
				removeSession(sessionId);
			} else {
				// Only one chunk goes per reply; e.g. with 3000 bytes queued the first send took
				// 1188, this reply takes the next 1188 and a further reply the last 624.
				send(sessionId, null); // flush pending data
			}
			break;
		case TCPAcceptedTag:
			response.accepted(sessionId);
			break;
		case TCPReceivedTag:
			response.received(sessionId, data);
			
			// only devices of type 0 get the received data acknowledged
			
		    GatewayDevice gd = gatewayDeviceConnection.findBySessionId(sessionId);
		    
		    if (gd != null && gd.deviceType == 0) {
				byte[] receivedLen = new byte[2];
				// The ack carries the two bytes at index 2 and 3 of
				// Utility.intToByteArray(data.length).
				System.arraycopy(Utility.intToByteArray(data.length), 2, receivedLen, 0, 2);
				gatewayDeviceConnection.send(TCPReceiveAck, sessionId, receivedLen);
			
				log.debug("got message and sending ACK");
		    }
		    else {
				log.debug("got message and NOT sending ACK");
		    }
			break;
		case TCPErrorTag:
			response.error(sessionId);
			removeSession(sessionId);
			break;
		case TCPClosedTag:
			log.debug("TCPProxy received TCPClosedTag");
			response.closed(sessionId);
			removeSession(sessionId);
			break;
		case TCPKeepAlive: // answer with server alive
			// A keep-alive from the device is answered with a TCPKeepAliveResp that has no
			// payload.
			gatewayDeviceConnection.send(TCPKeepAliveResp, sessionId, null);
			break;
		}
	}

	/**
	 * Drops the handler and the pending data of a session that has ended.
	 */
	private void removeSession(long sessionId) {
		synchronized(responseHandlerMap) {
			responseHandlerMap.remove(sessionId);
		}
		synchronized(sessionData) {
			sessionData.remove(sessionId);
		}
	}

	private void updateAlive(long sessionId) {
		synchronized (keepaliveMap) {
			keepaliveMap.put(sessionId, true);
		}
	}
	
	/*
	 * interface TCPProxyInterface
	 */
	
	// to GD
	@Override
	public GDErrorCode send(long sessionId, byte[] data) {

		log.trace("TCPProxy: send(sessionId=" + sessionId + ", data=" + (data == null ? "null" : data) + ")");
		log.debug("data size: " + ( data == null ? "null" : data.length ) );
		
    	
		synchronized(responseHandlerMap) {
			// Id 0 is what connect returns on failure, so it never names a live session.
			if (!responseHandlerMap.containsKey(sessionId) || sessionId == 0) {
				return GDErrorCode.WrongSessionID;
			}
		}

		// The buffer is shared with the thread that flushes on a status reply.
		synchronized(sessionData) {
			ByteBuffer buffer = sessionData.get(sessionId);
			if (buffer == null) {
				if (data == null) {
					return GDErrorCode.NoError;
				}
				// Position at the end means nothing is free, so the next append grows the buffer. A
				// copy is kept, since the caller may reuse its array.
				buffer = ByteBuffer.wrap(data.clone());
				buffer.position(data.length);
				sessionData.put(sessionId, buffer);
			} else if (data != null) {
				// Not enough free space: the buffer is replaced by one sized exactly for the held
				// bytes plus the new data; e.g. after a 1000-byte buffer was fully drained,
				// appending 1500 bytes allocates 1500.
				if (buffer.remaining() < data.length) {
					buffer.flip();
					ByteBuffer newBuffer = ByteBuffer.allocate(buffer.remaining() + data.length);
					newBuffer.clear();
					newBuffer.put(buffer);
					buffer = newBuffer;
					sessionData.put(sessionId, buffer);
				}
				buffer.put(data);
			}
		
			// A null call with nothing queued sends nothing.
			if(buffer.position() == 0 && data == null) {
				return GDErrorCode.NoError;
			}
		
			// Every call that gets here sends one chunk; the rest waits for the next call or the
			// next status reply.
			byte[] bucket = prepareDataBucket(buffer);
			log.debug("bucket size: " + ( bucket == null ? "null" : bucket.length ) );
			if (bucket == null) {
				return GDErrorCode.NoError;
			}		

			return gatewayDeviceConnection.send(TCPSendTag, sessionId, bucket);
		}
	}

	// takes at most DATA_MAX_SIZE bytes out of the buffer
	private byte[] prepareDataBucket(ByteBuffer buffer) {
		byte[] part = new byte[buffer.position() > DATA_MAX_SIZE ? DATA_MAX_SIZE : buffer.position()];
		// flip, get and compact move the leftover to the start, e.g. 3000 pending gives 1188 out
		// and leaves position 1812.
		buffer.flip();
		buffer.get(part);
		buffer.compact();
		return part;
	}
	
	@Override
	public GDErrorCode disconnect(long sessionId) {
		log.debug("TCPProxy disconnect");
		// The keep-alive entry is removed even for an id that fails the check below.
		synchronized(keepaliveMap) {
			keepaliveMap.remove(sessionId);
		}
		
		synchronized(responseHandlerMap) {
			if (!responseHandlerMap.containsKey(sessionId) || sessionId == 0) {
				return GDErrorCode.WrongSessionID;
			}
			responseHandlerMap.remove(sessionId);
		}
		synchronized(sessionData) {
			sessionData.remove(sessionId);
		}
		
		// Recorded before the close goes out, so an immediate status reply already finds the id.
		synchronized(closedWaitingForStatus) {
			closedWaitingForStatus.add(sessionId);
		}
		// A later status or TCPClosedTag for this id reaches receivedData with no handler and is
		// absorbed there.
		return gatewayDeviceConnection.send(TCPCloseTag,  sessionId, null);
	}

	@Override
	public long connect(String deviceId, String dstAddress, int dstPort, TCPProxyResponseInterface responseHandler) {
		// 0 from createSession means no device session could be made.
		long sessionId = gatewayDeviceConnection.createSession(deviceId, this);
		if (sessionId == 0) {
			return 0;
		}
		
		GDErrorCode code;
		
		// The handler is in place before the connect goes out, since the device may accept at once.
		synchronized(responseHandlerMap) {
			responseHandlerMap.put(sessionId, responseHandler);
		}
		
		synchronized(keepaliveMap) {
			// Starts as alive, so the first timer pass only marks it silent.
			keepaliveMap.put(sessionId, true);
		}
		
		if ( dstPort != 0 ) {
			String[] dstAddressOctets = dstAddress.split("\\.");
			byte[] connectPayload = new byte[6];
			for (int i = 0; i < 4; ++i) {
				connectPayload[i] = (byte) Integer.parseInt(dstAddressOctets[i]);
			}
			
			byte[] portArray = Utility.intToByteArray(dstPort);
			System.arraycopy(portArray, 2, connectPayload, 4, 2);
			
			code = gatewayDeviceConnection.send(TCPConnectTag, sessionId, connectPayload);	
				
		} else {
			// Port 0 means the address is a name: six zero bytes, the UTF-8 name and one
			// terminating zero, e.g. "host" gives 11 bytes.
			byte[] dstAddressBytes = null;
			try {
				dstAddressBytes = dstAddress.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported
			}
			byte[] connectPayload = new byte[ 6 + dstAddressBytes.length + 1 ];
			// port == 0:
			for (int i=0; i<6; ++i) {
				connectPayload[i] = 0;
			}
			
			System.arraycopy(dstAddressBytes, 0, connectPayload, 6, dstAddressBytes.length);
			connectPayload [ 6 + dstAddressBytes.length ] = 0;
			
			code = gatewayDeviceConnection.send(TCPConnectTag, sessionId, connectPayload);	

		}
		
		// On a failed send the handler is dropped again and the caller gets 0.
		if (code != GDErrorCode.NoError) {
			synchronized(keepaliveMap) {
				keepaliveMap.remove(sessionId);
			}
			removeSession(sessionId);
			return 0;
		}

		// Only a session whose connect message went out is handed to sessionAdd.
		sessionAdd(deviceId, sessionId);		
		
		return sessionId;
	}
	
	/**
	 * Runs on the timer thread; the keepaliveMap lock is held for the whole pass, and disconnect
	 * takes it again on the same thread.
	 */
	public void removeDeadSessions() {

		ArrayList<Long> toMarkSilent = new ArrayList<Long>();
		ArrayList<Long> toDisconnect =  new ArrayList<Long>();
		
		synchronized(keepaliveMap) {
			Iterator<Map.Entry<Long, Boolean> > it = keepaliveMap.entrySet().iterator();
			while (it.hasNext()) {
				
				Map.Entry<Long, Boolean> entry = it.next();
				if ( entry.getValue() ) { // alive
					toMarkSilent.add(entry.getKey());
				}
				else { //  no more alive
					toDisconnect.add(entry.getKey());
				}
			}

			// Flags are changed only after iterating, so the entry set is not modified during
			// iteration.
			for (Long key : toMarkSilent) {
				keepaliveMap.put(key, false);
			}
			
			// The handler is told, or its client would wait on the dead session for ever.
			for (Long key : toDisconnect) {
				// disconnect removes the handler, so it is read beforehand to be able to report
				// the error.
				TCPProxyResponseInterface response;
				synchronized(responseHandlerMap) {
					response = responseHandlerMap.get(key);
				}
				disconnect(key);
				if (response != null) {
					response.error(key);
				}
			}
			
		}
		
	}
}
