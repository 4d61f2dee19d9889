/*
 * Gives the applet the browser side it expects, acting as both its AppletStub and its
 * AppletContext. Parameters come from a map that page() fills with a complete shop page. start()
 * runs the applet's life cycle inside a Frame, and showDocument records each requested page in
 * documents instead of leaving. Tests act as a user through AWT 1.0 action events for buttons and
 * choices, and read results back from the owned MessageDialog. The class also holds the
 * key-agreement numbers and the least significant first byte helpers that the cipher tests share.
 */
package COM.Talmeto.Catalog;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Hosts the applet for the tests as a browser's plug-in does: parameters from a map, the applet
 * in a Frame before init(), and every showDocument recorded.
 */
@SuppressWarnings("deprecation")
class TestHost implements AppletStub, AppletContext
{
    /**
     * P is built from PayloadCipher's own prime text, so the tests use the same modulus as the
     * applet.
     */
    static final BigInteger P = new BigInteger(PayloadCipher.dhPrimeHex, 16);
    /**
     * SECRET is the server-side private exponent: PUBLIC_VALUE is derived from it, and
     * PayloadCipherTest.sessionKey needs it to open blobs.
     */
    static final BigInteger SECRET = new BigInteger("5ec4c4985671fc80913f", 16);
    // The server's public value 5^SECRET mod P, least significant byte first.
    static final byte[] PUBLIC_VALUE = bytesLeastFirst(BigInteger.valueOf(5).modPow(SECRET, P), 128);
    /**
     * Date.getYear counts from 1900 and getMonth from 0, hence the additions; both are read once
     * when the class loads.
     */
    static final int YEAR = 1900 + new java.util.Date().getYear();
    static final int MONTH = 1 + new java.util.Date().getMonth();

    final Map<String, String> parameters;
    /**
     * A thread-safe list, because the applet may call showDocument from a thread of its own while
     * the test reads the list.
     */
    final List<String> documents = new CopyOnWriteArrayList<>();
    /**
     * The applet is created with the host but gets its stub only in start().
     */
    final CardPaymentApplet applet = new CardPaymentApplet();
    final Frame frame = new Frame();

    TestHost(Map<String, String> parameters)
    {
        this.parameters = parameters;
    }

    // Everything the page gives; phrases are "P<number>", with %s where the applet fills in.
    static Map<String, String> page(String cgiUrl)
    {
        Map<String, String> p = new HashMap<>();
        // Each prompt's text is its own name in lower case, which is why messages such as
        // "cardexpprompt " appear in the tests.
        String[] prompts = { "CARDTYPEPROMPT", "CARDNUMBERPROMPT", "CARDISSUEPROMPT", "CARDVV2PROMPT",
                "CARDSTARTPROMPT", "CARDEXPPROMPT", "DEFAULTMONTHPROMPT", "DEFAULTYEARPROMPT" };
        for (String prompt : prompts)
            p.put(prompt, prompt.toLowerCase());
        p.put("BGCOLOR", "#FFFFEE");
        p.put("FGCOLOR", "#222211");
        p.put("REQUIRED_COLOR", "#990033");
        p.put("SHOP", "widgets");
        p.put("REFPAGE", "basket.html");
        p.put("SEQUENCE", "3");
        p.put("CARTID", "1001");
        p.put("CGI_URL", cgiUrl);
        p.put("CGI_ID", "42");
        p.put("CGI_EXT", ".cgi");
        // KEY_LENGTH 128 matches the 128 PUBLIC_KEY_n parameters below, each one a two-digit hex
        // byte, least significant first.
        p.put("KEY_LENGTH", "128");
        for (int i = 0; i < 128; i++)
            p.put("PUBLIC_KEY_" + i, String.format("%02x", PUBLIC_VALUE[i] & 0xFF));
        p.put("PROTOCOL_VERSION", "1");
        p.put("ORDERNUMBER", "W1001");
        // ORDER_DETAILS_LEN 3 is the byte count of what "TWFu" decodes to, "Man" in
        // OrderParamsTest.
        p.put("ORDER_DETAILS", "TWFu");
        p.put("ORDER_DETAILS_LEN", "3");
        // The flags for each card are start date, issue number and CVV2, then the CVV2 digit
        // count, in the order card() writes them.
        card(p, 0, "Visa", "0", "0", "1", "3");
        card(p, 1, "Switch", "1", "1", "0", "3");
        card(p, 2, "American Express", "0", "0", "1", "4");
        // Phrases 500 to 561 are given except 502, 530 to 554 and 558; the phrases that take
        // values are then replaced by versions with %s.
        for (int n = 500; n < 562; n++)
            if (n != 502 && (n < 530 || n > 554) && n != 558)
                p.put("PHRASE" + n, "P" + n);
        p.put("PHRASE510", "P510 %s");
        p.put("PHRASE518", "P518 %s");
        p.put("PHRASE519", "P519 %s %s");
        p.put("PHRASE523", "P523 %s %s");
        p.put("PHRASE556", "P556 %s");
        return p;
    }

    private static void card(Map<String, String> p, int n, String name, String start, String issue,
            String cvv2, String digits)
    {
        p.put("CC" + n, name);
        p.put("CC" + n + "_STARTDATEFLAG", start);
        p.put("CC" + n + "_ISSUENUMBERFLAG", issue);
        p.put("CC" + n + "_CVV2FLAG", cvv2);
        p.put("CC" + n + "_CVV2DIGITS", digits);
    }

    static byte[] bytesLeastFirst(BigInteger value, int length)
    {
        // Each byte is the value shifted right by 8 per position, so positions past the value's
        // length get zero for a non-negative value, and a longer value is cut to length.
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++)
            b[i] = value.shiftRight(8 * i).byteValue();
        return b;
    }

    static BigInteger fromLeastFirst(byte[] b, int offset, int length)
    {
        // The extra leading byte stays zero, so the result is read as unsigned: bytes ff 01 give
        // 0x01ff, not a negative number.
        byte[] big = new byte[length + 1];
        for (int i = 0; i < length; i++)
            big[length - i] = b[offset + i];
        return new BigInteger(big);
    }

    CardPaymentApplet start()
    {
        // The stub is set and the applet sits in a visible Frame before init, so init can read
        // parameters and build inside a displayed container.
        applet.setStub(this);
        frame.add(applet);
        frame.setSize(520, 420);
        frame.setVisible(true);
        applet.init();
        frame.validate();
        applet.start();
        return applet;
    }

    void close()
    {
        // Owned windows, such as message dialogs, are disposed too so they do not outlive the
        // test.
        applet.stop();
        applet.destroy();
        for (Window w : frame.getOwnedWindows())
            w.dispose();
        frame.dispose();
    }

    // Sends the event that AWT 1.0 delivers when a button is pressed or a choice is made.
    void press(Object target, Object arg)
    {
        // handleEvent is called directly on the caller's thread, so the handler has run by the
        // time press returns, apart from any work it passes to other threads.
        applet.handleEvent(new Event(target, Event.ACTION_EVENT, arg));
    }

    void choose(String card)
    {
        // Selecting the item and then sending the action event imitates both parts of a user's
        // choice.
        applet.typeChoice.select(card);
        press(applet.typeChoice, card);
    }

    // Right entries for the Visa card.
    void fillRightEntries()
    {
        // 4111 1111 1111 1111 passes the Luhn check, 123 fits Visa's 3 CVV2 digits, and January of
        // next year is always a future expiry.
        applet.numberField.setText("4111 1111 1111 1111");
        applet.cvv2Field.setText("123");
        applet.expiryMonthChoice.select("01");
        applet.expiryYearChoice.select("" + (YEAR + 1));
    }

    void pressContinue()
    {
        press(applet.continueButton, applet.continueButton.getLabel());
    }

    boolean inputsEnabled()
    {
        return applet.numberField.isEnabled() && applet.continueButton.isEnabled()
                && applet.typeChoice.isEnabled();
    }

    static void waitFor(BooleanSupplier condition, String what)
    {
        // Polls every 20 ms for up to 30 seconds, then fails the test with the description of what
        // it waited for.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    MessageDialog openDialog()
    {
        // Only a showing MessageDialog counts, so after OK closes it this gives null.
        for (Window w : frame.getOwnedWindows())
            if (w instanceof MessageDialog && w.isShowing())
                return (MessageDialog) w;
        return null;
    }

    // The message of the dialog that is open, without the line breaks of its wrapping.
    String dialogMessage()
    {
        waitFor(() -> openDialog() != null, "a message dialog");
        // This relies on the dialog's first component being its TextArea.
        return ((TextArea) openDialog().getComponent(0)).getText().replace("\n", "");
    }

    void pressOk()
    {
        MessageDialog dialog = openDialog();
        // An ACTION_EVENT from okButton with the argument "OK" is what a click on the button
        // delivers to the dialog's handleEvent.
        dialog.handleEvent(new Event(dialog.okButton, Event.ACTION_EVENT, "OK"));
    }

    // AppletStub
    public boolean isActive()
    {
        // Reports active at all times, even after close.
        return true;
    }

    public URL getDocumentBase()
    {
        // Document base and code base are both the build's classes folder, relative to the
        // directory the tests run in.
        return getCodeBase();
    }

    public URL getCodeBase()
    {
        try
        {
            return new File("target/classes/").toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            throw new AssertionError(e);
        }
    }

    public String getParameter(String name)
    {
        return parameters.get(name);
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    public void appletResize(int width, int height)
    {
    }

    // AppletContext
    public Image getImage(URL url)
    {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public void showDocument(URL url)
    {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target)
    {
        // Records the target, a space, then the URL; the tests search these strings.
        documents.add(target + " " + url);
    }

    public AudioClip getAudioClip(URL url)
    {
        // Audio, other applets, status text and streams are not used by these tests, so these
        // methods return null or do nothing.
        return null;
    }

    public Applet getApplet(String name)
    {
        return null;
    }

    public Enumeration<Applet> getApplets()
    {
        return null;
    }

    public void showStatus(String status)
    {
    }

    public void setStream(String key, InputStream stream)
    {
    }

    public InputStream getStream(String key)
    {
        return null;
    }

    public Iterator<String> getStreamKeys()
    {
        return null;
    }
}
