package belrabex.UDPProxy;

import belrabex.GDErrorCode;

/**
 * Session-based UDP through a gateway device. A session id of 0 means creation failed.
 */
public interface UDPProxyInterface
{
	// create UDP Session
	public long createSession(String deviceId, UDPProxyResponseInterface responseHandler);
	
	//  bind port
	public void bind(long sessionId, int port);

	// send UDP datagram
	public GDErrorCode send(long sessionId, long address, int dstPort, byte[] payload);
	
	// close UDP Session
	public GDErrorCode close(long sessionId);
}
