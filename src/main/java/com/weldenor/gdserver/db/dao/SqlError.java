/*
 * Error wrapper for SQL failures; because it extends Error, catch (Exception) blocks do not
 * intercept it.
 */
package com.weldenor.gdserver.db.dao;

import java.sql.SQLException;

public class SqlError extends Error {
	private static final long serialVersionUID = 9063745520032957941L;

	public SqlError(String message) {
		super(message);
	}

	public SqlError(String message, Throwable cause) {
		super(message, fix(cause));
	}

	public SqlError(Throwable cause) {
		super(fix(cause));
	}

	/**
	 * A SQLException that has no cause but has a getNextException chain gets that next exception
	 * set as its cause, so it shows in the stack trace. An existing cause is left as it is.
	 */
	private static Throwable fix(Throwable t) {
		if (!(t instanceof SQLException)) {
			return t;
		}
		SQLException sqlException = (SQLException) t;
		if (sqlException.getCause() == null
				&& sqlException.getNextException() != null) {
			sqlException.initCause(sqlException.getNextException());
		}
		return t;
	}

}
