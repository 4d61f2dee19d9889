/*
 * Drives the card form through TestHost as a browser page would. Each test starts the applet with
 * TestHost.page's parameters, acts on its fields, choices and buttons, and reads phrase codes back
 * from the status field, the message dialog and the recorded documents. Because each phrase is
 * just "P" and its number, an expected string names the phrase the applet chose. close runs after
 * each test so that one test's frame and dialogs are not left open during the next.
 */
package COM.Talmeto.Catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

/**
 * The card form as a shop page starts it: the start, the card type, the checks of Continue, Back
 * and Cancel, the error dialog and the key rules.
 */
public class CardFormTest
{
    private TestHost host;

    /**
     * The host is kept in a field so close can shut it down even when an assertion fails midway.
     */
    private CardPaymentApplet start(Map<String, String> page)
    {
        host = new TestHost(page);
        return host.start();
    }

    @After
    public void close()
    {
        if (host != null)
            host.close();
    }

    @Test
    public void startShowsReadyStatusAndCardsOnlyWithTheOrder()
    {
        CardPaymentApplet applet = start(TestHost.page("http://localhost:1/cgi-bin/"));
        assertEquals("P501", applet.statusField.getText());
        assertEquals("Visa", applet.typeChoice.getItem(0));
        assertEquals("Switch", applet.typeChoice.getItem(1));
        assertEquals("American Express", applet.typeChoice.getItem(2));
        // The first host is closed by hand before a second start replaces it; the @After close
        // then shuts only the second.
        host.close();

        Map<String, String> page = TestHost.page("http://localhost:1/cgi-bin/");
        // Without ORDER_DETAILS the start shows phrase 525 in a dialog, and the status is not set
        // to 501.
        page.remove("ORDER_DETAILS");
        applet = start(page);
        assertEquals("P525", host.dialogMessage());
        assertNotEquals("P501", applet.statusField.getText());
    }

    @Test
    public void cardTypeShowsItsFields()
    {
        CardPaymentApplet applet = start(TestHost.page("http://localhost:1/cgi-bin/"));
        assertTrue(applet.cvv2Field.isVisible());
        // In TestHost.page, Visa is card 0 with CVV2 flag 1 and start and issue flags 0, so only
        // the CVV2 field shows at first.
        assertFalse(applet.issueField.isVisible() || applet.startMonthChoice.isVisible());

        // Switch has start and issue flags 1 and CVV2 flag 0, so those fields swap.
        host.choose("Switch");
        assertTrue(applet.issueField.isVisible() && applet.startMonthChoice.isVisible()
                && applet.startYearChoice.isVisible());
        assertFalse(applet.cvv2Field.isVisible());

        host.choose("Visa");
        assertTrue(applet.cvv2Field.isVisible());
        assertFalse(applet.issueField.isVisible() || applet.startMonthChoice.isVisible());
    }

    // Continue shows the message, enables the inputs again, and OK puts the ready status back.
    private void assertRefused(String message)
    {
        host.pressContinue();
        assertEquals(message, host.dialogMessage());
        assertTrue(host.inputsEnabled());
        host.pressOk();
        // null means that no MessageDialog is still showing after OK.
        assertEquals(null, host.openDialog());
        assertEquals("P501", host.applet.statusField.getText());
        // An empty document list means a refusal never moved the browser on.
        assertTrue(host.documents.isEmpty());
    }

    @Test
    public void continueRefusesWrongEntries()
    {
        CardPaymentApplet applet = start(TestHost.page("http://localhost:1/cgi-bin/"));
        // The checks run in a fixed order, and each step fixes the entry that the last message
        // named so the next check is reached; reordering the checks means moving these steps too.
        assertRefused("P508");
        applet.numberField.setText("7992-7398 710");
        // 79927398710 fails the Luhn check, while 79927398713 below passes it, with the dash and
        // space allowed.
        assertRefused("P509");
        char[] zeros = new char[51];
        Arrays.fill(zeros, '0');
        applet.numberField.setText(new String(zeros));
        // 51 digits are refused with phrase 510, its %s filled with 50.
        assertRefused("P510 50");
        applet.numberField.setText("7992-7398 713");
        assertRefused("P559");
        applet.cvv2Field.setText("12");
        // Two digits are refused because the page gives Visa 3 CVV2 digits.
        assertRefused("P560");
        applet.cvv2Field.setText("123");
        // With no expiry chosen, the message quotes the page's CARDEXPPROMPT text, which
        // TestHost.page sets to lower case, with a space after it.
        assertRefused("\"cardexpprompt \" is required.");
        // Last year is added because the choice may not offer it; December of last year is always
        // past.
        applet.expiryYearChoice.addItem("" + (TestHost.YEAR - 1));
        applet.expiryYearChoice.select("" + (TestHost.YEAR - 1));
        applet.expiryMonthChoice.select("12");
        assertRefused("P515");

        host.choose("Switch");
        // Switch needs an issue number: a letter gives 512, 128 gives 513 and 127 is accepted.
        assertRefused("P511");
        applet.issueField.setText("1a");
        assertRefused("P512");
        applet.issueField.setText("128");
        assertRefused("P513");
        applet.issueField.setText("127");
        assertRefused("\"cardstartprompt \" is required.");
        // January of next year is always in the future, so the start date is refused with 514.
        applet.startYearChoice.addItem("" + (TestHost.YEAR + 1));
        applet.startYearChoice.select("" + (TestHost.YEAR + 1));
        applet.startMonthChoice.select("01");
        assertRefused("P514");
        // A start and an expiry both set to this month get past 514 and 515 and reach 561.
        String thisMonth = String.format("%02d", TestHost.MONTH);
        applet.startYearChoice.select("" + TestHost.YEAR);
        applet.startMonthChoice.select(thisMonth);
        applet.expiryYearChoice.select("" + TestHost.YEAR);
        applet.expiryMonthChoice.select(thisMonth);
        assertRefused("P561");
    }

    @Test
    public void backAndCancelLeaveWithTheirLabels()
    {
        CardPaymentApplet applet = start(TestHost.page("http://localhost:1/cgi-bin/"));
        // Back and Cancel are pressed with the labels that phrases 503 and 505 give them, and each
        // label ends up in the ACTION field of the page shown.
        host.press(applet.submitButton, "P503");
        host.press(applet.cancelButton, "P505");
        assertEquals(2, host.documents.size());
        assertTrue(host.documents.get(0),
                host.documents.get(0).startsWith("_self http://localhost:1/cgi-bin/os000042.cgi?"));
        assertTrue(host.documents.get(0).contains("&ACTION=P503&"));
        assertTrue(host.documents.get(1).contains("&ACTION=P505&"));
    }

    // Hands a typed character to the field's own key listeners; true when they consume it.
    private static boolean typed(TextField field, char c)
    {
        // KEY_TYPED events carry VK_UNDEFINED as their key code, so the character alone decides.
        KeyEvent e = new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                KeyEvent.VK_UNDEFINED, c);
        for (KeyListener listener : field.getKeyListeners())
            listener.keyTyped(e);
        return e.isConsumed();
    }

    @Test
    public void typedCharactersFollowTheKeyRules()
    {
        CardPaymentApplet applet = start(TestHost.page("http://localhost:1/cgi-bin/"));
        // A consumed event is a refused key: letters are refused in the number field, while digits
        // and dashes are not.
        assertTrue(typed(applet.numberField, 'a'));
        assertFalse(typed(applet.numberField, '4'));
        assertFalse(typed(applet.numberField, '-'));
        assertFalse(typed(applet.issueField, '1'));
        assertFalse(typed(applet.cvv2Field, '1'));
        // Once three digits are in, a fourth is refused but a backspace still passes.
        applet.cvv2Field.setText("123");
        assertTrue(typed(applet.cvv2Field, '4'));
        assertFalse(typed(applet.cvv2Field, '\b'));
    }
}
