package belrabex.execcmd;

/**
 * The output of a command run on a device and its exit status.
 */
public class CmdResult {

	private String output;
	private Integer statusCode;

	public CmdResult(String output, Integer statusCode) {
		this.output = output;
		this.statusCode = statusCode;
	}

	public String getOutput() {
		return output;
	}

	public Integer getStatusCode() {
		return statusCode;
	}
}
