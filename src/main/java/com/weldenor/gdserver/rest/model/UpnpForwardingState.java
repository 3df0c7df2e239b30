/*
 * The states a UPnP port forwarding setup can report.
 */
package com.weldenor.gdserver.rest.model;

public enum UpnpForwardingState {
    Works, Checking, CommunicationProblem, EndOfPool, UnhandledErrorCode
}
