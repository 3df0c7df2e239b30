/*
 * At startup, this service marks the sessions tied to this server's configured
 * GDConnection.restUrl as disconnected, through the session DAO.
 */
package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.db.dao.DaoFactory;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class StartupDoneServiceImpl {
	
	private DaoFactory daoFactory;
	private String serverUrl;
	
	@Autowired
	@Required
	public void setDaoFactory(DaoFactory daoFactory) {
		this.daoFactory = daoFactory;
	}

	@Value("${GDConnection.restUrl}")
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * PostConstruct runs after injection, so daoFactory and serverUrl are both set when this call
	 * reads them.
	 */
	@PostConstruct
	public void updateSessions() {
		daoFactory.getSessionDao().disconnected(serverUrl);
	}
}
