/*
 * Builds a new HTTP client for each request, carried over either the injected TCP client or the
 * injected TCP proxy. Its timeout comes from the caller, or else from the
 * httpClientService.timeout property. The two-argument getInstance does the work; the one-argument
 * form passes a null timeout to get the configured default.
 */
package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.HttpCommand;

import belrabex.HTTPClient.HTTPClientService;
import belrabex.TCPProxy.TCPProxy;
import belrabex.tcpclient.TCPClient;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HTTPClientServiceFactory {
	
	private static Logger log = Logger.getLogger(HTTPClientServiceFactory.class);

	private TCPProxy tcpProxy;
    private TCPClient tcpClient;
    private Integer httpClientServiceTimeout;
    
    @Autowired
    @Required
	public void setTcpProxy(TCPProxy tcpProxy) {
		this.tcpProxy = tcpProxy;
	}

	@Autowired
	@Required
	public void setTcpClient(TCPClient tcpClient) {
		this.tcpClient = tcpClient;
	}
	
	@Value("${httpClientService.timeout}")
	public void setHttpClientServiceTimeout(Integer httpClientServiceTimeout) {
		this.httpClientServiceTimeout = httpClientServiceTimeout;
	}

	public HTTPClientService getInstance(HttpCommand.ConnectionType connectionType) {
		return getInstance(connectionType, null);
	}
	
	public HTTPClientService getInstance(HttpCommand.ConnectionType connectionType, Integer timeout) {
		HTTPClientService httpClientService = null;
		// A null timeout falls back to the configured value, so getInstance(TCP_PROXY) always uses
		// httpClientService.timeout.
		if (timeout == null) {
			timeout = httpClientServiceTimeout;
		}
		if (connectionType == HttpCommand.ConnectionType.TCP_CLIENT) {
			httpClientService = new HTTPClientService(tcpClient);
		} else if (connectionType == HttpCommand.ConnectionType.TCP_PROXY){
			httpClientService = new HTTPClientService(tcpProxy);
		} else {
			// Any other connection type, null included, is logged and yields null, so callers must
			// check the result before use.
			log.error("Unsupported connection type: " + connectionType + ".");
			return null;
		}
		httpClientService.setTimeout(timeout);
		
		return httpClientService;
	}

}
