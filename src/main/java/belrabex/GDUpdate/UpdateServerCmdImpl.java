/*
 * Answers an update request with a 134-byte reply naming the firmware file, the TFTP server's IPv4
 * address and its port, all set through the setters before process runs. The parsed request fields
 * are only logged, so every caller gets the same reply.
 */
package belrabex.GDUpdate;

import belrabex.Utility;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class UpdateServerCmdImpl implements UpdateServerCmdInterface {

	private static Logger log = Logger.getLogger(UpdateServerCmdImpl.class);
	
	private String firmwareFile;
	private String tftpIpAddress;
	private int tftpPort;

	public void setFirmwareFile(String firmwareFile) {
		this.firmwareFile = firmwareFile;
	}

	public void setTftpIpAddress(String tftpIpAddress) {
		this.tftpIpAddress = tftpIpAddress;
	}

	public void setTftpPort(int tftpPort) {
		this.tftpPort = tftpPort;
	}

	@Override
	public ByteBuffer process(String publicIp, ByteBuffer buffer) {
		log.debug("UpdateServerCmdImpl.process: publicIP: " + publicIp + ", data: " + buffer.toString());
		// Position is the received length; 10 bytes cover the MAC (0-5), the version (6-7) and
		// bytes 8 and 9.
		if (buffer.position() < 10) {
			log.error("UpdateServerCmdImpl.process failed, data too short (" + buffer.position() + ")");
			return null;
		}
		byte[] request = buffer.array();
		String mac = Utility.byteArrayToHexString(request, 0, 6, ":");
		int version = Utility.byteArrayToInt(request, 6, 2);
		byte correct = request[8];
		byte platformId = request[9];
		log.debug("IP: " + publicIp + ", MAC: " + mac + ", Version: " + version + ", PlatformID: " + platformId + ", Correct: " + correct);
		
		byte[] response = new byte[134];
		Arrays.fill(response, (byte)0);
		// Bytes 0-127 hold the name, one byte per char, zero-padded.
		for(int i=0; i<firmwareFile.length(); i++)
			response[i] = (byte)firmwareFile.charAt(i);
		String[] addressOctets = tftpIpAddress.split("\\.");
		for(int i=0; i<4; i++)
			response[128 + i] = (byte)Integer.parseInt(addressOctets[i]);
		byte[] portArray = Utility.intToByteArray(tftpPort);
		// Bytes 132-133 take elements 2 and 3 of the converted port.
		System.arraycopy(portArray, 2, response, 132, 2);
		return ByteBuffer.wrap(response);
	}

}
