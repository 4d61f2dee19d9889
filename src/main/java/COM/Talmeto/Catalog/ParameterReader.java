/*
 * Base for classes that read typed values from the applet's parameters by name. Each typed getter
 * fetches the text through getParam, parses it and narrows it with a cast, returning 0 or false
 * when the parameter is missing or not a number. Every failure is passed to
 * CardPaymentApplet.checkParam and sets the static error flag. That flag is shared by all
 * instances and is later turned into one user-visible message by reportErrors.
 */
package COM.Talmeto.Catalog;

public class ParameterReader
{

    /**
     * Static, so one failure in any reader stays set until something assigns false, as the
     * OrderParams constructor does.
     */
    protected static boolean error;
    protected CardPaymentApplet applet;

    protected ParameterReader(CardPaymentApplet applet)
    {
        this.applet = applet;
    }

    protected boolean getBoolean(String param)
    {
        boolean value = false;
        String workValue;
        if((workValue = getParam(param)) != null)
            try
            {
                // The value is narrowed to a byte before the comparison, so "257" also yields
                // true, because (byte)257 is 1.
                value = (byte)Integer.parseInt(workValue) == 1;
            }
            catch(NumberFormatException e)
            {
                CardPaymentApplet.checkParam(false, param + " corrupt (" + workValue + "): " + 
                        e.getMessage());
                error = true;
            }
        return value;
    }

    protected byte getByte(String param)
    {
        byte value = 0;
        String workValue;
        if((workValue = getParam(param)) != null)
            try
            {
                // Narrowing keeps the low 8 bits: "300" gives 44.
                value = (byte)Integer.parseInt(workValue);
            }
            catch(NumberFormatException e)
            {
                CardPaymentApplet.checkParam(false, param + " corrupt (" + workValue + "): " + 
                        e.getMessage());
                error = true;
            }
        return value;
    }

    protected short getShort(String param)
    {
        short value = 0;
        String workValue;
        if((workValue = getParam(param)) != null)
            try
            {
                // Narrowing keeps the low 16 bits: "70000" becomes 4464.
                value = (short)Integer.parseInt(workValue);
            }
            catch(NumberFormatException e)
            {
                CardPaymentApplet.checkParam(false, param + " corrupt (" + workValue + "): " + 
                        e.getMessage());
                error = true;
            }
        return value;
    }

    protected int getInt(String param)
    {
        int value = 0;
        String workValue;
        if((workValue = getParam(param)) != null)
            try
            {
                value = Integer.parseInt(workValue);
            }
            catch(NumberFormatException e)
            {
                CardPaymentApplet.checkParam(false, param + " corrupt (" + workValue + "): " + 
                        e.getMessage());
                error = true;
            }
        return value;
    }

    protected long getLong(String param)
    {
        long value = 0L;
        String workValue;
        if((workValue = getParam(param)) != null)
            try
            {
                value = Long.parseLong(workValue);
            }
            catch(NumberFormatException e)
            {
                CardPaymentApplet.checkParam(false, param + " corrupt (" + workValue + "): " + 
                        e.getMessage());
                error = true;
            }
        return value;
    }

    protected String getParam(String param)
    {
        String value;
        if((value = applet.getParameter(param)) == null)
        {
            // A missing parameter returns null, so the typed getters skip parsing and keep their
            // defaults.
            CardPaymentApplet.checkParam(false, param + " undefined.");
            error = true;
        }
        return value;
    }

    protected void reportErrors()
    {
        // Nothing is shown unless some getter set the flag; one message covers however many
        // parameters failed.
        if(!error)
            return;
        else
            applet.showError(applet.getPhrase(525));
    }

}
