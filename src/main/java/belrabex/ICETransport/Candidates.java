package belrabex.ICETransport;

/**
 * Local ICE candidates found by the device and the port range it allocated for them.
 */
public class Candidates {

	private int portRangeStart;
	private int portRangeEnd;
	private String candidates;

	public int getPortRangeStart() {
		return portRangeStart;
	}

	public void setPortRangeStart(int portRangeStart) {
		this.portRangeStart = portRangeStart;
	}

	public int getPortRangeEnd() {
		return portRangeEnd;
	}

	public void setPortRangeEnd(int portRangeEnd) {
		this.portRangeEnd = portRangeEnd;
	}

	public String getCandidates() {
		return candidates;
	}

	public void setCandidates(String candidates) {
		this.candidates = candidates;
	}

	@Override
	public String toString() {
		return "Candidates [" + portRangeStart + "-" + portRangeEnd + ": " + candidates + "]";
	}
}
