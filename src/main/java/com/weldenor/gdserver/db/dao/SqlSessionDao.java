/*
 * Stores sessions as rows of the clientsession table, keyed by the mac column. Each public method
 * takes its own connection from the DataSource and runs one prepared statement. It then closes the
 * result set, statement and connection through SqlUtil.close in finally, and rethrows any
 * SQLException as SqlError. Single-row lookups return a default when no row matches, and throw
 * DataAccessException with TOO_MANY_ENTITIES_FOUND when a second row matches.
 */
package com.weldenor.gdserver.db.dao;

import com.weldenor.gdserver.db.entity.SessionEntity;
import com.weldenor.gdserver.util.SqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SqlSessionDao implements SessionDao {
	private Logger log = Logger.getLogger(SqlSessionDao.class);
	@Autowired
	private DataSource dataSource;

	@Override
	public void store(String mac, SessionEntity session) {
		log.trace("start store(session=" + session + ")");
		// Upserts in two steps: the update reports how many rows it changed, and only 0 (no row
		// for this mac yet) leads to an insert. Each step runs on its own connection.
		if (0 == update(mac, session)) {
			create(mac, session);
		}
	}
	
	/**
	 * Binds the parameters through dematerializeSession and returns the affected row count, which
	 * store uses to decide whether to insert.
	 */
	private int update(String mac, SessionEntity session) {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = dataSource.getConnection();
			String query = "update clientsession set public_ip=?, server_url=?, registered=? where mac=?";
			statement = connection.prepareStatement(query);
			dematerializeSession(statement, session, mac);
			return statement.executeUpdate();
		} catch (SQLException ex) {
			throw new SqlError(ex);
		} finally {
			SqlUtil.close(resultSet, statement, connection);
		}
	}
	
	/**
	 * Inserts a new row with the same four parameters as update, bound in the same order.
	 */
	private int create(String mac, SessionEntity session) {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = dataSource.getConnection();
			String query = "insert into clientsession (public_ip, server_url, registered, mac) values (?, ?, ?, ?)";
			statement = connection.prepareStatement(query);
			dematerializeSession(statement, session, mac);
			return statement.executeUpdate();
		} catch (SQLException ex) {
			throw new SqlError(ex);
		} finally {
			SqlUtil.close(resultSet, statement, connection);
		}
	}
	
	@Override
	public void disconnected(String mac, String serverUrl) {
	}
	
	@Override
	public void disconnected(String serverUrl) {
	}

	@Override
	public void registered(String mac, boolean registered) {
		log.trace("start registered(mac=" + mac + ", registered=" + registered + ")");
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = dataSource.getConnection();
			String query = "update clientsession set registered = ? where mac = ?";
			statement = connection.prepareStatement(query);
			statement.setBoolean(1, registered);
			statement.setString(2, mac);
			// The affected row count is ignored, so a mac with no row simply stays absent.
			statement.executeUpdate();
		} catch (SQLException ex) {
			throw new SqlError(ex);
		} finally {
			SqlUtil.close(resultSet, statement, connection);
		}
	}

	/**
	 * Binds public_ip, server_url, registered and mac as parameters 1 to 4. This order matches
	 * both the update (its SET columns, then WHERE mac) and the insert's column list, so either
	 * query must keep mac last.
	 */
	private void dematerializeSession(PreparedStatement ps,
			SessionEntity session, String mac)
			throws SQLException {
		int i = 0;
		ps.setString(++i, session.getPublicIp());
		ps.setString(++i, session.getServerUrl());
		ps.setBoolean(++i, session.isRegistered());
		ps.setString(++i, mac);
	}

	@Override
	public SessionEntity get(String mac) {
		log.trace("start get(mac=" + mac + ")");
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = dataSource.getConnection();
			// select * works because materializeSession reads columns by name, so any extra
			// columns are ignored.
			String query = "select * from clientsession where mac = ?";
			statement = connection.prepareStatement(query);
			statement.setString(1, mac);
			resultSet = statement.executeQuery();
			// Stays null when no row matches the mac.
			SessionEntity session = null;
			if (resultSet.next()) {
				session = materializeSession(resultSet);
				// A second row for the same mac is treated as an error rather than ignored.
				if (resultSet.next()) {
					throw new DataAccessException(DataAccessException.ErrorCode.TOO_MANY_ENTITIES_FOUND);
				}
			}
			return session;
		} catch (SQLException ex) {
			throw new SqlError(ex);
		} finally {
			SqlUtil.close(resultSet, statement, connection);
		}
	}
	
	/**
	 * Copies public_ip, server_url and registered from the current row; the mac column is not read
	 * into the entity.
	 */
	private SessionEntity materializeSession(ResultSet rs) throws SQLException {
		SessionEntity session = new SessionEntity();
		session.setPublicIp(rs.getString("public_ip"));
		session.setServerUrl(rs.getString("server_url"));
		session.setRegistered(rs.getBoolean("registered"));
		return session;
	}
	
	@Override
	public boolean isDeviceRegistered(String mac) {
		log.trace("start isDeviceRegistered(mac=" + mac + ")");
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = dataSource.getConnection();
			String query = "select registered from clientsession where mac = ?";
			statement = connection.prepareStatement(query);
			statement.setString(1, mac);
			resultSet = statement.executeQuery();
			// Defaults to false when the mac has no row.
			boolean registered = false;
			if (resultSet.next()) {
				registered = resultSet.getBoolean("registered");
				if (resultSet.next()) {
					throw new DataAccessException(DataAccessException.ErrorCode.TOO_MANY_ENTITIES_FOUND);
				}
			}
			return registered;
		} catch (SQLException ex) {
			throw new SqlError(ex);
		} finally {
			SqlUtil.close(resultSet, statement, connection);
		}
	}

	@Override
	public void remove(String mac) {
		log.trace("start remove(mac=" + mac + ")");
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = dataSource.getConnection();
			String query = "delete from clientsession where mac = ?";
			statement = connection.prepareStatement(query);
			statement.setString(1, mac);
			// Deleting a mac that has no row affects nothing and raises no error.
			statement.execute();
		} catch (SQLException ex) {
			throw new SqlError(ex);
		} finally {
			SqlUtil.close(resultSet, statement, connection);
		}
	}

	@Override
	public Collection<SessionEntity> getSessions() {
		log.trace("start getSessions()");
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = dataSource.getConnection();
			String query = "select * from clientsession";
			statement = connection.prepareStatement(query);
			resultSet = statement.executeQuery();
			// A new list is built on each call, and an empty table gives an empty list.
			List<SessionEntity> sessions = new ArrayList<>();
			while (resultSet.next()) {
				sessions.add(materializeSession(resultSet));
			}
			return sessions;
		} catch (SQLException ex) {
			throw new SqlError(ex);
		} finally {
			SqlUtil.close(resultSet, statement, connection);
		}
	}
}
