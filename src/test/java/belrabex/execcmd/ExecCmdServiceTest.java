package belrabex.execcmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnection;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.Utility;

import org.easymock.EasyMock;
import org.junit.Before;
import org.junit.Test;

/**
 * ExecCmdService over ExecCmdApp, with the device's answers delivered as the connection delivers
 * them, on another thread while the caller waits.
 */
public class ExecCmdServiceTest {

    private GatewayDeviceConnectionInterface connection;
    private ExecCmdApp app;
    private ExecCmdService service;

    @Before
    public void setUp() {
        connection = EasyMock.createMock(GatewayDeviceConnectionInterface.class);
        app = new ExecCmdApp(connection);
        service = new ExecCmdService(app);
        service.setTimeout(5);
    }

    private void deviceAnswers(final Object... tagsAndData) {
        EasyMock.expect(connection.createSession("dev", app)).andReturn(7L);
        EasyMock.expect(connection.send(GatewayDeviceConnection.ExecCmdTag, 7L, Utility.stringToByteArray("ls")))
                .andAnswer(() -> {
                    new Thread(() -> {
                        for (int i = 0; i < tagsAndData.length; i += 2) {
                            if (tagsAndData[i] == null) {
                                app.deviceDisconnected("dev");
                            } else {
                                app.receivedData("dev", (Integer) tagsAndData[i], 7L, (byte[]) tagsAndData[i + 1]);
                            }
                        }
                    }).start();
                    return GDErrorCode.NoError;
                });
    }

    @Test
    public void outputChunksAndExitStatus() {
        deviceAnswers(GatewayDeviceConnection.ExecOutputTag, "a\n".getBytes(), GatewayDeviceConnection.ExecOutputTag,
                "b\n".getBytes(), GatewayDeviceConnection.ExecStatusTag, Utility.intToByteArray(2));
        connection.destroySession(7L);
        EasyMock.replay(connection);
        CmdResult result = service.executeCommand("dev", "ls");
        assertEquals("a\nb\n", result.getOutput());
        assertEquals(Integer.valueOf(2), result.getStatusCode());
        EasyMock.verify(connection);
    }

    @Test
    public void refusedOrLostCommandGivesNoResult() {
        deviceAnswers(0, new byte[] { 1 });
        connection.destroySession(7L);
        deviceAnswers(GatewayDeviceConnection.ExecOutputTag, "partial".getBytes(), null, null);
        EasyMock.expect(connection.createSession("gone", app)).andReturn(0L);
        EasyMock.replay(connection);
        assertNull(service.executeCommand("dev", "ls"));
        assertNull(service.executeCommand("dev", "ls"));
        assertNull(service.executeCommand("gone", "ls"));
        EasyMock.verify(connection);
    }
}
