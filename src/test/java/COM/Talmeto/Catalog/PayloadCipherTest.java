/*
 * Checks PayloadCipher.encrypt by opening its blob as the server side would. The client's public
 * value at offset 12 is raised to TestHost.SECRET mod P to get the shared secret, and that
 * secret's low 16 bytes key both encrypted parts. sessionKey and length are also used by
 * OrderParamsTest and OrderSendTest.
 */
package COM.Talmeto.Catalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.Arrays;
import org.junit.Test;

/** The blob that encrypt writes, opened with the server's secret as the shop's server would. */
public class PayloadCipherTest
{
    // The 16 lowest bytes of the shared secret, which key both parts of the blob.
    static byte[] sessionKey(byte[] blob)
    {
        BigInteger shared = TestHost.fromLeastFirst(blob, 12, 128).modPow(TestHost.SECRET, TestHost.P);
        return TestHost.bytesLeastFirst(shared, 16);
    }

    static int length(byte[] blob, int at)
    {
        // Reads a 4-byte big-endian length, unlike the least significant first numbers: bytes 0,
        // 0, 0, 24 give 24.
        return (blob[at] & 0xFF) << 24 | (blob[at + 1] & 0xFF) << 16 | (blob[at + 2] & 0xFF) << 8 | (blob[at + 3] & 0xFF);
    }

    @Test
    public void encryptWritesHeaderPublicValueAndBothParts()
    {
        byte[] first = "card details, 21 bytes".getBytes();
        byte[] payload = "order".getBytes();
        byte[] timings = new byte[128];
        Arrays.fill(timings, (byte) 7);
        PayloadCipher cipher = new PayloadCipher();
        byte[] blob = cipher.encrypt(first, payload, TestHost.PUBLIC_VALUE, 128, timings, 40, null);

        assertArrayEquals(new byte[] { 2, 1, 2, (byte) 0x80 }, Arrays.copyOf(blob, 4));
        assertEquals(24, length(blob, 4));
        assertEquals(8, length(blob, 8));
        // The 22-byte first part comes out as 24 bytes and the 5-byte payload as 8, so the blob is
        // 12 + 128 + 24 + 8 = 172 bytes.
        assertEquals(12 + 128 + 24 + 8, blob.length);
        assertArrayEquals(cipher.encryptBlocks(first, sessionKey(blob)), Arrays.copyOfRange(blob, 140, 164));
        assertArrayEquals(cipher.encryptBlocks(payload, sessionKey(blob)), Arrays.copyOfRange(blob, 164, 172));
    }
}
