/*
 * Callback that receives a configuration result or notice of a disconnection.
 */
package belrabex.logs;

import com.weldenor.gdserver.rest.model.LoggerConfigurationStatus;

public interface LoggerConfiguratorReceiverInterface {
	public void received(LoggerConfigurationStatus status);
    public void deviceDisconnected();
}
