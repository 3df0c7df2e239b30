/*
 * Client-side operations of a device-backed TCP tunnel: open a session, send bytes and close it.
 */
package belrabex.TCPProxy;

import belrabex.GDErrorCode;

public interface TCPProxyInterface {
	// for client:
	public long connect(String deviceId, String dstAddress, int dstPort, TCPProxyResponseInterface responseHandler);
	public GDErrorCode send(long sessionId, byte[] data);
	public GDErrorCode disconnect(long sessionId);
}
