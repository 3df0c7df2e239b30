package com.weldenor.gdserver.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class SqlUtil {

	private static Logger log = Logger.getLogger(SqlUtil.class);

	/**
	 * Closes each of the three that is not null; a failure to close one is logged and the others
	 * are still closed.
	 */
	public static void close(ResultSet resultSet, Statement statement, Connection connection) {
		try {
			if (resultSet != null) {
				resultSet.close();
			}
		} catch (SQLException ex) {
			log.warn("Cannot close result set", ex);
		}
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException ex) {
			log.warn("Cannot close statement", ex);
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException ex) {
			log.warn("Cannot close connection", ex);
		}
	}
}
