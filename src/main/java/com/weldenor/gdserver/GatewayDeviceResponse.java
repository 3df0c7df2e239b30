/*
 * Data holder for a gateway device's addresses, version numbers, type, liveness time and
 * connection date, marked as a JAXB root element.
 */
package com.weldenor.gdserver;

import belrabex.GatewayDevice;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GatewayDeviceResponse
{
    private String mac;
    private String publicIpAddress;
    private String reportedIpAddress;
    private String localIpAddress;
    private Integer versionMajor;
    private Integer versionMinor;
    private Integer buildNo;
    private Integer deviceType;
    private Long lastAlive;
    private Date connectedDate;
    /**
     * Starts at zero, so no services are set until assigned.
     */
    private byte supportedServices = 0;
    private boolean encryptedControlConnection;

    /**
     * JAXB needs a no-argument constructor to create the class.
     */
    public GatewayDeviceResponse()
    {

    }

    public GatewayDeviceResponse(GatewayDevice gd)
    {

    }

}
