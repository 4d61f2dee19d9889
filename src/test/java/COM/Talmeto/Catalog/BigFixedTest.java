/*
 * Checks BigFixed arithmetic against java.math.BigInteger on random operands. Each value is built
 * from BigInteger's bytes, put through the BigFixed operation, and read back as a BigInteger to
 * compare. fixed and big convert in both directions through TestHost's least significant first
 * helpers, so these tests also depend on those helpers. Most operations write into a separate
 * result object, while divideBy works in place. The last test also listens to the percentages that
 * modPow reports to its observers.
 */
package COM.Talmeto.Catalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.Test;

/** BigFixed against java.math.BigInteger, and its least significant first byte forms. */
public class BigFixedTest
{
    private static final BigInteger P = TestHost.P;
    /**
     * A fixed seed makes every run draw the same operands, so a failure can be repeated.
     */
    private final Random random = new Random(20261218);

    static BigFixed fixed(BigInteger value)
    {
        // bitLength / 8 + 1 bytes hold every bit, with a spare zero byte when bitLength is a
        // multiple of 8: 0xff has bitLength 8 and gets 2 bytes, 0x1abc has 13 and gets 2.
        return new BigFixed(TestHost.bytesLeastFirst(value, value.bitLength() / 8 + 1));
    }

    static BigInteger big(BigFixed value)
    {
        // The comparisons rely on toBytes(1) returning all of a larger value's bytes, as the
        // 1024-bit results show; fromLeastFirst then reads them as unsigned.
        byte[] bytes = value.toBytes(1);
        return TestHost.fromLeastFirst(bytes, 0, bytes.length);
    }

    private BigInteger randomUpTo(int bits)
    {
        // A bit length from 1 to bits is drawn first, then a value below 2 to that length, so zero
        // and small operands are tried as well as full-size ones.
        return new BigInteger(1 + random.nextInt(bits), random);
    }

    @Test
    public void modPowMatchesBigInteger()
    {
        BigFixed p = fixed(P);
        for (int i = 0; i < 60; i++)
        {
            BigInteger base = randomUpTo(1024);
            BigInteger exponent = randomUpTo(1024);
            BigFixed result = new BigFixed();
            fixed(base).modPow(fixed(exponent), p, result);
            assertEquals(base + "^" + exponent, base.modPow(exponent, P), big(result));
        }
        // A base above P has to be reduced: P + 10 to the power 1 gives 10, and any base to the
        // power 0 gives 1.
        BigInteger base = P.add(BigInteger.TEN);
        BigFixed result = new BigFixed();
        fixed(base).modPow(new BigFixed(1L), p, result);
        assertEquals(BigInteger.TEN, big(result));
        fixed(base).modPow(new BigFixed(0L), p, result);
        assertEquals(BigInteger.ONE, big(result));
    }

    @Test
    public void addSubtractMultiplyAndDivideMatchBigInteger()
    {
        for (int i = 0; i < 60; i++)
        {
            BigInteger a = randomUpTo(1024);
            BigInteger b = randomUpTo(1024);
            BigInteger high = a.max(b);
            BigInteger low = a.min(b);
            BigFixed result = new BigFixed();
            fixed(a).add(fixed(b), result);
            assertEquals(a.add(b), big(result));
            fixed(high).subtract(fixed(low), result);
            assertEquals(high.subtract(low), big(result));
            assertTrue(result.isPositive());
            // isPositive is true for zero too, as the equal-operand case above shows, so the
            // reversed subtraction is checked only when it is truly negative.
            if (!high.equals(low))
            {
                fixed(low).subtract(fixed(high), result);
                assertFalse(result.isPositive());
            }
            fixed(a).multiply(fixed(b), result);
            assertEquals(a.multiply(b), big(result));
            // divideBy leaves the remainder in the object it is called on, so a fresh copy is made
            // for each division.
            BigFixed remainder = fixed(a.multiply(b));
            remainder.divideBy(fixed(P));
            assertEquals(a.multiply(b).mod(P), big(remainder));
            remainder = fixed(high);
            remainder.divideBy(fixed(low));
            assertEquals(high + " mod " + low, high.mod(low), big(remainder));
        }
    }

    @Test
    public void bytesAndHexAreLeastSignificantFirst()
    {
        byte[] buf = new byte[2];
        assertTrue(BigFixed.parseHex("1abc", buf));
        assertArrayEquals(new byte[] { (byte) 0xbc, 0x1a }, buf);
        assertFalse(BigFixed.parseHex("1g", new byte[1]));
        assertEquals(new BigInteger("1abc", 16), big(new BigFixed("1abc")));
        assertEquals(P, big(new BigFixed(PayloadCipher.dhPrimeHex)));

        BigFixed value = new BigFixed(new byte[] { 1, 2, (byte) 0x83 });
        assertEquals(BigInteger.valueOf(0x830201), big(value));
        assertArrayEquals(new byte[] { 1, 2, (byte) 0x83, 0, 0 }, value.toBytes(5));
        for (int i = 0; i < 20; i++)
        {
            BigInteger v = randomUpTo(2048);
            assertArrayEquals(TestHost.bytesLeastFirst(v, 256), fixed(v).toBytes(256));
        }
    }

    @Test
    public void modPowReportsRisingPercentagesToItsObservers()
    {
        List<Integer> reports = new ArrayList<>();
        BigFixed base = new BigFixed(5L);
        base.addObserver((observed, percent) -> reports.add((Integer) percent));
        // setBit(1023) makes the exponent exactly 1024 bits long, and the test expects one report
        // per bit, 1024 in all, never falling and ending at 100.
        BigInteger exponent = new BigInteger(1024, random).setBit(1023);
        BigFixed result = new BigFixed();
        base.modPow(fixed(exponent), fixed(P), result);
        assertEquals(BigInteger.valueOf(5).modPow(exponent, P), big(result));
        assertEquals(1024, reports.size());
        for (int i = 1; i < reports.size(); i++)
            assertTrue(reports.get(i) >= reports.get(i - 1));
        assertEquals(Integer.valueOf(100), reports.get(reports.size() - 1));
    }
}
