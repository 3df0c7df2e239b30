/*
 * Sends a log configuration string to a gateway device and turns the device's one-byte status
 * reply into a LoggerConfigurationStatus for the caller's callback. createSession opens a session
 * on the connection with this object as receiver and stores the callback under the session id.
 * send encodes the string and sends it under tag 21. receivedData or sessionDisconnected later
 * hands the outcome to the stored callback. sessionHandlers is shared between calling threads and
 * the threads that deliver replies, so every access locks on it.
 */
package belrabex.logs;

import com.weldenor.gdserver.rest.model.LoggerConfigurationStatus;

import belrabex.Application;
import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.Utility;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class LoggerConfigurator extends Application implements LoggerConfiguratorInterface{
	
	private static Logger log = Logger.getLogger(LoggerConfigurator.class);

    private GatewayDeviceConnectionInterface connection;
    /**
     * Callback per session id; it is filled by createSession and its entry is removed only when
     * the session disconnects.
     */
    private HashMap<Long, LoggerConfiguratorReceiverInterface > sessionHandlers = new HashMap<Long, LoggerConfiguratorReceiverInterface >();
    
    /**
     * Identifier passed with every configuration payload to connection.send.
     */
    private static final int CONFIGURELOGS_TAG = 21;
    
    public LoggerConfigurator(GatewayDeviceConnectionInterface connection)
    {
    	this.connection=connection;
    }

    @Override
    protected void sessionDisconnected(String deviceId, Long sessionID) {
        // notify about disconnection       
        synchronized (sessionHandlers) {
        	// remove rather than get, so a session's callback hears about a disconnect at most
        	// once.
        	LoggerConfiguratorReceiverInterface receiver = sessionHandlers.remove(sessionID);
            if (receiver != null) {
            	receiver.deviceDisconnected();
            }
        }
    }
     
    @Override
    public void receivedData(String deviceId,int tag, long sessionID, byte[] data)
    {
		LoggerConfiguratorReceiverInterface response;
		synchronized (sessionHandlers) {
		    // get handler for sessionID
		    response = sessionHandlers.get(sessionID);
		}
		// Replies for sessions without a stored callback are dropped here, before sessionDelete is
		// reached.
		if (response == null)
			return;
		
        // tag 0 carries the status byte from the device
        if (tag == 0)
        {
        	// The first byte is the device status: 0 gives SUCCESS, and any other value, such as
        	// 3, is logged and gives ERROR.
        	if (data[0] != 0) {
	            log.warn("LoggerConfigurator got Status Error (" + data[0] + ") from GD.");
	            response.received(LoggerConfigurationStatus.ERROR);
	        } else {
	            response.received(LoggerConfigurationStatus.SUCCESS);
	        }
        } else {
            log.warn("Received unexpected identifier: " + tag + ".");
        }
        sessionDelete(sessionID);
    }
    
    @Override
    public long createSession(String deviceID, LoggerConfiguratorReceiverInterface  callback) {
        // Replies for this session come back through receivedData, because this object is passed
        // as the receiver.
        long sessionID = connection.createSession(deviceID, this);
        
        if(sessionID != 0) {	// 0 == no such device connected
            synchronized (sessionHandlers) {
                // save callback for this session
                sessionHandlers.put(sessionID, callback);
            }
            // add sessionID to sessionIDs
            sessionAdd(deviceID, sessionID);
        }
        return sessionID;
    }
  
    @Override
    public GDErrorCode send(long sessionID, String loggerConfiguration) {
    	log.debug("start send(sessionID=" + sessionID + ", loggerConfiguration=" + loggerConfiguration + ")");
        synchronized (sessionHandlers) {
	        // Only ids returned by createSession pass this check; 0 is what createSession returns
	        // when no device is connected.
	        if(!sessionHandlers.containsKey(sessionID) || sessionID==0) {
	            log.warn("No device connected.");
	            return GDErrorCode.WrongSessionID;
	        }
        }
        
        byte[] payload=preparePayload(loggerConfiguration);
        GDErrorCode status=connection.send(CONFIGURELOGS_TAG, sessionID, payload);
    	log.debug("exit send(sessionID=" + sessionID + ", loggerConfiguration=" + loggerConfiguration + "): " + status );
        return status;
    }
    
    private byte[] preparePayload(String message) {
    	return Utility.stringToByteArray(message);
    }
}
