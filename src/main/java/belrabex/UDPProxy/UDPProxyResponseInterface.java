package belrabex.UDPProxy;

/**
 * Callbacks a proxy session owner gets: received datagrams and session loss.
 */
public interface UDPProxyResponseInterface
{
	public void received(int srcAddress, int srcPort, byte[] data);
	public void deviceDisconnected(long sessionId);
}
