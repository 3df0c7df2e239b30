/*
 * Answers a device's proxy session verification over the gateway connection. verify first stores
 * its arguments in fields, because the worker thread and sendResponse read them later. A session
 * id that HttpProxySessions issued is answered at once without calling the app server. Any other
 * id is checked by the app server on a new thread, and its answer is relayed. The reply payload is
 * a status short, followed by an address and a port on success.
 */
package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.connector.AppServerConnector;
import com.weldenor.gdserver.rest.response.HttpProxyVerificationResponse;
import com.weldenor.gdserver.service.HttpProxyVerificationService;

import belrabex.GatewayDeviceConnection;
import belrabex.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service("httpProxyVerificationService")
@Scope("prototype")
public class HttpProxyVerificationServiceImpl implements HttpProxyVerificationService {
	
	private AppServerConnector appServerConnector;
	private String deviceId;
	private long gcSessionId;
	private String gcId;
	private String ldId;
	private String sessionId;
	private GatewayDeviceConnection gatewayDeviceConnection;
	private HttpProxySessions httpProxySessions;
	
	@Autowired
	@Required
	public void setAppServerConnector(AppServerConnector appServerConnector) {
		this.appServerConnector = appServerConnector;
	}
	
	@Autowired
	@Required
	public void setHttpProxySessions(HttpProxySessions httpProxySessions) {
		this.httpProxySessions = httpProxySessions;
	}
	
	@Override
	public void verify(String deviceId, long gcSessionId, String gcId, String ldId, String sessionId,
			GatewayDeviceConnection gatewayDeviceConnection) {
		this.deviceId = deviceId;
		this.gcSessionId = gcSessionId;
		this.gcId = gcId;
		this.ldId = ldId;
		this.sessionId = sessionId;
		this.gatewayDeviceConnection = gatewayDeviceConnection;
		
		if (httpProxySessions.authorize(sessionId)) {
			sendResponse(new HttpProxyVerificationResponse("0.0.0.0", (short)0));
		} else {
			sendRequestInNetworkThread();
		}
	}
	
	private void sendRequestInNetworkThread() {
		// AppServerConnector.getAsUser is a blocking API, we need to run the call in a
		// different thread to keep the main network thread not blocked otherwise
		// it will not be able to process any incoming messages from device
		new Thread() {
			public void run() {
				// getAsUser runs with the device's sessionId as the user. Its result goes straight
				// to sendResponse, which treats null as a failure.
				HttpProxyVerificationResponse response = (HttpProxyVerificationResponse) appServerConnector.getAsUser(getRestPath(),
						HttpProxyVerificationResponse.class, sessionId);
				sendResponse(response);
			}
		}.start();
	}
	
	/**
	 * The payload on success is short 0, then the address bytes, then the port short. Otherwise it
	 * is just short 1, which covers a null response and any status other than SUCCESS. The 8-byte
	 * buffer is 2 + 4 + 2, so the address must convert to 4 bytes to fit. The reply is tagged with
	 * deviceId and with gcSessionId as a string.
	 */
	protected void sendResponse(HttpProxyVerificationResponse response) {
		boolean status = response != null
				&& response.verificationStatus == HttpProxyVerificationResponse.VerificationStatus.SUCCESS;
		ByteBuffer buffer = ByteBuffer.allocate(status ? 8 : 2);
		buffer.putShort((short)(status ? 0 : 1));
		if (status) {
			buffer.put(Utility.ipAddressToByteArray(response.address));
			buffer.putShort(response.port);
		}
		gatewayDeviceConnection.sendSimple(
				GatewayDeviceConnection.VerifySessionIdRespTag,
				deviceId, String.valueOf(gcSessionId), buffer.array());
	}
	
	/**
	 * Builds the app server query from encoded fields. For example, deviceId "a b", gcId g and
	 * ldId l give /internal/gd/ld/verifyproxy?deviceId=a+b&gcId=g&ldId=l. The sessionId is not
	 * part of the path.
	 */
	protected String getRestPath() {
		return new StringBuilder("/internal/gd/ld/verifyproxy")
				.append("?deviceId=").append(encode(deviceId))
				.append("&gcId=").append(encode(gcId))
				.append("&ldId=").append(encode(ldId)).toString();
	}
	
	/**
	 * String.valueOf turns null into the text "null" instead of failing. UTF-8 is a charset every
	 * Java runtime must support, so the catch should never run.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
