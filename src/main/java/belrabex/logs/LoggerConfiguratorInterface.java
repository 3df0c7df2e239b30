/*
 * Contract for opening a device session and sending a log configuration on it.
 */
package belrabex.logs;

import belrabex.GDErrorCode;

public interface LoggerConfiguratorInterface {
    public long createSession(String deviceID, LoggerConfiguratorReceiverInterface callback);
    public GDErrorCode send(long sessionID, String loggerConfiguration);
}
