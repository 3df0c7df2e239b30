/*
 * Forwards a device's REST request to the app server and relays the raw reply. sendRequest stores
 * the mac, request id, path and connection in fields, then a new thread builds a restricted app
 * server path, calls getRaw and sends the result back. The path check rejects absolute URIs,
 * authorities, fragments, relative paths and dot segments. The mac query parameter is always
 * replaced by the device's own mac.
 */
package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.connector.AppServerConnector;
import com.weldenor.gdserver.service.RestProxyService;

import belrabex.GatewayDeviceConnection;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service("restProxyService")
@Scope("prototype")
public class RestProxyServiceImpl implements RestProxyService {
	
	AppServerConnector appServerConnector;
	private String mac;
	private short id;
	private String path;
	private GatewayDeviceConnection gatewayDeviceConnection;
	
	@Autowired
	@Required
	public void setAppServerConnector(AppServerConnector appServerConnector) {
		this.appServerConnector = appServerConnector;
	}
	
	@Override
	public void sendRequest(String mac, short id, String path,
			GatewayDeviceConnection gatewayDeviceConnection) {
		this.mac = mac;
		this.id = id;
		this.path = path;
		this.gatewayDeviceConnection = gatewayDeviceConnection;
		
		sendRequestInNetworkThread();
	}
	
	private void sendRequestInNetworkThread() {
		// AppServerConnector.getRaw is a blocking API, we need to run the call in a
		// different thread to keep the main network thread not blocked otherwise
		// it will not be able to process any incoming messages from device
		new Thread() {
			public void run() {
				String restProxyPath = getRestProxyPath();
				// A rejected path skips the app server call and goes to sendResponse as null.
				String response = restProxyPath != null ? appServerConnector.getRaw(restProxyPath) : null;
				sendResponse(response);
			}
		}.start();
	}

	/**
	 * The payload is the 2-byte request id followed by the response bytes in the platform default
	 * charset. A null response, which includes a rejected path, sends only the id so the device
	 * can match the empty reply to its request.
	 */
	protected void sendResponse(String response) {
		byte[] responseArray = null;
		if (response != null) {
			responseArray = response.getBytes();
		}
		ByteBuffer buffer = ByteBuffer.allocate(2 + (responseArray != null ? responseArray.length : 0));
		buffer.putShort(id);
		if (response != null) {
			buffer.put(responseArray);
		}
		gatewayDeviceConnection.sendSimple(
				GatewayDeviceConnection.RestProxyResponse,
				mac, buffer.array());
	}
	
	/**
	 * Returns null for any path that is not a plain absolute path. For example, /status?x=1&mac=zz
	 * gives /internal/gd/restproxy/status?x=1&mac=<encoded device mac>. A path of just ?x=1 has an
	 * empty raw path and gives /internal/gd/restproxy?x=1&mac=...
	 */
	protected String getRestProxyPath() {
		URI uri;
		try {
			uri = new URI(path).normalize();
		} catch (URISyntaxException e) {
			return null;
		}
		String rawPath = uri.getRawPath();
		if (uri.getScheme() != null || uri.getRawAuthority() != null || uri.getRawFragment() != null
				|| rawPath == null || (!rawPath.isEmpty() && !rawPath.startsWith("/"))) {
			return null;
		}
		// Any dot segment still left after normalize, such as a leading .., is rejected. getPath
		// is decoded, so %2E%2E counts as .. here.
		for (String segment : uri.getPath().split("/")) {
			if (segment.equals(".") || segment.equals("..")) {
				return null;
			}
		}
		StringBuilder builder = new StringBuilder();
		builder.append("/internal/gd/restproxy");
		builder.append(rawPath);
		// The query always ends with the mac parameter, so the ? is always needed.
		builder.append("?");
		String rawQuery = uri.getRawQuery();
		if (rawQuery != null) {
			for (String parameter : rawQuery.split("&")) {
				// Keeps each non-empty parameter in its raw form but drops any whose decoded name
				// is mac. For example, %6Dac=x is dropped as well, so the device cannot override
				// its mac.
				if (!parameter.isEmpty() && !"mac".equals(decode(parameter.split("=", 2)[0]))) {
					builder.append(parameter).append("&");
				}
			}
		}
		builder.append("mac=").append(encode(mac));
		return builder.toString();
	}
	
	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * URLDecoder throws on a malformed escape. In that case the raw text is compared as it is.
	 */
	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
