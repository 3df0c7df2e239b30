/*
 * Per-client state: device session id, queued outgoing buffers, accept and close flags.
 */
package belrabex.TCPProxy;

import java.nio.ByteBuffer;
import java.util.List;

class Session {
	long id;
	List<ByteBuffer> buffers;
	boolean accepted, closeRequested;
	
	Session() {
		id = 0;
		accepted = closeRequested = false;
	}
}
