/*
 * Builds and runs an embedded Jetty server from Settings: it adds an HTTP connector, an HTTPS
 * connector or both, then serves a web application described by web.xml, rooted at the working
 * directory and mounted at path /. start blocks the calling thread until the server stops; stop
 * stops and joins it, then clears the reference so isStarted reports false again.
 */
package com.weldenor.gdserver;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebServer {

	private static Logger logger = Logger.getLogger(WebServer.class);
	private Settings settings = null;

	private Server server = null;
	
	public WebServer(Settings settings){
		this.settings = settings;
	}
	
	public void start() throws Exception {
		// isStarted only checks that server is non-null, and server is assigned as soon as start
		// gets past this check.
		if(isStarted()){
			throw new IllegalStateException("started");
		}
		server = new Server();
		
		Integer httpPort = settings.getInteger("WebServer.listenPort");
		Integer httpsPort = settings.getInteger("WebServer.sslListenPort");
		// The backlog defaults to 1024 pending connections; both connectors share it and the
		// listen address.
		Integer backlog = settings.getInteger("WebServer.backlog", 1024);
		// A missing listenAddress leaves the host null, which Jetty binds to all interfaces.
		String listenAddress = settings.getString("WebServer.listenAddress");
		
		if(httpPort == null && httpsPort == null){
			throw new IllegalStateException("Either httpPort or httpsPort should be defined");
		}
		
		if(httpPort != null){
			// The http connector.
			SelectChannelConnector connector = new SelectChannelConnector();
			connector.setHost(listenAddress);
			connector.setPort(httpPort);
			connector.setAcceptQueueSize(backlog);
			// Connections idle for 30000 ms, that is 30 seconds, are closed.
			connector.setMaxIdleTime(30000);
			server.addConnector(connector);
			logger.info("Listening http on " + httpPort);
		}
		
		if(httpsPort != null){
			SslSelectChannelConnector sslConnector = new SslSelectChannelConnector();
			sslConnector.setHost(listenAddress);
			sslConnector.setPort(httpsPort);
			sslConnector.setAcceptQueueSize(backlog);
			sslConnector.setMaxIdleTime(30000);
			SslContextFactory cf = sslConnector.getSslContextFactory();
			String keyStorePath = settings.getString("WebServer.keyStorePath");
			// Each key-store setting is required once HTTPS is enabled; a missing one aborts start
			// before Jetty is started.
			if(keyStorePath == null){
				throw new IllegalArgumentException("keyStorePath is null");
			}
			cf.setKeyStorePath(keyStorePath);
			
			String keyStorePassword = settings.getString("WebServer.keyStorePassword");
			if(keyStorePassword == null){
				throw new IllegalArgumentException("keyStorePassword is null");
			}
			cf.setKeyStorePassword(keyStorePassword);
			
			String keyManagerPassword = settings.getString("WebServer.keyManagerPassword");
			if(keyManagerPassword == null){
				throw new IllegalArgumentException("keyManagerPassword is null");
			}
			cf.setKeyManagerPassword(keyManagerPassword);
			
			server.addConnector(sslConnector);
			logger.info("Listening https on " + httpsPort);
		}
		
		
		WebAppContext context = new WebAppContext();
		context.setDescriptor("web.xml");
		context.setResourceBase(".");
		context.setContextPath("/");
		// Parent loader priority makes the web app load classes from the server's class path
		// first.
		context.setParentLoaderPriority(true);

		server.setHandler(context);

		server.start();
		// join blocks until the server stops, so start does not return while serving.
		server.join();
	}
	
	public boolean isStarted(){
		if(server != null){
			return true;
		}
		return false;
	}
	
	public void stop() throws Exception{
		if(!isStarted()){
			throw new IllegalStateException("!started");
		}
		server.stop();
		// Waiting here makes sure the server has fully stopped before the reference is dropped.
		server.join();
		server = null;
	}
}
