/*
 * Unchecked exception that carries a SetUpUpnpForwardingResponse error code, which callers read
 * back through getErrorCode. It sets no message and no cause.
 */
package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.rest.response.SetUpUpnpForwardingResponse;

public class SetUpForwardingException extends RuntimeException {
	
	private static final long serialVersionUID = 6600431894910893067L;
	
	private SetUpUpnpForwardingResponse.ErrorCode errorCode;
	
	public SetUpForwardingException(SetUpUpnpForwardingResponse.ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public SetUpUpnpForwardingResponse.ErrorCode getErrorCode() {
		return errorCode;
	}
}
