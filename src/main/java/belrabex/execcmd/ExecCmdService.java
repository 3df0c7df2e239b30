package belrabex.execcmd;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Blocking wrapper around one command execution. The latch and the result are fields, so one
 * instance handles one command at a time.
 */
public class ExecCmdService implements ExecCmdApp.Callback {

	private static Logger log = Logger.getLogger(ExecCmdService.class);

	private ExecCmdApp execCmdApp;
	private CountDownLatch latch;
	private CmdResult result;
	private int statusCode;
	/**
	 * In seconds.
	 */
	private long timeout = 20;

	public ExecCmdService(ExecCmdApp execCmdApp) {
		this.execCmdApp = execCmdApp;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Returns null when the device is not connected, fails the command, disconnects or does not
	 * answer within the timeout.
	 */
	public CmdResult executeCommand(String deviceId, String command) {
		result = null;
		latch = new CountDownLatch(1);
		if (!execCmdApp.executeCommand(deviceId, command, this)) {
			return null;
		}
		try {
			if (!latch.await(timeout, TimeUnit.SECONDS)) {
				log.warn("ExecCmdService has timed out while waiting for device " + deviceId);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void execCmdStatus(String mac, int statusCode, int callId) {
		this.statusCode = statusCode;
	}

	@Override
	public void execCmdEffect(String mac, String output, int callId) {
		result = new CmdResult(output, statusCode);
		latch.countDown();
	}

	@Override
	public void execCmdError(String mac) {
		result = null;
		latch.countDown();
	}
}
