/*
 * Picks the SessionDao implementation from the dao.persistanceEngine property. Spring injects that
 * property and the application context, and getSessionDao then fetches either the SQL-backed bean
 * or the shared-map bean by name from that context.
 */
package com.weldenor.gdserver.db.dao;

import com.weldenor.gdserver.util.ExceptionsTrigger;
import com.weldenor.gdserver.util.Utils;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class DaoFactory implements ApplicationContextAware  {
	private ApplicationContext applicationContext;
	private PersistanceEngine persistanceEngine;
	
	@Value("${dao.persistanceEngine}")
	public void setPersistanceEngine(String persistanceEngine) {
		// Parsing ignores case, so "hazelcast" gives HAZELCAST. A blank or unknown value such as
		// "mysql" parses to null, which is handed to throwIfNull together with a
		// NullPointerException naming the property.
		this.persistanceEngine = PersistanceEngine.parse(persistanceEngine);
		ExceptionsTrigger.throwIfNull(this.persistanceEngine, new NullPointerException("persistanceEngine"));
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public SessionDao getSessionDao() {
		switch (persistanceEngine) {
		case SQL:
			return (SqlSessionDao) applicationContext.getBean("sqlSessionDao");
		case HAZELCAST:
			return (SharedSessionDao) applicationContext.getBean("sharedSessionDao");
		default:
			throw new IllegalArgumentException("Unsupported persistance engine: " + persistanceEngine);
		}
	}

	private static enum PersistanceEngine {
		SQL, HAZELCAST;
		public static PersistanceEngine parse(String engine) {
			if (Utils.isBlank(engine)) {
				return null;
			}
			try {
				return valueOf(engine.toUpperCase());
			} catch (IllegalArgumentException ex) {
				return null;
			}
		}
	}
}
