/*
 * Lets a device REST call run only on the node that holds that device's live connection. Each
 * request URI is first checked against two excluded endings, which pass straight through.
 * Otherwise the segment after "/device/" is taken as the device id and looked up in the injected
 * GatewayDeviceConnection. A found device lets the request continue down the chain, and a URI with
 * no id gets a 404. A device not held here gets a JSON Response instead, naming the node recorded
 * for it or CLUSTER_NOT_CONNECTED. Spring must call both setters before doFilter is used.
 */
package com.weldenor.gdserver.rest;

import com.google.gson.Gson;
import com.weldenor.gdserver.rest.response.Response;
import com.weldenor.gdserver.util.Utils;

import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnection;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

@Component
public class RestFilter extends GenericFilterBean {
    private static Logger log = Logger.getLogger(RestFilter.class);

    private GatewayDeviceConnection deviceConnection;
    /**
     * The address of this node, injected from the GDConnection.restUrl property. It is compared
     * with the URL recorded for a device to tell this node from the others.
     */
    private String restUrl;

    @Autowired
    @Required
    public void setDeviceConnection(GatewayDeviceConnection deviceConnection) {
        this.deviceConnection = deviceConnection;
    }

    @Autowired
    @Required
    @Value("${GDConnection.restUrl}")
    public void setServerUrl(String restUrl) {
        this.restUrl = restUrl;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        // Exclude filter if requested URI is "/device/:mac|:haid/serverUrl" or "/device/:mac|:haid/registered"
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // The exclusion check runs before the id is parsed, so these requests pass through even
        // when no device is connected here. Only the other requests have the URI read again by
        // getDeviceId.
        if (isExcluded(httpRequest.getRequestURI())) {
            log.trace("Detected excluded request...");
            chain.doFilter(request, response);
            return;
        }

        String deviceId = getDeviceId(httpRequest.getRequestURI());
        if (deviceId == null) {
            log.warn("Not found deviceId for url=" + httpRequest.getRequestURI());
            // The warning above reads the URI a third time. This cast needs an
            // HttpServletResponse, and it would fail for a plain ServletResponse.
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Validate if device is currently connected
        GatewayDevice device = deviceConnection.findById(deviceId);
        if (device == null) {
            log.trace("Device with deviceId=" + deviceId + " is not connected to this node.");

            // Device is not connected to this node, check if it is connected to another node
            String serverUrl = deviceConnection.getServerUrl(deviceId);

            Response restResponse = null;
            // A recorded URL equal to this node's own restUrl means the device was last seen here
            // but is gone. It is then reported as not connected rather than pointing the client
            // back to this node.
            if (serverUrl == null || serverUrl.equals(restUrl)) {
                log.trace("Device with deviceId=" + deviceId + " is not connected to cluster.");
                restResponse = new Response(Response.Status.CLUSTER_NOT_CONNECTED);
            } else {
                log.trace("Device with deviceId=" + deviceId + " is (or was last time) connected to another node: " + serverUrl);
                restResponse = new Response(serverUrl);
            }

            // The chain is not called on this path, so the request goes no further down the chain.
            // The body is the Response serialized by a new Gson, and the status is left unchanged.
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();

            Gson gson = new Gson();
            writer.println(gson.toJson(restResponse));
        } else {
            // Device connected to this node, do the job!
            chain.doFilter(request, response);
        }
    }

    private boolean isExcluded(String requestUri) {
        return (requestUri.endsWith("/serverUrl") || requestUri.endsWith("/registered"));
    }

    /**
     * Takes the text after the first "/device/" up to the next slash: "/api/device/abc/status"
     * gives "abc", and "/device/abc" also gives "abc". A URI ending in "/device/" gives an empty
     * string rather than null, so it is looked up instead of answered with 404.
     */
    private String getDeviceId(String url) {
        log.trace("start getDeviceId(url=" + url + ")");

        if (Utils.isBlank(url)) {
            log.trace("Blank url");
            return null;
        }

        String startPattern = "/device/";
        if (!url.contains(startPattern)) {
            log.trace("Missing /device/ element in url");
            return null;
        }

        String deviceId = url.substring(url.indexOf(startPattern) + startPattern.length());
        int endPatternIndex = deviceId.indexOf("/");
        if (endPatternIndex > -1) {
            deviceId = deviceId.substring(0, endPatternIndex);
        }

        return deviceId;
    }
}
