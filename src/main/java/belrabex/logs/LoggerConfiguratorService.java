/*
 * Gives callers a blocking call on top of LoggerConfiguratorInterface. configureLogs opens a
 * session with itself as callback, sends the configuration, and then waits on a one-count latch.
 * The latch is released when received or deviceDisconnected stores a status, or the wait ends when
 * the timeout passes. latch and status are instance fields written by the thread that delivers the
 * callback and read by the caller, so each configureLogs call replaces those of the call before
 * it.
 */
package belrabex.logs;

import com.weldenor.gdserver.rest.model.LoggerConfigurationStatus;

import belrabex.GDErrorCode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class LoggerConfiguratorService  implements LoggerConfiguratorReceiverInterface{
	
	private static Logger log = Logger.getLogger(LoggerConfiguratorService.class);
	
    private LoggerConfiguratorInterface loggerConfiguratorInterface;
	private CountDownLatch latch;
	
	private LoggerConfigurationStatus status = null;
	private long timeout = 20;	// in seconds
	
	public LoggerConfiguratorService(LoggerConfiguratorInterface loggerConfiguratorInterface)
	{
		this.loggerConfiguratorInterface = loggerConfiguratorInterface;
	}
	
    public void setTimeout(long timeout)
    {
        this.timeout=timeout;
    }
    
    public LoggerConfigurationStatus configureLogs(String deviceID, String logsConfiguration)
    {
    	log.debug("start configureLogs(deviceID=" + deviceID + ", logsConfiguration=" + logsConfiguration + ")");

    	long sessionID=loggerConfiguratorInterface.createSession(deviceID, this);
        if (sessionID == 0) {

            log.warn("Failed to configure logger for deviceID " + deviceID + ". Device is not connected!");

            return LoggerConfigurationStatus.ERROR;
        }

    	//prepare and send data
        latch = new CountDownLatch(1);
        // The latch already exists before this send, so a reply that arrives before await still
        // counts it down and await then returns at once.
        GDErrorCode result = loggerConfiguratorInterface.send(sessionID, logsConfiguration);
    	if (result != GDErrorCode.NoError) {
            log.warn("Error ocured during configuration gateway client logger!");
            return LoggerConfigurationStatus.ERROR;
    	}
    	try
    	{
	        //wait for response or timeout
    		latch.await(timeout, TimeUnit.SECONDS);
            // A count above zero means no callback ran in time; with the default of 20, a device
            // silent for 20 seconds gives FAILED_NOANSWER.
            if (latch.getCount()>0) {
	            log.warn("ConfigureGCLogsService has timed out while waiting for response");
	            return LoggerConfigurationStatus.FAILED_NOANSWER;
	        }
    	} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			return LoggerConfigurationStatus.ERROR;
		}
    	log.trace("exit configureLogs(deviceID=" + deviceID + ", logsConfiguration=" + logsConfiguration + "): " + status + "." );
		return status;
	}

	@Override
	public void received(LoggerConfigurationStatus status) {
		// status is written before countDown, and CountDownLatch makes that write visible to the
		// thread returning from await.
		this.status=status;
		latch.countDown();
		
	}

	@Override
	public void deviceDisconnected() {
		this.status=LoggerConfigurationStatus.ERROR;
		latch.countDown();
		
	}

}
