/*
 * Stand-in for the shop's order script, the server side that the applet posts its encrypted
 * order to. It listens on localhost, takes a POST to a path ending in os<six digits><extension>,
 * checks the request and the blob's shape, and appends one line per order to a file.
 *
 * Run: java stubs/ShopServer.java [PORT] [ORDERS_FILE]   (defaults 8080 and orders.txt)
 *
 * Replies as the applet reads them: a first byte '1' when the order is recorded; otherwise the
 * first byte is '0' and the rest is the message, which starts "DISKSPACE " when the order
 * could not be written.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ShopServer
{
    private static final int HEADER = 12;
    private static final int PUBLIC_VALUE = 128;

    private final String ordersFile;

    ShopServer(String ordersFile)
    {
        this.ordersFile = ordersFile;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ShopServer shop = new ShopServer(args.length > 1 ? args[1] : "orders.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", shop::handle);
        server.start();
        System.out.println("ShopServer on http://localhost:" + port + "/, orders to " + shop.ordersFile);
    }

    // The form body: name=value pairs joined by '&', %xx as bytes, read as ISO-8859-1.
    static Map<String, String> decodeForm(byte[] body)
    {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq < 0)
                continue;
            StringBuilder value = new StringBuilder();
            for (int i = eq + 1; i < pair.length(); i++)
            {
                char c = pair.charAt(i);
                if (c == '%' && i + 2 < pair.length() && isHex(pair.charAt(i + 1)) && isHex(pair.charAt(i + 2)))
                {
                    value.append((char) Integer.parseInt(pair.substring(i + 1, i + 3), 16));
                    i += 2;
                }
                else
                    value.append(c);
            }
            form.put(pair.substring(0, eq), value.toString());
        }
        return form;
    }

    private static boolean isHex(char c)
    {
        return Character.digit(c, 16) >= 0;
    }

    private static int length(String blob, int at)
    {
        int n = 0;
        for (int i = at; i < at + 4; i++)
            n = n << 8 | blob.charAt(i);
        return n;
    }

    // What is wrong with the request, or null when it is a whole order.
    static String check(Map<String, String> form)
    {
        if (!"RECORDORDER".equals(form.get("ACTION")))
            return "ACTION is not RECORDORDER";
        if (form.get("ORDERNUMBER") == null || form.get("ORDERNUMBER").isEmpty())
            return "no ORDERNUMBER";
        String blob = form.get("BLOB");
        if (blob == null)
            return "no BLOB";
        if (blob.length() < HEADER || blob.charAt(0) != 2 || blob.charAt(1) != 1 || blob.charAt(2) != 2
                || blob.charAt(3) != 0x80)
            return "BLOB header is not 2 1 2 0x80";
        long expected = (long) HEADER + PUBLIC_VALUE + length(blob, 4) + length(blob, 8);
        if (blob.length() != expected)
            return "BLOB is " + blob.length() + " bytes, its header says " + expected;
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String reply;
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())
                || !exchange.getRequestURI().getPath().matches(".*/os[0-9]{6}\\.?[^/]*"))
        {
            status = 404;
            reply = "0No order script at " + exchange.getRequestURI().getPath();
        }
        else
        {
            Map<String, String> form = decodeForm(exchange.getRequestBody().readAllBytes());
            String wrong = check(form);
            reply = wrong != null ? "0" + wrong : record(form);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private String record(Map<String, String> form)
    {
        String blob = form.get("BLOB");
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < blob.length(); i++)
            hex.append(String.format("%02x", (int) blob.charAt(i)));
        String line = new Date() + "\t" + form.get("SHOP") + "\t" + form.get("ORDERNUMBER") + "\t"
                + form.get("SEQUENCE") + "\t" + form.get("CARTID") + "\t" + blob.length() + "\t" + hex;
        synchronized (this)
        {
            try (Writer out = new FileWriter(ordersFile, true))
            {
                out.write(line + System.lineSeparator());
            }
            catch (IOException e)
            {
                return "0DISKSPACE " + e.getMessage();
            }
        }
        System.out.println(line);
        return "1";
    }
}
