/*
 * Tests RestFilter.doFilter against EasyMock mocks run through PowerMock, covering the
 * pass-through, other-node, cluster-not-connected and 404 paths. PowerMock prepares RestFilter so
 * that expectNew can replace the Response and Gson objects it creates. Utils is mocked statically,
 * so each test states what isBlank returns. Each test records its expected calls, switches all
 * mocks to replay and calls doFilter once, and verifyAll then fails if an expected call did not
 * happen. The times() counts on getRequestURI match how often the filter reads the URI on each
 * path.
 */
package com.weldenor.gdserver.rest;

import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.expectNew;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import com.google.gson.Gson;
import com.weldenor.gdserver.rest.response.Response;
import com.weldenor.gdserver.util.Utils;

import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnection;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
@PrepareForTest({RestFilter.class, Utils.class, Response.class, Gson.class})
public class RestFilterTests {
    private RestFilter restFilter;
    private GatewayDeviceConnection deviceConnection;

    // restUrl is never set, so it stays null, and any non-null recorded server URL is treated as
    // another node.
    @Before
    public void setUp() {
        restFilter = new RestFilter();
        deviceConnection = createMock(GatewayDeviceConnection.class);
        restFilter.setDeviceConnection(deviceConnection);

        // Static mocking makes an unrecorded Utils.isBlank call fail, which is why the
        // excluded-path test records none.
        PowerMock.mockStatic(Utils.class);
    }

    @Test
    public void testDoFilterDeviceConnectedWithMacWithoutSubsequentSlash() throws IOException, ServletException {
        HttpServletRequest request = createMock(HttpServletRequest.class);
        ServletResponse response = createMock(ServletResponse.class);
        FilterChain chain = createMock(FilterChain.class);
        
        String mac = "00:00:00:00:00:00";
        String uri = "/device/" + mac;
        // Two reads, one by the exclusion check and one by id parsing. The trace logs use the id,
        // not the URI.
        expect(request.getRequestURI()).andReturn(uri).times(2);
        expect(Utils.isBlank(uri)).andReturn(false);

        GatewayDevice device = createMock(GatewayDevice.class);
        // Any non-null device chooses the pass-through branch. The mock device records no calls,
        // so the filter must not use it.
        expect(deviceConnection.findById(mac)).andReturn(device);

        // Recorded as an expected call, so verifyAll fails if the request is not passed on.
        chain.doFilter(request, response);

        replayAll();

        restFilter.doFilter(request, response, chain);

        verifyAll();
    }

    @Test
    public void testDoFilterDeviceConnectedWithMacWithSubsequentSlash() throws IOException, ServletException {
        HttpServletRequest request = createMock(HttpServletRequest.class);
        ServletResponse response = createMock(ServletResponse.class);
        FilterChain chain = createMock(FilterChain.class);

        String mac = "00:00:00:00:00:00";
        // The trailing segment must be cut at the slash. Otherwise findById would be called with a
        // different id and the mock would reject it.
        String uri = "/device/" + mac + "/someAdditionalData";
        expect(request.getRequestURI()).andReturn(uri).times(2);
        expect(Utils.isBlank(uri)).andReturn(false);

        GatewayDevice device = createMock(GatewayDevice.class);
        expect(deviceConnection.findById(mac)).andReturn(device);

        chain.doFilter(request, response);

        replayAll();

        restFilter.doFilter(request, response, chain);

        verifyAll();
    }

    @Test
    public void testDoFilterDeviceConnectedWithHaidWithoutSubsequentSlash() throws IOException, ServletException {
        HttpServletRequest request = createMock(HttpServletRequest.class);
        ServletResponse response = createMock(ServletResponse.class);
        FilterChain chain = createMock(FilterChain.class);

        // An id with hyphens and no slash is taken whole, just like the colon-separated one.
        String haid = "43299c50-794d-11e3-981f-0800200c9a66";
        String uri = "/device/" + haid;
        expect(request.getRequestURI()).andReturn(uri).times(2);
        expect(Utils.isBlank(uri)).andReturn(false);

        GatewayDevice device = createMock(GatewayDevice.class);
        expect(deviceConnection.findById(haid)).andReturn(device);

        chain.doFilter(request, response);

        replayAll();

        restFilter.doFilter(request, response, chain);

        verifyAll();
    }

    @Test
    public void testDoFilterDeviceConnectedWithHaidWithSubsequentSlash() throws IOException, ServletException {
        HttpServletRequest request = createMock(HttpServletRequest.class);
        ServletResponse response = createMock(ServletResponse.class);
        FilterChain chain = createMock(FilterChain.class);

        String haid = "43299c50-794d-11e3-981f-0800200c9a66";
        String uri = "/device/" + haid + "/someAdditionalData";
        expect(request.getRequestURI()).andReturn(uri).times(2);
        expect(Utils.isBlank(uri)).andReturn(false);

        GatewayDevice device = createMock(GatewayDevice.class);
        expect(deviceConnection.findById(haid)).andReturn(device);

        chain.doFilter(request, response);

        replayAll();

        restFilter.doFilter(request, response, chain);

        verifyAll();
    }

    @Test
    public void testDoFilterDeviceAnotherNodeConnected() throws Exception {
        HttpServletRequest request = createMock(HttpServletRequest.class);
        ServletResponse response = createMock(ServletResponse.class);
        FilterChain chain = createMock(FilterChain.class);

        String mac = "00:00:00:00:00:00";
        String uri = "/device/" + mac;
        expect(request.getRequestURI()).andReturn(uri).times(2);
        expect(Utils.isBlank(uri)).andReturn(false);

        expect(deviceConnection.findById(mac)).andReturn(null);
        String deviceHost = "deviceHost";
        // Any value other than null and the filter's restUrl, which is null in these tests,
        // selects the other-node branch.
        expect(deviceConnection.getServerUrl(mac)).andReturn(deviceHost);

        Response restResponse = createMock(Response.class);
        // Intercepts new Response(deviceHost) inside RestFilter. This works only because
        // RestFilter is listed in PrepareForTest.
        expectNew(Response.class, deviceHost).andReturn(restResponse);

        // Send response
        response.setContentType("application/json");
        
        Gson gson = createMock(Gson.class);
        expectNew(Gson.class).andReturn(gson);
        
        String jsonResponse = "jsonResponse";
        expect(gson.toJson(restResponse)).andReturn(jsonResponse);
        
        PrintWriter writer = createMock(PrintWriter.class);
        // The writer is a mock, so the println recorded below checks that exactly the JSON
        // returned by the Gson mock is written.
        expect(response.getWriter()).andReturn(writer);

        writer.println(jsonResponse);

        replayAll();

        restFilter.doFilter(request, response, chain);

        verifyAll();
    }

    @Test
    public void testDoFilterDeviceClusterNotConnected() throws Exception {
        HttpServletRequest request = createMock(HttpServletRequest.class);
        // Either response type would do here, since only the 404 branch casts the response.
        HttpServletResponse response = createMock(HttpServletResponse.class);
        FilterChain chain = createMock(FilterChain.class);

        String mac = "00:00:00:00:00:00";
        String uri = "/device/" + mac;
        expect(request.getRequestURI()).andReturn(uri).times(2);
        expect(Utils.isBlank(uri)).andReturn(false);

        expect(deviceConnection.findById(mac)).andReturn(null);
        // A null recorded URL selects the constructor taking the CLUSTER_NOT_CONNECTED status
        // rather than the one taking a URL.
        expect(deviceConnection.getServerUrl(mac)).andReturn(null);

        Response restResponse = createMock(Response.class);
        expectNew(Response.class, Response.Status.CLUSTER_NOT_CONNECTED).andReturn(restResponse);

        // Send response
        response.setContentType("application/json");

        Gson gson = createMock(Gson.class);
        expectNew(Gson.class).andReturn(gson);

        String jsonResponse = "jsonResponse";
        expect(gson.toJson(restResponse)).andReturn(jsonResponse);

        PrintWriter writer = createMock(PrintWriter.class);
        expect(response.getWriter()).andReturn(writer);

        writer.println(jsonResponse);

        replayAll();

        restFilter.doFilter(request, response, chain);

        verifyAll();
    }

    @Test
    public void testDoFilterInvalidPath() throws Exception {
        HttpServletRequest request = createMock(HttpServletRequest.class);
        // An HttpServletResponse mock is needed because the filter casts to it before calling
        // sendError.
        HttpServletResponse response = createMock(HttpServletResponse.class);
        FilterChain chain = createMock(FilterChain.class);

        String mac = "00:00:00:00:00:000"; // MAC plus additional symbol at the end
        // The "/devic/" prefix does not contain "/device/", so getDeviceId returns null and the id
        // text is never examined.
        String uri = "/devic/" + mac;
        // Three reads: the exclusion check, id parsing, and the warning log on the not-found path.
        expect(request.getRequestURI()).andReturn(uri).times(3);
        expect(Utils.isBlank(uri)).andReturn(false);

        // Send response (404)
        response.sendError(404);

        replayAll();

        restFilter.doFilter(request, response, chain);

        verifyAll();
    }

    @Test
    public void testDoFilterBlankUri() throws Exception {
        HttpServletRequest request = createMock(HttpServletRequest.class);
        HttpServletResponse response = createMock(HttpServletResponse.class);
        FilterChain chain = createMock(FilterChain.class);

        String uri = "";
        expect(request.getRequestURI()).andReturn(uri).times(3);
        // Blankness is decided only by the mocked isBlank, so the real Utils logic is not
        // exercised here.
        expect(Utils.isBlank(uri)).andReturn(true);

        // Send response (404)
        response.sendError(404);

        replayAll();

        restFilter.doFilter(request, response, chain);

        verifyAll();
    }

    @Test
    public void testDoFilterServerUrlRequest() throws Exception {
        HttpServletRequest request = createMock(HttpServletRequest.class);
        HttpServletResponse response = createMock(HttpServletResponse.class);
        FilterChain chain = createMock(FilterChain.class);

        String mac = "00:00:00:00:00:00";
        String uri = "/device/" + mac + "/serverUrl";
        // Read only once, because the excluded ending makes the filter pass the request on before
        // parsing. No findById or isBlank is recorded, so either call would fail the test.
        expect(request.getRequestURI()).andReturn(uri);
        chain.doFilter(request, response);

        replayAll();

        restFilter.doFilter(request, response, chain);

        verifyAll();
    }
}
