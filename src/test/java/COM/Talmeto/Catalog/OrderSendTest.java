/*
 * Runs the applet against a local HTTP server that answers as the shop's script under /cgi-bin/.
 * The server records each request's path and body, and the reply field sets its answer. In send
 * mode the applet may finish after pressContinue returns, so the tests wait with TestHost.waitFor
 * for the next page or the inputs before checking. form decodes the posted body so that single
 * fields and the blob can be read, and close stops both the applet and the server after each test.
 */
package COM.Talmeto.Catalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Continue with right entries: the order goes to the shop's script, opened here by the test, and
 * the browser is sent on; a failure is shown and the inputs come back.
 */
public class OrderSendTest
{
    private HttpServer server;
    /**
     * Thread-safe lists and a volatile reply are needed because the server's handler runs on its
     * own thread while the test reads and sets them.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private volatile String reply = "1";
    private TestHost host;

    @Before
    public void openScript() throws IOException
    {
        // Port 0 lets the system pick a free port, which cgiUrl reads back so that each page
        // points at this server.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/cgi-bin/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            // The whole body is read before answering; ISO-8859-1 keeps each byte as one
            // character, so the blob survives as text.
            for (int b; (b = in.read()) != -1;)
                body.write(b);
            paths.add(exchange.getRequestURI().getPath());
            bodies.add(body.toString("ISO-8859-1"));
            byte[] answer = reply.getBytes("ISO-8859-1");
            // The length is given before the body is written and matches the bytes of the answer.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(answer);
            }
        });
        server.start();
    }

    @After
    public void close()
    {
        if (host != null)
            host.close();
        server.stop(0);
    }

    private CardPaymentApplet start(Map<String, String> page)
    {
        host = new TestHost(page);
        return host.start();
    }

    private String cgiUrl()
    {
        return "http://localhost:" + server.getAddress().getPort() + "/cgi-bin/";
    }

    /**
     * Splits on & and =, and turns each %xx into one character; a + is left as it is, since
     * urlEncode writes a space as %20.
     */
    private static Map<String, String> form(String body)
    {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&"))
        {
            String value = pair.substring(pair.indexOf('=') + 1);
            StringBuilder decoded = new StringBuilder();
            for (int i = 0; i < value.length(); i++)
                if (value.charAt(i) == '%')
                {
                    decoded.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
                    i += 2;
                }
                else
                    decoded.append(value.charAt(i));
            form.put(pair.substring(0, pair.indexOf('=')), decoded.toString());
        }
        return form;
    }

    @Test
    public void testModeSendsNothingAndGoesOn()
    {
        Map<String, String> page = TestHost.page(cgiUrl());
        // With TEST set to 1, Continue goes straight to phrase 504's page without any request to
        // the script.
        page.put("TEST", "1");
        start(page);
        host.fillRightEntries();
        host.pressContinue();
        assertEquals(1, host.documents.size());
        String next = host.documents.get(0);
        assertTrue(next, next.startsWith("_self " + cgiUrl() + "os000042.cgi?RANDOM="));
        // REFPAGE comes back URL-encoded, with its dot written as %2e.
        assertTrue(next, next.contains("&SEQUENCE=3&ACTION=P504&ORDERNUMBER=W1001&REFPAGE=basket%2ehtml&SHOP=widgets"));
        assertTrue(paths.isEmpty());
    }

    @Test
    public void sendRecordsTheOrderThenGoesOn()
    {
        start(TestHost.page(cgiUrl()));
        host.fillRightEntries();
        host.pressContinue();
        TestHost.waitFor(() -> !host.documents.isEmpty(), "the next page");
        assertTrue(host.documents.get(0).contains("&ACTION=P504&"));
        assertEquals(1, paths.size());
        assertEquals("/cgi-bin/os000042.cgi", paths.get(0));
        Map<String, String> form = form(bodies.get(0));
        assertEquals("RECORDORDER", form.get("ACTION"));
        assertEquals("W1001", form.get("ORDERNUMBER"));
        assertEquals("3", form.get("SEQUENCE"));
        assertEquals("1001", form.get("CARTID"));
        assertEquals("widgets", form.get("SHOP"));
        // ISO-8859-1 turns the decoded characters back into the blob's bytes one for one.
        byte[] blob = form.get("BLOB").getBytes(StandardCharsets.ISO_8859_1);
        // The header is the same 4 bytes as in PayloadCipherTest, and the 3 bytes of order details
        // come out as an 8-byte part.
        assertArrayEquals(new byte[] { 2, 1, 2, (byte) 0x80 }, Arrays.copyOf(blob, 4));
        assertEquals(8, PayloadCipherTest.length(blob, 8));
        // The total is 12 header bytes, 128 bytes of public value, the entries' part whose length
        // sits at offset 4, and the 8-byte order part.
        assertEquals(12 + 128 + PayloadCipherTest.length(blob, 4) + 8, blob.length);
    }

    @Test
    public void failedSendShowsWhyAndEnablesInputs()
    {
        CardPaymentApplet applet = start(TestHost.page(cgiUrl()));
        // With no retries, each Continue makes exactly one request, so the two presses give the
        // two paths counted below.
        applet.maxRetries = 0;
        host.fillRightEntries();
        // A reply starting with 0 is a failure: "0No room" gives 522 and "0DISKSPACE full" gives
        // 521, each followed by 523 filled with 504 and 503.
        reply = "0No room";
        host.pressContinue();
        assertEquals("P522P523 P504 P503", host.dialogMessage());
        // The inputs may come back after the dialog appears, so this waits for them instead of
        // checking once.
        TestHost.waitFor(host::inputsEnabled, "the inputs enabled");
        host.pressOk();

        reply = "0DISKSPACE full";
        host.pressContinue();
        assertEquals("P521P523 P504 P503", host.dialogMessage());
        TestHost.waitFor(host::inputsEnabled, "the inputs enabled");
        assertEquals(2, paths.size());
        assertTrue(host.documents.isEmpty());
    }
}
