/*
 * Callbacks reporting the proxy server's start and each client and device event.
 */
package belrabex.TCPProxy;

public interface TCPProxyNotification {
	void serverStarted();
	void clientConnected(String address);
	void clientDisconnected(String address);
	void connectionAccepted(String address);
	void error();
	void closed();
	void deviceDisconnected();
}
