/*
 * The response to a logger configuration request. It is either a failure for missing input, or the
 * device's outcome wrapped with an overall status.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.gdserver.rest.model.LoggerConfigurationStatus;

public class ConfigureLoggerResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, NO_LOGGER_CONFIGURATION
    }

    public ConfigureLoggerResponse(ErrorCode errorCode) {
        super(Status.FAILURE, errorCode.name());
    }

    /**
     * Null on the ErrorCode path. It is set only by the status constructor, which turns both ERROR
     * and FAILED_NOANSWER into FAILURE.
     */
    private LoggerConfigurationStatus loggerStatus;

    /**
     * SUCCESS only when the device applied the configuration.
     */
    public ConfigureLoggerResponse(LoggerConfigurationStatus loggerStatus) {
        super(loggerStatus == LoggerConfigurationStatus.SUCCESS ? Status.SUCCESS : Status.FAILURE);
        this.loggerStatus = loggerStatus;
    }

    public LoggerConfigurationStatus getLoggerStatus() {
        return loggerStatus;
    }
}
