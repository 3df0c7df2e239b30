package tests;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

import com.weldenor.gdserver.GDServerFixture;
import com.weldenor.gdserver.GDServerFixture.Lines;

/**
 * The device console started as its README says, with a device stand-in on its port.
 */
public class LiveNetworkConsoleTest {

    @Test
    public void typedCommandReachesTheDevice() throws Exception {
        File keys = new File("/Users/exampleuser/remotenas_keys");
        keys.mkdirs();
        for (String name : new String[] { "key.x509", "key.cert", "ca.cert" }) {
            Files.copy(Paths.get("keys", name), new File(keys, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String port = String.valueOf(GDServerFixture.freePort());
        Process console = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "tests.LiveNetworkTest", "127.0.0.1", port).redirectErrorStream(true).start();
        try {
            final Lines output = new Lines();
            final InputStream in = console.getInputStream();
            new Thread(() -> {
                try {
                    int b;
                    while ((b = in.read()) >= 0) {
                        output.stream.write(b);
                    }
                } catch (Exception e) {
                }
            }).start();
            output.await("Type 'exit'");
            Lines device = new Lines();
            standin.DeviceStandIn stand = new standin.DeviceStandIn(new String[] { "--server", "127.0.0.1:" + port, "--mac",
                    "AA:BB:CC:DD:EE:31" }, device.stream);
            // The prompt comes before the device port listens.
            for (int tries = 1;; tries++) {
                try {
                    stand.connect();
                    break;
                } catch (java.net.ConnectException e) {
                    if (tries == 50) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            output.await("Device verified: AA:BB:CC:DD:EE:31");
            OutputStream typed = console.getOutputStream();
            typed.write("AA:BB:CC:DD:EE:31 1 execcmd \"echo from console\"\nAA:BB:CC:DD:EE:32 1 chat hi\n".getBytes());
            typed.flush();
            output.await("ExecCmd [1] :");
            output.await("from console");
            output.await("No device connected from address: AA:BB:CC:DD:EE:32");
        } finally {
            console.destroy();
        }
    }
}
