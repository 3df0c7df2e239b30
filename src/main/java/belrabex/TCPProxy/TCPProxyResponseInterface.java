/*
 * Callbacks a session handler gets for device events, keyed by session id.
 */
package belrabex.TCPProxy;

public interface TCPProxyResponseInterface {	
	void received(long sessionId, byte[] data);
	void accepted(long sessionId);
	void error(long sessionId);
	void closed(long sessionId);
	void deviceDisconnected(long sessionId);
}
