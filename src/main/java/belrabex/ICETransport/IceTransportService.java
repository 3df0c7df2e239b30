/*
 * Turns the asynchronous ICE transport into a blocking call. execute opens a session with this
 * object as its receiver, sends the request, then waits on a one-shot latch for up to 30 seconds.
 * received and deviceDisconnected store the outcome in foundCandidates and release the latch. The
 * result is null when the session cannot be opened, the send fails, the device disconnects, the
 * request fails, or no reply arrives in time.
 */
package belrabex.ICETransport;

import belrabex.GDErrorCode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class IceTransportService implements ICETransportReceiverInterface {

	private static Logger log = Logger.getLogger(IceTransportService.class);

	private ICETransportInterface iceTransport;
	private CountDownLatch latch;
	private Candidates foundCandidates = null;

	public IceTransportService(ICETransportInterface iceTransport) {
		this.iceTransport = iceTransport;
	}

	public Candidates execute(String deviceId, String stunAddr, Integer stunPort,
							  String turnAddr, Integer turnPort, String turnUser, String turnPass,
							  String candidates) {

		log.trace("start IceTransportService[" + this + "].execute(deviceId=" + deviceId + ", stunAddr=" + stunAddr + ", stunPort=" + stunPort + ", turnAddr=" + turnAddr + ", turnPort=" + turnPort + ", turnUser=" + turnUser + ", turnPass=***" + ", candidates=" + candidates + ")");

		// create ICETransport session with particular client deviceId
		long sessionID = iceTransport.createSession(deviceId, this);
		if(sessionID == 0) {
			// session could not be created - client disconnected
			log.debug("SearchCandidatesService.execute(" + deviceId + ") failed because device is not connected");
			return null;
		}

		// Both are reset for this request, so a result left over from an earlier call is not
		// returned.
		this.foundCandidates = null;
		this.latch = new CountDownLatch(1);

		GDErrorCode errorCode = iceTransport.send(sessionID, stunAddr, stunPort, turnAddr, turnPort, turnUser, turnPass, candidates);
		if(errorCode != GDErrorCode.NoError) {
			log.error("Failed to search for candidates for deviceId=" + deviceId + ", stunAddr=" + stunAddr + ", stunPort=" + stunPort + ", turnAddr=" + turnAddr + ", turnPort=" + turnPort + ", turnUser=" + turnUser + ", turnPass=***" + ", candidates=" + candidates + " cause: " + errorCode);
			return null;
		}

		try {
			// The boolean result is ignored: on timeout the method falls through and returns
			// whatever foundCandidates holds, which is null unless a reply arrived.
			latch.await(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		log.debug("end searchCandidates: " + foundCandidates);

		return foundCandidates;
	}

	@Override
	public void received(int startPort, int endPort, String candidates) {

		// Null candidates is how ICETransport reports an error status or ICEFAILED_TAG, so it
		// becomes a null result.
		if(candidates != null) {
			foundCandidates = new Candidates();
			foundCandidates.setPortRangeStart(startPort);
			foundCandidates.setPortRangeEnd(endPort);
			foundCandidates.setCandidates(candidates);
		} else {
			foundCandidates = null;
		}

		latch.countDown();
	}

	@Override
	public void deviceDisconnected() {
		foundCandidates = null;
		latch.countDown();
	}
}
