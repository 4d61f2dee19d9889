/*
 * Tests OrderParams as a started applet fills it from TestHost.page. decodeBase64 is checked
 * against the orderDetailsLength it keeps. buildOrderBlob is checked by rebuilding its parts with
 * PrefixedStringOutputStream and PayloadCipher, using the session key opened from the blob itself.
 */
package COM.Talmeto.Catalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/**
 * The order details' base64, and the blob that buildOrderBlob makes of the page's order and the
 * entries, with the page's public value.
 */
public class OrderParamsTest
{
    private final TestHost host = new TestHost(TestHost.page("http://localhost:1/cgi-bin/"));
    private final OrderParams order = host.start().order;

    @After
    public void close()
    {
        host.close();
    }

    @Test
    public void decodeBase64StopsAtTheLengthAndRefusesIllegalCharacters()
    {
        byte[] target = new byte[8];
        // decodeBase64 writes no more than orderDetailsLength bytes and returns how many it wrote;
        // -1 marks a character outside base64, here the space.
        order.orderDetailsLength = 3;
        assertEquals(3, order.decodeBase64("TWFu", target));
        assertEquals("Man", new String(target, 0, 3));
        order.orderDetailsLength = 2;
        target = new byte[2];
        assertEquals(2, order.decodeBase64("TWFuTWFu", target));
        assertEquals("Ma", new String(target));
        order.orderDetailsLength = 4;
        assertEquals(-1, order.decodeBase64("TW u", new byte[4]));
    }

    @Test
    public void buildOrderBlobWritesTheEntriesInOrder() throws IOException
    {
        order.cardNumber = "4111111111111111";
        order.cardType = "Visa";
        order.expiryDate = "2027/01";
        order.cvv2 = "123";
        order.issueNumber = "";
        order.startDate = "";
        // The blob holds a 12-byte header, the 128-byte public value, then the entries' part and
        // the order details' part, so the parts begin at offset 140.
        byte[] blob = order.buildOrderBlob();

        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        PrefixedStringOutputStream out = new PrefixedStringOutputStream(entries);
        for (String entry : new String[] { "4111111111111111", "Visa", "2027/01", "123", "", "" })
            out.writeLimitedString(entry);
        PayloadCipher cipher = new PayloadCipher();
        // The expected part is encrypted again with the key opened from the blob, so it matches
        // only if encryptBlocks gives the same bytes for the same input and key.
        byte[] first = cipher.encryptBlocks(entries.toByteArray(), PayloadCipherTest.sessionKey(blob));
        assertEquals(first.length, PayloadCipherTest.length(blob, 4));
        assertArrayEquals(first, Arrays.copyOfRange(blob, 140, 140 + first.length));
        assertArrayEquals(cipher.encryptBlocks("Man".getBytes(), PayloadCipherTest.sessionKey(blob)),
                Arrays.copyOfRange(blob, 140 + first.length, blob.length));
    }
}
