/*
 * Unchecked exception for data access failures that carries an optional ErrorCode; the no-argument
 * constructor leaves the code null.
 */
package com.weldenor.gdserver.db.dao;

public class DataAccessException extends RuntimeException {
	private static final long serialVersionUID = -956059666505933744L;
	private ErrorCode errorCode;
	
	public DataAccessException() {
	}
	
	public DataAccessException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public enum ErrorCode {
		TOO_MANY_ENTITIES_FOUND
	}
	
	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
