/*
 * JUnit test of LoggerConfigurator against EasyMock mocks of the connection and of the receiver;
 * setUp gives each test fresh mocks and a new configurator.
 */
package tests;

import com.weldenor.gdserver.rest.model.LoggerConfigurationStatus;

import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnection;
import belrabex.logs.LoggerConfigurator;
import belrabex.logs.LoggerConfiguratorReceiverInterface;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LoggerConfiguratorTests {

	private long sessionID = 123;
	private String logConf = "logConf";
	private String deviceId = "fakeDeviceId";
	
	private GatewayDeviceConnection connection;
	private LoggerConfiguratorReceiverInterface receiver;
	private LoggerConfigurator loggerConfigurator;
	
	@Before
	public void setUp() {
		connection =  EasyMock.createMock(GatewayDeviceConnection.class);
		receiver =  EasyMock.createMock(LoggerConfiguratorReceiverInterface.class);
		loggerConfigurator = new LoggerConfigurator(connection);
	}
	
	@Test
	public void testCallSend() {
		 // Recorded while the connection mock is in record state: createSession will return
		 // session 123.
		 EasyMock.expect(connection.createSession(deviceId, loggerConfigurator)).andReturn(sessionID);
		
		// Before any session is created, sending with id 1 must report WrongSessionID.
		Assert.assertEquals(GDErrorCode.WrongSessionID, loggerConfigurator.send(1L, logConf));
		
		byte[] configAsBytes = new byte[] {
				(byte)'l',
				(byte)'o',
				(byte)'g',
				(byte)'C',
				(byte)'o',
				(byte)'n',
				(byte)'f',
		};
		
		// The configuration must go out as tag 21 on session 123 with the string's bytes; aryEq
		// compares array contents rather than references.
		EasyMock.expect(connection.send(EasyMock.eq(21), EasyMock.eq(sessionID), EasyMock.aryEq(configAsBytes))).
			andReturn(GDErrorCode.NoError);
		EasyMock.replay(connection);
		
		// shouldn't crash
		loggerConfigurator.createSession(deviceId, receiver);
		loggerConfigurator.send(sessionID, logConf);
		
		// Calls on the receiver before replay record expectations. createMock does not check call
		// order, so only the count of ERROR and SUCCESS calls matters.
		receiver.received(LoggerConfigurationStatus.ERROR);
		receiver.received(LoggerConfigurationStatus.SUCCESS);
		EasyMock.replay(receiver);
			
		byte[] errorArray = new byte[] {0x12};
		// With tag 0, status byte 0x12 is expected to reach the receiver as ERROR, and 0x00 as
		// SUCCESS.
		loggerConfigurator.receivedData(deviceId, 0, sessionID, errorArray);
		
		byte[] successArray = new byte[] {0x00};
		loggerConfigurator.receivedData(deviceId, 0, sessionID, successArray);
		
		
		// verify fails if any recorded call on either mock did not happen.
		EasyMock.verify(connection);
		EasyMock.verify(receiver);
	}
}
