/*
 * Reads order parameters from the applet, decodes the base64 order details into bytes and packs
 * them with the card fields into an encrypted blob. readOrder must run first: it sets orderDetails
 * and orderDetailsLength, which decodeBase64 uses as its byte limit and buildOrderBlob uses to
 * size the decode buffer. The card fields start empty and are written as limited strings to a
 * second stream. Both streams then go to PayloadCipher.encrypt together with the applet's key
 * material. Failures are routed through CardPaymentApplet.checkParam and the shared error flag
 * inherited from ParameterReader.
 */
package COM.Talmeto.Catalog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class OrderParams
    extends ParameterReader
{

    public String orderNumber;
    public String orderDetails;
    public int orderDetailsLength;
    public String cardNumber;
    public String issueNumber;
    public String cvv2;
    public String expiryDate;
    public String startDate;
    public String cardType;
    /**
     * readOrder compares PROTOCOL_VERSION against this value, and any other number is passed to
     * checkParam as a failure.
     */
    public final int VERSION = 1;

    public OrderParams(CardPaymentApplet applet)
    {
        super(applet);
        // error is static in ParameterReader, so clearing it here resets the flag shared by all
        // readers before this object reads anything.
        error = false;
    }

    public boolean readOrder()
    {
        CardPaymentApplet.checkParam(getInt("PROTOCOL_VERSION") == VERSION, 
                "Applet does not support the desired protocol version.");
        orderNumber = getParam("ORDERNUMBER");
        orderDetails = getParam("ORDER_DETAILS");
        // A missing or non-numeric ORDER_DETAILS_LEN leaves this at 0, and decodeBase64 then
        // returns 0 without decoding anything, because its loop stops as soon as the decoded count
        // equals this value.
        orderDetailsLength = getInt("ORDER_DETAILS_LEN");
        // The card fields are empty strings until validateInput fills them, so buildOrderBlob
        // writes an unfilled one as an empty limited string.
        cardNumber = "";
        issueNumber = "";
        cvv2 = "";
        expiryDate = "";
        startDate = "";
        cardType = "";
        // reportErrors shows the error phrase if any getParam or getInt call above set the flag,
        // and the return value below mirrors that same flag.
        reportErrors();
        if(error)
            return false;
        else
            return true;
    }

    // Maps a base64 character to its 6-bit value, or -1 if it is not one.
    protected int base64Value(int chr)
    {
        // The ranges follow the standard base64 alphabet: 'A'-'Z' give 0-25, 'a'-'z' give 26-51,
        // '0'-'9' give 52-61, '+' gives 62 and '/' gives 63.
        if(chr >= 65 && chr <= 90)
            return chr - 65;
        if(chr >= 97 && chr <= 122)
            return chr - 97 + 26;
        if(chr >= 48 && chr <= 57)
            return chr - 48 + 52;
        if(chr == 43)
            return 62;
        return chr != 47 ? -1 : 63;
    }

    // Decodes up to orderDetailsLength bytes into target; returns the count, or -1 on an illegal character.
    public int decodeBase64(String source, byte target[])
    {
        int sourceLength = source.length();
        int bytesDecoded = 0;
        // state is the position within a four-character group, and pendingBits holds the high bits
        // of the next output byte carried over from the previous character. Example with "TWFu":
        // T=19 gives pendingBits 76; W=22 emits 76|1=77 and keeps 96; F=5 emits 96|1=97 and keeps
        // 64; u=46 emits 64|46=110, three bytes in all.
        int state = 0;
        int pendingBits = 0;
        // Decoding also stops once orderDetailsLength bytes are written, so target must hold at
        // least that many, and any characters after that point are ignored.
        for(int sourceOffset = 0; sourceOffset < sourceLength && bytesDecoded != 
orderDetailsLength; sourceOffset++)
        {
            // The cast keeps only the low 8 bits of each char before it is classified.
            byte chr = (byte)source.charAt(sourceOffset);
            int value;
            switch(state)
            {
            case 0:
                // The first two characters of a group must be alphabet characters; '=' is only
                // accepted in the third and fourth positions.
                if((value = base64Value(chr)) >= 0)
                {
                    pendingBits = value << 2;
                    state = 1;
                } else
                {
                    return -1;
                }
                break;

            case 1:
                if((value = base64Value(chr)) >= 0)
                {
                    target[bytesDecoded++] = (byte)(pendingBits | value >> 4 & 3);
                    pendingBits = value << 4 & 240;
                    state = 2;
                } else
                {
                    return -1;
                }
                break;

            case 2:
                if(chr == 61)
                {
                    target[bytesDecoded++] = (byte)pendingBits;
                    state = 3;
                } else
                {
                    if((value = base64Value(chr)) >= 0)
                    {
                        target[bytesDecoded++] = (byte)(pendingBits | value >> 2 & 15);
                        pendingBits = value << 6 & 192;
                        state = 3;
                        break;
                    }
                    return -1;
                }
                break;

            case 3:
                if(chr == 61)
                {
                    target[bytesDecoded++] = (byte)pendingBits;
                    state = 0;
                } else
                {
                    if((value = base64Value(chr)) >= 0)
                    {
                        target[bytesDecoded++] = (byte)(pendingBits | value);
                        pendingBits = 0;
                        state = 0;
                        break;
                    }
                    return -1;
                }
                break;
            }
        }

        return bytesDecoded;
    }

    public byte[] buildOrderBlob()
    {
        ByteArrayOutputStream orderStream = new ByteArrayOutputStream();
        DataOutputStream orderWriter = new PrefixedStringOutputStream(orderStream);
        ByteArrayOutputStream cardStream = new ByteArrayOutputStream();
        PrefixedStringOutputStream cardWriter = new PrefixedStringOutputStream(cardStream);
        // If an IOException is caught below, this zero-filled two-byte array is what the method
        // returns.
        byte result[] = new byte[2];
        // The buffer is sized from ORDER_DETAILS_LEN, matching the limit at which decodeBase64
        // stops.
        byte binOrder[] = new byte[orderDetailsLength];
        int decoderReturnCode = decodeBase64(orderDetails, binOrder);
        if(decoderReturnCode == -1)
            CardPaymentApplet.checkParam(false, "OR.Write: Illegal char in order details");
        try
        {
            // Only the count returned by decodeBase64 is copied, so if the encoded string is
            // shorter, the unused tail of the buffer stays out of the order stream.
            orderWriter.write(binOrder, 0, decoderReturnCode);
            // The order of these writes sets the field order inside the blob: cardNumber, cardType,
            // expiryDate, cvv2, issueNumber, startDate.
            cardWriter.writeLimitedString(cardNumber);
            cardWriter.writeLimitedString(cardType);
            cardWriter.writeLimitedString(expiryDate);
            cardWriter.writeLimitedString(cvv2);
            cardWriter.writeLimitedString(issueNumber);
            cardWriter.writeLimitedString(startDate);
            PayloadCipher cipher = new PayloadCipher();
            // The decoded order and the card fields are passed to the cipher as two separate
            // buffers.
            result = cipher.encrypt(cardStream.toByteArray(), orderStream.toByteArray(), applet.publicKey, 
                    applet.keyLength, applet.keyTimings, applet.eventCount, applet);
        }
        catch(IOException e)
        {
            CardPaymentApplet.checkParam(false, "OR.Write: " + e.getMessage());
        }
        return result;
    }
}
