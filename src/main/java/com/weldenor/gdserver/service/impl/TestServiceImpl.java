package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;
import com.weldenor.gdserver.service.HTTPClientServiceFactory;
import com.weldenor.gdserver.service.TestService;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Checks of the HTTP client: a GET through a device over the TCP proxy, and a GET of this server's
 * own /version over the TCP client, without a device. Each answers the body it got.
 */
@Service
public class TestServiceImpl implements TestService {

    private static Logger log = Logger.getLogger(TestServiceImpl.class);

    private HTTPClientServiceFactory httpClientServiceFactory;
    private String restUrl;

    @Autowired
    @Required
    public void setHttpClientServiceFactory(HTTPClientServiceFactory httpClientServiceFactory) {
        this.httpClientServiceFactory = httpClientServiceFactory;
    }

    @Value("${GDConnection.restUrl}")
    public void setRestUrl(String restUrl) {
        this.restUrl = restUrl;
    }

    @Override
    public String testhttpClient() {
        return get(HttpCommand.ConnectionType.TCP_CLIENT, null, restUrl + "/version");
    }

    @Override
    public String proxy(String gatewayClientMac, String url) {
        return get(HttpCommand.ConnectionType.TCP_PROXY, gatewayClientMac, url);
    }

    private String get(HttpCommand.ConnectionType connectionType, String deviceId, String url) {
        HTTPClientServiceResult result;
        try {
            result = httpClientServiceFactory.getInstance(connectionType).get(deviceId, new URL(url));
        } catch (MalformedURLException e) {
            log.warn("Malformed url: " + url);
            return null;
        }
        log.debug("GET " + url + ": " + result.getResult() + " " + result.getStatusCode());
        return result.getBodyAsText();
    }
}
