/*
 * Checks the static helpers that need no running applet: the Luhn check, URL encoding and
 * decoding, colour and number parsing, MessageDialog's line wrapping, and
 * PrefixedStringOutputStream's length-prefixed strings. Each test gives a plain case and then the
 * edge cases, such as bad input that throws or that falls back to a default.
 */
package COM.Talmeto.Catalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.junit.Test;

/** The applet's static rules, the dialog's wrapping and the length-prefixed strings. */
public class StaticRulesTest
{
    @Test
    public void luhnCheckSkipsSpacesAndDashes()
    {
        assertTrue(CardPaymentApplet.luhnCheck("79927398713"));
        // Changing the last digit, or any other digit, breaks the check sum.
        assertFalse(CardPaymentApplet.luhnCheck("79927398714"));
        assertFalse(CardPaymentApplet.luhnCheck("79927398613"));
        assertTrue(CardPaymentApplet.luhnCheck("7992-7398 713"));
        assertTrue(CardPaymentApplet.luhnCheck("4111 1111 1111 1111"));
    }

    @Test
    public void urlEncodingRoundTripsAndPassesBrokenSequences()
    {
        String text = "50% off\nCaf\u00e9 & more";
        String encoded = CardPaymentApplet.urlEncode(text);
        // Of this text's characters, only %, space, newline and & are escaped, in lower-case hex,
        // and é stays as it is.
        assertEquals("50%25%20off%0aCaf\u00e9%20%26%20more", encoded);
        assertEquals(text, CardPaymentApplet.urlDecode(encoded));
        // A % that is not followed by two hex digits is kept as written instead of failing.
        assertEquals("100%zz", CardPaymentApplet.urlDecode("100%zz"));
        assertEquals("a%4", CardPaymentApplet.urlDecode("a%4"));
    }

    @Test
    public void parseColorTakesOnlyHashAndSixHexDigits()
    {
        // Spaces around the colour are trimmed; text without #, with three digits or with non-hex
        // digits throws NumberFormatException.
        assertEquals(new Color(0xFFFFEE), CardPaymentApplet.parseColor(" #FFFFEE "));
        for (String bad : new String[] { "FFFFEE", "#FFF", "#GGGGGG" })
            try
            {
                CardPaymentApplet.parseColor(bad);
                fail(bad);
            }
            catch (NumberFormatException expected)
            {
            }
        assertEquals(Color.red, CardPaymentApplet.parseColorOrDefault("#FFF", Color.red));
        assertEquals(Color.red, CardPaymentApplet.parseColorOrDefault(null, Color.red));
    }

    @Test
    public void parseIntRadixGivesZeroForMissingOrBadText()
    {
        assertEquals(255, CardPaymentApplet.parseIntRadix("ff", 16));
        // Bad or null text gives 0 rather than an exception.
        assertEquals(0, CardPaymentApplet.parseIntRadix("zz", 16));
        assertEquals(0, CardPaymentApplet.parseIntRadix(null, 16));
        assertEquals(42, CardPaymentApplet.parseInt("42"));
    }

    @Test
    public void wrapTextBreaksAtTheLastSpaceWithinTheWidth()
    {
        // At width 10 the line breaks after the last space within 10 characters and keeps that
        // space; a word longer than the width is cut at the width.
        assertEquals("aaaa bbbb \ncccc\n", MessageDialog.wrapText(10, "aaaa bbbb cccc"));
        assertEquals("abcd\nefgh\n", MessageDialog.wrapText(4, "abcdefgh"));
    }

    @Test
    public void limitedStringsHaveALengthPrefixAndTwoBytesACharacter() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new PrefixedStringOutputStream(bytes).writeLimitedString("H\u00e9");
        // A 2-byte big-endian character count comes first, then each char as 2 big-endian bytes:
        // "Hé" gives 0,2 then 0,'H' then 0,0xe9.
        assertArrayEquals(new byte[] { 0, 2, 0, 'H', 0, (byte) 0xe9 }, bytes.toByteArray());

        bytes.reset();
        // 40000 characters are cut to 32767, the largest positive 16-bit count, which gives the
        // prefix 0x7fff and 2 + 65534 bytes.
        new PrefixedStringOutputStream(bytes).writeLimitedString(new String(new char[40000]).replace('\0', 'x'));
        byte[] written = bytes.toByteArray();
        assertEquals(2 + 2 * 32767, written.length);
        assertEquals(0x7f, written[0]);
        assertEquals((byte) 0xff, written[1]);
    }
}
