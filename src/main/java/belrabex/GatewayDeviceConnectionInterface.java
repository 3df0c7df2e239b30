/*
 * Operations for opening and closing sessions to devices, looking devices up by id or session, and
 * sending tagged data, with results given as GDErrorCode values.
 */
package belrabex;

import java.util.Collection;

public interface GatewayDeviceConnectionInterface {

	long createSession(String deviceId, SenderInterface sender);

	void destroySession(long sessionId);

	GatewayDevice findById(String id);

	GDErrorCode send(int tag, long sessionId, byte[] data);

	GatewayDevice findBySessionId(Long sessionId);

	GDErrorCode sendSimple(int tag, String deviceId, byte[] data);

	GDErrorCode sendSimple(int tag, String deviceId, String sessionId, byte[] data);

	Collection<GatewayDevice> getAllDevices();	
}
