package com.weldenor.gdserver.rest.model;

/**
 * How a logger configuration request ended on the device.
 */
public enum LoggerConfigurationStatus {
    SUCCESS, ERROR, FAILED_NOANSWER
}
