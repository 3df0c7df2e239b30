package belrabex.GDUpdate;

import java.nio.ByteBuffer;

/**
 * Turns one datagram from the given IP into a reply buffer, or null to send none.
 */
public interface UpdateServerCmdInterface {

	ByteBuffer process(String publicIP, ByteBuffer data);

}
