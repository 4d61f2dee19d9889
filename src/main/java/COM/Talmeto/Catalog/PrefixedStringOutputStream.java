/*
 * Writes strings as a two-byte length followed by that many two-byte chars.
 */
package COM.Talmeto.Catalog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PrefixedStringOutputStream extends DataOutputStream
{
	public PrefixedStringOutputStream(OutputStream theStream)
	{
		super(theStream);
	}

	public synchronized void writeLimitedString(String thisString) throws IOException
	{
		// Longer strings are cut to 32767 chars so the count fits a signed short.
		if (thisString.length() > Short.MAX_VALUE)
			thisString = thisString.substring(0, Short.MAX_VALUE);
		writeShort(thisString.length());
		writeChars(thisString);
	}
}
