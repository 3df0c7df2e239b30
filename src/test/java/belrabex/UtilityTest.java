package belrabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The big-endian byte rules every frame of the device protocol is built and read with.
 */
public class UtilityTest {

    @Test
    public void integers() {
        assertEquals(0xC0A80101, Utility.byteArrayToInt(new byte[] { (byte) 0xC0, (byte) 0xA8, 1, 1 }));
        assertEquals(2345, Utility.byteArrayToInt(new byte[] { 0, 9, 0x29 }, 1, 2));
        assertEquals(0xFFFF, Utility.byteArrayToInt(new byte[] { (byte) 0xFF, (byte) 0xFF }, 0, 2));
        assertArrayEquals(new byte[] { (byte) 0xC0, (byte) 0xA8, 1, 1 }, Utility.intToByteArray(0xC0A80101));
    }

    @Test
    public void texts() {
        byte[] data = { 0x0A, (byte) 0xFE, 0, 1, 'a', 'b', 0, 'c' };
        assertEquals("0A:FE:00", Utility.byteArrayToHexString(data, 0, 3, ":"));
        assertEquals("10.254.0.1", Utility.byteArrayToString(data, 0, 4, "."));
        assertEquals("ab", Utility.byteArrayASCIIToString(data, 4));
        assertEquals("a", Utility.byteArrayASCIIToString(data, 4, 1));
        assertArrayEquals(new byte[] { (byte) 192, (byte) 168, 1, 2 }, Utility.ipAddressToByteArray("192.168.1.2"));
        assertEquals("5d41402abc4b2a76b9719d911017c592", Utility.generateMD5("hello"));
    }
}
