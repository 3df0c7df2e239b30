package com.weldenor.gdserver.service;

import static org.junit.Assert.assertEquals;

import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import belrabex.GDErrorCode;
import belrabex.HTTPClient.HTTPClientService;
import belrabex.UDPProxy.UDPProxyInterface;
import belrabex.UDPProxy.UDPProxyResponseInterface;

import java.net.URL;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.Test;

public class SsdpCameraDiscoveryServiceTest {

    @Test
    public void camerasThatAnswerTogetherAreAllFound() throws Exception {
        UDPProxyInterface udp = EasyMock.createNiceMock(UDPProxyInterface.class);
        Capture<UDPProxyResponseInterface> discoverer = Capture.newInstance();
        EasyMock.expect(udp.createSession(EasyMock.eq("dev"), EasyMock.capture(discoverer))).andReturn(1L);
        EasyMock.expect(udp.send(EasyMock.eq(1L), EasyMock.anyLong(), EasyMock.anyInt(), EasyMock.anyObject(byte[].class))).andAnswer(() -> {
            for (int i = 0; i < 40; i++) {
                discoverer.getValue().received(0, 1900, ("HTTP/1.1 200 OK\r\nLOCATION: http://127.0.0.1/" + i + "\r\n\r\n").getBytes());
            }
            return GDErrorCode.NoError;
        });
        HTTPClientServiceFactory factory = EasyMock.createMock(HTTPClientServiceFactory.class);
        HTTPClientService http = EasyMock.createMock(HTTPClientService.class);
        EasyMock.expect(factory.getInstance(HttpCommand.ConnectionType.TCP_PROXY)).andReturn(http).anyTimes();
        EasyMock.expect(http.get(EasyMock.eq("dev"), EasyMock.anyObject(URL.class))).andAnswer(() -> {
            String number = ((URL) EasyMock.getCurrentArguments()[1]).getPath().substring(1);
            HTTPClientServiceResult description = new HTTPClientServiceResult();
            description.setBody(("<root><device><manufacturer>Compro</manufacturer><serialNumber>" + String.format("%012d",
                    Integer.valueOf(number)) + "</serialNumber><presentationURL>http://127.0.0.1/</presentationURL></device></root>").getBytes());
            return description;
        }).anyTimes();
        EasyMock.replay(udp, factory, http);
        ComproCameraDiscoveryService service = new ComproCameraDiscoveryService(udp);
        service.setHttpClientServiceFactory(factory);
        assertEquals(40, service.discover("dev").size());
    }
}
