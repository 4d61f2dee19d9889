/*
 * Holds a non-negative magnitude in an array of 76 words of 30 bits each, least significant word
 * first, with a sign flag that only subtract sets to false, and does the arithmetic for modular
 * exponentiation. Values come in from little-endian bytes or a hex string and go out through
 * toBytes, and updateLength rescans the words after each operation to keep bitLength and wordCount
 * in step. modPow squares and multiplies by the exponent's bits and reduces each product with
 * divideBy, which normalizes the divisor and removes two-word quotient digits that
 * estimateQuotient guesses and subtractMultiple subtracts. add, subtract, multiply and modPow
 * write into a caller-supplied BigFixed, while divideBy and the shifts work in place, and
 * observers get a percentage after each exponent bit.
 */
package COM.Talmeto.Catalog;

import java.util.Observable;

public class BigFixed extends Observable
{
    private static final boolean    DEBUG            = false;

    /**
     * Two bits below the int width: bit 30 takes the carry out of a word sum in add, and bits 30
     * and 31 flag a negative word difference in subtractAt.
     */
    public static final int         BITS_PER_WORD    = Integer.SIZE - 2;
    public static final int         WORD_BASE        = 1 << BITS_PER_WORD;
    public static final int         WORD_MASK        = WORD_BASE - 1;
    /**
     * Selects bits 30 to 59 of a long, the part of a two-word product or sum that belongs to the
     * next word up.
     */
    public static final long        HIGH_WORD_MASK   = (long) WORD_MASK << BITS_PER_WORD;

    public static final int         SIZE_1K          = 1024;
    public static final int         SIZE_2K          = 2048;
    /**
     * 2048 / 30 + 1 = 69, the fixed span that shiftLeftInto, subtract and incrementAt walk and the
     * highest word count updateLength scans.
     */
    public static final int         ACTIVE_WORDS     = (SIZE_2K / BITS_PER_WORD + 1);
    /**
     * Length of every words array; shiftLeft and multiply can write words above ACTIVE_WORDS, up
     * to this bound.
     */
    public static final int         WORD_COUNT       = 76;
    public static final int         BYTES_2K         = 256;


    /**
     * Magnitude in base 2^30 with word 0 least significant; the arithmetic masks each stored word
     * to 0..2^30-1.
     */
    protected int[]                 words;
    /**
     * The arithmetic methods never read this flag; it records whether subtract ended without a
     * final borrow.
     */
    protected boolean               positive;
    /**
     * Position of the highest set bit plus one, 0 meaning zero; isZero and compareTo read only
     * this, so it has to be refreshed after the words change.
     */
    protected int                   bitLength;
    /**
     * Words up to and including the highest nonzero one, as set by updateLength and the shifts;
     * multiply, compareAt and subtractAt use it as their loop bound.
     */
    public int                      wordCount;


    ///////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    ///////////////////////////////////////////////////////////////////
    public BigFixed()
    {
        allocate();
    }

    public BigFixed(BigFixed val)
    {
        allocate();
        copyFrom(val);
    }

    public BigFixed(long val)
    {
        allocate();

        // Only a value below 2^30 is stored, in word 0, and anything larger leaves the number
        // zero; a one-word hint is enough for updateLength to find its top bit.
        if (val < WORD_BASE)
            words[0] = (int) val;

        updateLength( BITS_PER_WORD );
    }

    public BigFixed(byte[] buf)
    {
        setFromBytes(buf);
    }

    public BigFixed(String hexVal)
    {
        // Two hex digits per byte, rounded up: "1A2" needs 2 bytes and parses to {0xA2, 0x01},
        // lowest byte first as setFromBytes expects.
        byte[] buf = new byte[(hexVal.length() + 1) / 2];
        parseHex(hexVal, buf);
        setFromBytes(buf);
    }

    public void allocate()
    {
        words = new int[WORD_COUNT];
        positive = true;
        bitLength = 0;
    }

    public void copyFrom(BigFixed x)
    {
        // Copies all 76 words, not only the active ones, so no high words of the old value
        // survive.
        for (int i = 0; i < BigFixed.WORD_COUNT; ++i)
            words[i] = x.words[i];

        positive = x.positive;
        bitLength = x.bitLength;
        wordCount = x.wordCount;
    }

    /**
     * Packs little-endian bytes, buf[0] lowest, into 30-bit words, splitting bytes that straddle a
     * word boundary; an empty array fails with ArrayIndexOutOfBoundsException at the first read.
     */
    public void setFromBytes(byte[] buf)
    {
        allocate();

        int curByte = 0;
        int thisByteSize = buf.length;

        // ceil(bits / 30): 4 bytes are 32 bits and need 2 words, the second holding only the top 2
        // bits.
        int wordsCount = (thisByteSize * 8 + BITS_PER_WORD - 1) / BITS_PER_WORD;
        wordCount = wordsCount;
        int wordsOffset = 0;
        int wordsLeft = BITS_PER_WORD;
        int bytesLeft = Byte.SIZE;
        byte curByteVal = buf[curByte];
        int bitsAlreadyInWord = 0;
        while (curByte < thisByteSize)
        {
            // Takes as many bits as both the current byte and the current word still have room
            // for; the fourth byte puts 6 bits in word 0 and its other 2 in word 1.
            int bitsToOrInThisWord = wordsLeft > bytesLeft ? bytesLeft : wordsLeft;

            // The byte's low bits are masked before shifting, so sign bits brought in by the byte
            // shift below never reach the word.
            words[wordsOffset] |= (curByteVal & ((1 << bitsToOrInThisWord) - 1)) << bitsAlreadyInWord;
            curByteVal >>= bitsToOrInThisWord;
            wordsLeft -= bitsToOrInThisWord;
            bytesLeft -= bitsToOrInThisWord;
            // Tracks how full the current word is and wraps to 0 when it reaches 30.
            bitsAlreadyInWord = bitsAlreadyInWord + bitsToOrInThisWord >= BITS_PER_WORD ? 0 : bitsAlreadyInWord + bitsToOrInThisWord;

            if (wordsLeft == 0)
            {
                ++wordsOffset;
                wordsLeft = BITS_PER_WORD;
            }

            if (bytesLeft <= 0)
            {
                // Stops at the last byte instead of reading past the array.
                if (curByte == thisByteSize - 1) 
                    break;

                curByteVal = buf[++curByte];
                bytesLeft = Byte.SIZE;
            }
        }

        // The hint is the full capacity of the words filled, so updateLength scans down from above
        // the topmost byte.
        updateLength(wordsCount * BITS_PER_WORD);
    }

    /**
     * Converts a hex string, most significant digit first, into little-endian bytes in buf, two
     * digits per byte; returns false at the first character that is not a hex digit, leaving buf
     * partly filled.
     */
    static boolean parseHex(String str, byte buf[])
    {
        int slen = str.length();
        int bufCount = 0;
        int curByteVal = 0;
        int val = 0;
        // digits are read from the lowest one; every character, even a skipped zero, counts as a nibble
        for (int i = str.length() - 1; i >= 0; --i, ++bufCount)
        {
            char ch = str.charAt(i);
            if(ch == 0)
                continue;
            if (ch >= '0' && ch <= '9')
                val = ch - '0';
            else if (ch >= 'a' && ch <= 'f')
                val = ch - 'a' + 10;
            else if (ch >= 'A' && ch <= 'F')
                val = ch - 'A' + 10;
            else
                return false;

            // Odd nibble positions are the high half of the current byte and finish it; even
            // positions start a new byte.
            if ((bufCount & 0x01) > 0 )
            {
                buf[curByteVal] |= (byte) (val << 4);
                curByteVal++;
            }
            else
                buf[curByteVal] = (byte) val;
        }

        return true;
    }

    /**
     * Writes this shifted left by one bit into retval across all 69 active words; retval.wordCount
     * is not updated, and a zero source leaves retval's bitLength as it was.
     */
    public void shiftLeftInto(BigFixed retval)
    {
        int carry = 0;
        for (int i = 0; i < ACTIVE_WORDS; ++i)
        {
            int val = words[i];
            retval.words[i] = ((val << 1) | carry) & WORD_MASK;

            // the top bit of the word moves into the next one
            if ((val & (WORD_BASE >> 1)) != 0)
                carry = 1;
            else
                carry = 0;
        }

        if (bitLength > 0)
            retval.bitLength = bitLength + 1;
    }

    /**
     * Works in place, first moving whole words and then shifting the remaining bits from the low
     * word up, spilling each word's top bits into the next; count 35 moves every word up one place
     * and then shifts by 5. A zero value or a count of zero or less changes nothing.
     */
    public void shiftLeft(int count) //new number is left to old one by count bits
    {
        if (bitLength == 0 || count <= 0)
            return;

        // The local wordCount is the word shift; this.wordCount is the value's size before the
        // shift.
        int wordCount = count / BITS_PER_WORD;
        int bitCount = count % BITS_PER_WORD;

        int carry = 0;

        if (wordCount != 0) //shifting left wordcount*30bits - so move old number to the left pad with zeroes
        {
            // Copies from the top down so no source word is overwritten before it has moved.
            for (int i = this.wordCount - 1; i >= 0 ; --i)
                words[i + wordCount] = words[i];

            for (int i = 0; i < wordCount; ++i)
                words[i] = 0;
        }

        if (bitCount != 0)
        {
            int i;
            for (i = wordCount; i < (this.wordCount + wordCount); ++i)
            {
                int val = words[i];
                words[i] = ((val << bitCount) | carry) & WORD_MASK;
                // The top bitCount bits of each word carry into the next word's low end.
                carry = val >> (BITS_PER_WORD - bitCount);
            }
            // The last carry becomes a new top word.
            words[i] = carry;
        }

        bitLength += count;
        this.wordCount = (bitLength + BITS_PER_WORD - 1) / BITS_PER_WORD;
    }

    /**
     * Drops the low count bits in place, moving words down first and then shifting bits from the
     * top word down, each word's low bits carried into the top of the word below.
     */
    void shiftRight(int count) //old number is left to new one by count bits
    {
        if (bitLength == 0 || count <= 0)
            return;

        int wordCount = count / BITS_PER_WORD;
        int bitCount = count % BITS_PER_WORD;

        int carry = 0;

        if (wordCount != 0)
        {
            for (int i = 0; i < this.wordCount; ++i)
                words[i] = words[i + wordCount];
        }

        if (bitCount != 0)
        {
            for (int i = this.wordCount - wordCount - 1; i >= 0; --i)
            {
                int val = words[i];
                words[i] = (val >> bitCount) | carry;
                carry = (val << (BITS_PER_WORD - bitCount)) & WORD_MASK;
            }
        }

        bitLength -= count;
        this.wordCount = (bitLength + BITS_PER_WORD - 1) / BITS_PER_WORD;
    }

    /**
     * Unpacks the words into little-endian bytes, at least lenMin of them with zeros above the
     * value; with 30-bit words the byte-to-word pattern repeats every 15 bytes.
     */
    public byte[] toBytes(int lenMin)
    {
        int byteCount = (getBitLength() + 7) / 8;
        if (byteCount < lenMin)
            byteCount = lenMin;

        byte buf[] = new byte[byteCount];

        int curByte = 0;
        int wordsOffset = 0;
        int bytesLeft = Byte.SIZE;
        int wordBitsLeft = BITS_PER_WORD;
        int wordVal = words[wordsOffset];
        int bitsAlreadyInWord = 0;

        while (curByte < byteCount)
        {
            int bitsToOrInThisWord = wordBitsLeft > bytesLeft ? bytesLeft : wordBitsLeft;

            // A piece shorter than a byte is either the top of a word filling a byte's low end or
            // the start of a new word completing a byte's high end.
            if (bitsToOrInThisWord < Byte.SIZE)
            {
                // 30 here marks a word just loaded while a byte is half full: byte 3 takes bits 24
                // to 29 of word 0, then its top 2 bits come from bits 0 and 1 of word 1, shifted
                // up by 6.
                if(bitsAlreadyInWord == BITS_PER_WORD)
                {
                    bitsAlreadyInWord = 0;
                    buf[curByte] |= (byte) ((wordVal & ((1 << bitsToOrInThisWord) - 1)) << (Byte.SIZE - bitsToOrInThisWord));
                }
                else
                    buf[curByte] |= (byte) ((wordVal >> bitsAlreadyInWord) & ((1 << bitsToOrInThisWord) - 1));
            }
            else
            {
                if(bitsAlreadyInWord == BITS_PER_WORD)
                    bitsAlreadyInWord = 0;

                // The cast to byte keeps only the low 8 bits of the shifted word.
                buf[curByte] |= (byte) (wordVal >> bitsAlreadyInWord);
            }

            wordBitsLeft -= bitsToOrInThisWord;
            bytesLeft -= bitsToOrInThisWord;
            bitsAlreadyInWord += bitsToOrInThisWord;

            if (wordBitsLeft <= 0)
            {
                // Running out of words ends early, returning the bytes filled so far.
                if (wordsOffset == words.length - 1)
                    return buf;

                wordVal = words[++wordsOffset];
                wordBitsLeft = BITS_PER_WORD;
            }

            if (bytesLeft <= 0)
            {
                ++curByte;
                bytesLeft = Byte.SIZE;
            }
        }

        return buf;
    }

    public int getBitLength()
    {
        return bitLength;
    }

    public int getWordCount()
    {
        return wordCount;
    }

    /**
     * Finds the highest set bit by scanning down from word ceil(hint / 30), capped at 68, then
     * sets bitLength to its position plus one and wordCount to its word index plus one; when hint
     * % 30 is nonzero only that first word's low hint % 30 bits are tested. Example: word 0 = 5,
     * all else zero, hint 30: word 1 is empty, word 0 has no upper-half bits, so the scan starts
     * at bit 14 and stops at bit 2, giving bitLength 3.
     */
    public void updateLength(int hintBitLength)
    {
        int wordCount = (hintBitLength + BITS_PER_WORD - 1) / BITS_PER_WORD;
        wordCount++;

        int bitsLeftInWord = hintBitLength % BITS_PER_WORD;

        int curw = wordCount, curbit = wordCount * BITS_PER_WORD;

        // the upper half of a word
        int signWordMask = ((1 << (BITS_PER_WORD / 2)) - 1) << (BITS_PER_WORD / 2), beginMask;

        if (curw > ACTIVE_WORDS)
            curw = ACTIVE_WORDS;

        curbit = curw * BITS_PER_WORD;

        while (curw-- > 0) //move to next word
        {
            if (words[curw] != 0)
            {
                if (bitsLeftInWord > 0)
                {
                    // Moves curbit from the top of the word down to just above the highest bit
                    // being tested.
                    curbit -= BITS_PER_WORD - bitsLeftInWord;
                    beginMask = 1 << (bitsLeftInWord - 1);
                }
                else
                {
                    // A word with any of bits 15 to 29 set is scanned from bit 29.
                    if ((words[curw] & signWordMask) > 0)
                        beginMask = 1 << (BITS_PER_WORD - 1);
                    else
                    {
                        // only the lower half of the word needs scanning
                        beginMask = 1 << (BITS_PER_WORD / 2 - 1);
                        curbit -= BITS_PER_WORD / 2;
                    }
                }

                for (int curMask = beginMask; curMask > 0; --curbit, curMask >>= 1)
                {
                    if ((words[curw] & curMask) != 0)
                    {
                        this.wordCount = curw + 1;
                        bitLength = curbit; //bitlength is bit count 
                        return;
                    }
                }
            }

            // A word with no set bit in the tested range drops curbit by a whole word, and all
            // later words are tested in full.
            curbit -= BITS_PER_WORD;
            bitsLeftInWord = 0;
        }

        // No set bit anywhere, so the value is zero.
        this.wordCount = curw;
        bitLength = 0;
    }

    public boolean isZero()
    {
        // Correct only after updateLength or an operation that set the length.
        if (bitLength == 0)
            return true;
        else
            return false;

    }

    /**
     * Zeroes all 76 words but leaves wordCount as it was.
     */
    public void clear()
    {
        for (int i = 0; i < words.length; ++i)
            words[i] = 0;

        positive = true;
        bitLength = 0;
    }

    public void setBit(int bit, boolean value)
    {
        // Bit 45 is bit 15 of word 1.
        int i = bit / BITS_PER_WORD;
        int j = bit % BITS_PER_WORD;

        if(value)
            words[i] |= (1 << j);
        else
            words[i] &= ~(1 << j);

        if(bit < bitLength)
            return;   

        // A bit at or above bitLength stores -1 in place of a length, so isZero reports nonzero
        // until updateLength rescans.
        bitLength = -1;
    }

    public boolean getBit(int bit)
    {
        int i = bit / BITS_PER_WORD;
        int j = bit % BITS_PER_WORD;

        if ((words[i] & (1 << j)) != 0)
            return true;

        return false;
    }

    public boolean isPositive()
    {
        return positive;
    }

    /**
     * Orders magnitudes by bitLength first and compares words from the top only on a tie; the sign
     * flag is not consulted, and both lengths have to be current.
     */
    public int compareTo(BigFixed f)
    {
        int sizeCmp = bitLength - f.bitLength;

        if (sizeCmp < 0)
            return -1;
        else if (sizeCmp > 0)
            return 1;
        else
            return compareAt(0, f);
    }

    /**
     * Adds word by word with a carry taken from bit 30; retval is cleared first, so it must not be
     * this or val. n covers one bit beyond the longer operand: two 30-bit operands give n = (31 +
     * 29) / 30 = 2.
     */
    public void add(BigFixed val, BigFixed retval)
    {
        retval.clear();

        int carry = 0;
        int n = (Math.max(getBitLength(), val.getBitLength()) + 1 + BITS_PER_WORD - 1) / BITS_PER_WORD;

        for (int i = 0; i < n; ++i)
        {
            long sum = carry;

            if (i < words.length)
                sum += words[i];

            if (i < val.words.length)
                sum += val.words[i];

            carry = (sum & WORD_BASE) != 0 ? 1 : 0;
            retval.words[i] = (int) (sum & WORD_MASK);
        }

        // One bit over the longer length leaves room for a carry out of the top bit.
        retval.updateLength(bitLength > val.bitLength ? bitLength + 1 : (val.bitLength + 1));
    }

    /**
     * Subtracts over all 69 active words; a borrow out of the top leaves the complement modulo
     * 2^2070 in retval and sets positive false. Each index is read before retval writes it, so
     * retval may be this or val.
     */
    public void subtract(BigFixed val, BigFixed retval) throws ArithmeticException
    {
        int borrow = 0;
        for (int i = 0; i < ACTIVE_WORDS; ++i)
        {
            int tmpV = borrow + val.words[i];

            // tmpV can reach 2^30 when val's word is all ones and a borrow is pending, which still
            // fits an int.
            if (words[i] < (tmpV))
            {
                retval.words[i] = words[i] + WORD_BASE - tmpV;
                borrow = 1;
            }
            else
            {
                retval.words[i] = words[i] - tmpV;
                borrow = 0;
            }
        }

        retval.positive = borrow == 0 ? true : false;
        // This operand's length is the largest a non-negative difference can have.
        retval.updateLength(bitLength);
    }

    /**
     * Column-wise schoolbook product: column i sums words[j] * val.words[i - j] over every j, so
     * one running sum builds each output word. retval is cleared first and so must differ from
     * both operands, though this and val may be the same object; the two wordCounts together must
     * not exceed 76.
     */
    public void multiply(BigFixed val, BigFixed retval)
    {
        long tmpV = 0, carryV = 0;
        int postCarry = 0;

        retval.clear();
        // overflow bit of the running column sum
        long mask = 0x1L << (2 * BITS_PER_WORD);

        if (isZero() || val.isZero())
            return; // the result stays zero

        for (int i = 0; i < wordCount + val.wordCount; ++i)
        {
            tmpV = carryV;

            for (int j = 0; j <= i; ++j)
            {
                int k = i - j;

                if (j < words.length && k < val.words.length)
                {
                    tmpV += ((long)words[j]) * val.words[k];

                    // Each product is below 2^60, so moving bit 60 into postCarry after every
                    // addition keeps the sum below 2^61.
                    if ((tmpV & mask) != 0)
                    {
                        postCarry++;
                        tmpV &= ~mask;
                    }
                }
            }

            retval.words[i] = (int) (tmpV & WORD_MASK);
            // What lies above bit 30 carries to the next column, and each counted 2^60 overflow is
            // worth 2^30 there, hence postCarry << 30.
            carryV = (tmpV >> BITS_PER_WORD);

            if (postCarry != 0)
            {
                carryV |= (long) postCarry << BITS_PER_WORD;
                postCarry = 0;
            }
        }

        // A product is at most as long as the two operand lengths together.
        retval.updateLength(bitLength + val.bitLength);
    }

    /**
     * Replaces this with this mod x and keeps no quotient; a value below x is left unchanged and
     * one equal to x becomes zero. x is shifted during the call and shifted back at the end, so it
     * must not be this and must not be read elsewhere meanwhile.
     */
    public void divideBy(BigFixed x)
    {
        int comp = compareTo(x);

        switch(comp)
        {
            case -1:
                return;
            case 0:
                clear();
                return;
        }

        // align the divisor to a multiple of two words
        int shift = 2 * BITS_PER_WORD - x.bitLength % (2 * BITS_PER_WORD);
        if(shift != 0)
        {
            // Both are shifted equally, so the remainder scales by 2^shift and is scaled back at
            // the end; x.bitLength 70 gives shift 50, leaving x with 120 bits in 4 words and its
            // top bit set.
            x.shiftLeft(shift);
            shiftLeft(shift);
        }

        // Digits are taken two words at a time, so an odd word count is made even, either by a
        // zero word on top or, when the top word is 1, by subtracting x just below it until that
        // word is cleared.
        if((wordCount & 1) > 0)
        {
            if(words[wordCount - 1] == 1)
            {
                while(words[wordCount - 1] == 1)
                {
                    if(subtractAt(wordCount - x.wordCount - 1, x) != 0)
                    {
                        words[wordCount - 1]--;
                    }
                }
                words[wordCount-1] = 0;
                wordCount--;
            }
            else
                wordCount++;
        }

        if(compareAt(wordCount - x.wordCount, x) >= 0)
            subtractAt(wordCount - x.wordCount, x);

        int[] divHelpLoc = new int[2];

        // The divisor's top two words, raised by one unit in the low word, form a 60-bit estimate
        // never below the true leading part, so quotient estimates come out low rather than high.
        int divHelpLocLow = (x.words[x.wordCount-2]+1) & WORD_MASK;
        int divHelpLocHi = x.words[x.wordCount-1];

        // A low word of all ones wraps to 0 and carries into the high word.
        if(divHelpLocLow == 0)
            divHelpLocHi++;

        int[] numHelpLoc = new int[4];
        BigFixed temp = new BigFixed();

        temp.clear();

        // Each pass removes one 60-bit quotient digit, highest first, subtracting at word i -
        // x.wordCount.
        for(int i = wordCount-2; i >= x.wordCount; i-=2)
        {
            // When the raised divisor is exactly 2^60, the quotient digit is just the two
            // numerator words.
            if(divHelpLocHi == WORD_BASE && divHelpLocLow == 0)
            {
                divHelpLoc[0] = words[i];
                divHelpLoc[1] = words[i + 1];
            }
            else
            {
                numHelpLoc[0] = words[i-2];
                numHelpLoc[1] = words[i-1];
                numHelpLoc[2] = words[i];
                numHelpLoc[3] = words[i+1];

                // The high quotient word comes first because that call leaves its remainder in
                // numHelpLoc[1..3], which the low-word call then reads as its window along with
                // numHelpLoc[0].
                divHelpLoc[1] = estimateQuotient(numHelpLoc, 1, divHelpLocLow, divHelpLocHi);
                divHelpLoc[0] = estimateQuotient(numHelpLoc, 0, divHelpLocLow, divHelpLocHi);
            }

            // Subtracts the digit times x and makes up any shortfall left by the low estimate.
            subtractMultiple(i - x.wordCount, x, divHelpLoc, temp);
        }

        // The remainder is below the shifted x, so x's length bounds the scan.
        updateLength(x.bitLength);

        if (shift != 0)
        {
            x.shiftRight(shift);
            shiftRight(shift);
        }

    }

    /**
     * Computes this^exponent mod modulus into retval by scanning the exponent from its lowest bit,
     * squaring curTmpVal each step and multiplying it into retval on set bits, with divideBy
     * reducing each product. A zero modulus gives zero, a zero exponent gives 1 without reduction,
     * and exponent 1 gives this reduced once.
     */
    public void modPow(BigFixed exponent, BigFixed modulus, BigFixed retval)
    {
        // Working copy, so squaring never changes this.
        BigFixed curTmpVal = new BigFixed(this);
        BigFixed temp = new BigFixed();

        int len = exponent.getBitLength();

        if(modulus.isZero())
        {
            retval.clear();
            return;
        }

        if (exponent.isZero())
        {
            retval.copyFrom(new BigFixed(1L));
            return;
        }

        if(exponent.bitLength == 1)
        {
            retval.copyFrom(this);

            if(retval.compareTo(modulus) >= 0)
                retval.divideBy(modulus);

            return;
        }
        
        retval.clear();

        // square and multiply, starting from the lowest exponent bit
        for(int i = 0; i < len; ++i)
        {
            if(exponent.getBit(i))
            {
                // A zero retval stands for no factor yet, so the first set bit copies the current
                // power instead of multiplying.
                if(retval.isZero())
                    temp.copyFrom(curTmpVal);
                else
                    retval.multiply(curTmpVal, temp);

                if(temp.compareTo(modulus) >= 0)
                    temp.divideBy(modulus);

                retval.copyFrom(temp);
            }

            // Squares through temp because multiply clears its result before reading its operands.
            curTmpVal.multiply(curTmpVal, temp);

            if(temp.compareTo(modulus) >= 0)
                temp.divideBy(modulus);

            curTmpVal.copyFrom(temp);

            // Observers get the share of exponent bits done as an Integer percentage.
            setChanged();
            // Integer division: with a 3-bit exponent observers see 33, 66 and 100.
            notifyObservers(Integer.valueOf((i + 1) * 100 / len));
        }
    }



    /**
     * Subtracts x's low x.wordCount words from this starting at word shift and returns the borrow
     * out of the last word, which goes no further. A negative difference has bit 31 set, and
     * masking to 30 bits adds 2^30: 3 - 5 stores 2^30 - 2 with borrow 1.
     */
    int subtractAt(int shift, BigFixed x)
    {
        int borrow = 0;

        for (int i = 0, d = shift; i < x.wordCount; i++, ++d)
        {
            int subtractor = borrow + x.words[i];
            borrow = 0;
            int val = words[d] - subtractor;
            words[d] = val & WORD_MASK;
            if((val & (WORD_BASE | (WORD_BASE << 1))) != 0)
                borrow = 1;
        }

        return borrow;
    }

    /**
     * Compares x with the x.wordCount words of this starting at shift, most significant first;
     * words of this above that window are ignored.
     */
    int compareAt(int shift, BigFixed x)
    {
        for (int i = x.wordCount - 1; i >= 0; --i)
        {
            if (words[shift + i] > x.words[i])
                return 1;
            else if (words[shift + i] < x.words[i])
                return -1;

        }

        return 0;
    }

    /**
     * Adds one at word shift and ripples the carry upward, stopping at ACTIVE_WORDS.
     */
    void incrementAt(int shift)
    {
        for (int i = shift; i < ACTIVE_WORDS; ++i)
        {
            ++words[i];
            if (words[i] != WORD_BASE)
                break;
            else
                words[i] = 0;
        }
    }

    /**
     * Writes retval words 0..wordCount; each step stays below 2^60 + 2^30, so the long never
     * overflows.
     */
    void multiplySmall(int multiplier, BigFixed retval)
    {
        long tmpV = 0;
        int i;
        for (i = 0; i < wordCount; i++)
        {
            tmpV = (((long)words[i]) * multiplier) + tmpV;
            retval.words[i] = (int) (tmpV & WORD_MASK);
            tmpV >>= BITS_PER_WORD;
        }

        retval.words[i] = (int) tmpV;
    }

    /**
     * Divides the three-word window numHelpLoc[offset..offset+2] by the two-word divisor
     * (divHelpLocHi, divHelpLocLow), returns the one-word quotient and leaves the remainder in the
     * window. The first guess divides the top two words by divHelpLocHi + 1 and so can only be
     * low; the loop adds one for each further subtraction.
     */
    public static int estimateQuotient(int[] numHelpLoc, int offset, int divHelpLocLow, int divHelpLocHi)
    {
        long x;
        int quotient;

        // A high word of 2^30 - 1 makes divHelpLocHi + 1 equal 2^30, so dividing the top two words
        // reduces to taking the top word.
        if((divHelpLocHi+1) == WORD_BASE)
            quotient = numHelpLoc[offset + 2];
        else
            quotient = (int)(((long)numHelpLoc[offset + 2] << BITS_PER_WORD | numHelpLoc[offset + 1]) / (divHelpLocHi + 1));

        // take quotient times the divisor off the partial numerator
        long product = (long)divHelpLocLow * quotient;
        // x lies between -2^30 and 2^30, so x >> 32 is -1 after a borrow and 0 otherwise, carrying
        // it into the next word.
        x = (long)numHelpLoc[offset + 0] - (int)(product & WORD_MASK);
        numHelpLoc[offset + 0] = (int)(x & WORD_MASK);
        x = (long)numHelpLoc[offset + 1] + (int)(x >> Integer.SIZE) - ((product >> BITS_PER_WORD) & WORD_MASK) - (long)divHelpLocHi * quotient;
        numHelpLoc[offset + 1] = (int)(x & WORD_MASK);
        // Bits 30 to 59 of x, added modulo 2^30, pass the carry or borrow on to the top word.
        numHelpLoc[offset + 2] += (int)((x & HIGH_WORD_MASK) >> BITS_PER_WORD);
        numHelpLoc[offset + 2] &= WORD_MASK;

        // raise the estimate while the remainder is still at least the divisor
        while((numHelpLoc[offset+2] != 0) || numHelpLoc[offset+1] > divHelpLocHi || (numHelpLoc[offset+1] == divHelpLocHi && numHelpLoc[offset+0] >= divHelpLocLow))
        {
            x = ((long)numHelpLoc[offset + 0]) - divHelpLocLow;
            numHelpLoc[offset + 0] = (int)(x & WORD_MASK);
            x = ((long)numHelpLoc[offset + 1]) - divHelpLocHi + (int)(x >> Integer.SIZE);
            numHelpLoc[offset + 1] = (int)(x & WORD_MASK);
            numHelpLoc[offset + 2] += (int)((x & HIGH_WORD_MASK) >> BITS_PER_WORD);
            numHelpLoc[offset + 2] &= WORD_MASK;
            ++quotient;
        }

        return quotient;
    }


    /**
     * Builds quotient times x in numHelp, x.wordCount + 2 words, subtracts it from this at word
     * shift, then subtracts x again while the window plus its top word is still at least x, taking
     * each final borrow from that top word.
     */
    void subtractMultiple(int shift, BigFixed x, int[] quotientHelp, BigFixed numHelp)
    {
        if(quotientHelp[1] != 0)
        {
            // numHelp is reused for every digit and the blocks do not always write the two words
            // above x's length, so they are zeroed first.
            numHelp.words[x.wordCount] = numHelp.words[x.wordCount+1] = 0;

            // Blocks at words 0, 4, 8 and on fill separate four-word ranges; those at 2, 6, 10 and
            // on overlap them and are added, any carry out going into word i1 + 4. x.wordCount is
            // even after divideBy's shift, so two-word blocks fit.
            for(int i1 = 0; i1 < x.wordCount; i1+=4)
                x.multiplyBlock(i1, quotientHelp, numHelp);

            for(int i1 = 2; i1 < x.wordCount; i1+=4)
                if(x.multiplyAddBlock(i1, quotientHelp, numHelp) > 0)
                    numHelp.incrementAt(i1+4);
        }
        else
        {
            numHelp.words[x.wordCount] = numHelp.words[x.wordCount+1] = 0;            
            x.multiplySmall(quotientHelp[0], numHelp);
        }

        numHelp.wordCount = x.wordCount+2;

        subtractAt(shift, numHelp);

        while (words[x.wordCount+shift] != 0 || compareAt(shift, x) >= 0)
            if (subtractAt(shift, x) != 0)
                --words[x.wordCount+shift];
    }


    /**
     * Multiplies x's words curw and curw+1 by the two quotient words with three products,
     * Karatsuba style: the middle word is nc0*qc0 + nc1*qc1 + (nc1 - nc0)*(qc0 - qc1), and the
     * four result words go to numHelp at curw..curw+3.
     */
    void multiplyBlock(int curw, int quotientHelp[], BigFixed numHelp)
    {
        int carry = 0;
        long tmpBigVal1;

        long qc0 = quotientHelp[0], qc1 = quotientHelp[1];
        long nc0 = words[curw], nc1 = words[curw+1];

        // When exactly one difference is negative it is taken modulo 2^30, which adds the other
        // factor times 2^30 to tmpBigVal1; carry holds that factor and is subtracted one word up.
        // nc1 = 1, nc0 = 3, qc0 = 5, qc1 = 2: tmpBigVal1 is (2^30 - 2) * 3 instead of -6, and
        // upperSum subtracts 3.
        if(nc1 >= nc0)
            if(qc0 >= qc1)
            {
                carry = 0;
                tmpBigVal1 = (nc1 - nc0) * (qc0 - qc1);
            }
            else
            {
                carry = (int)(nc1 - nc0);
                tmpBigVal1 = (carry * ((qc0 - qc1)&WORD_MASK));
            }
        else
        {
            if(qc0 > qc1)
            {
                carry = (int)(qc0 - qc1);
                tmpBigVal1 = ((nc1 - nc0)&WORD_MASK) * carry;
            }
            else
            {
                carry = 0;
                tmpBigVal1 = (nc0 - nc1) * (qc1 - qc0);
            }
        }

        long    tmpBigVal0 = (nc0 * qc0);
        long    tmpBigVal2 = (nc1 * qc1);

        numHelp.words[curw+0] = (int)(tmpBigVal0 & WORD_MASK);

        long    middleSum = ((tmpBigVal0 & HIGH_WORD_MASK) >> BITS_PER_WORD) + (tmpBigVal0 & WORD_MASK) + (tmpBigVal1 & WORD_MASK) + (tmpBigVal2 & WORD_MASK);
        numHelp.words[curw+1] = (int)(middleSum & WORD_MASK);

        // Word curw+2 collects nc1*qc1 whole, its high half ending in curw+3, plus the high halves
        // of the three products counted in the middle word and the middle sum's carry, less the
        // correction carry.
        long    upperSum = tmpBigVal2 + ((middleSum & HIGH_WORD_MASK) >> BITS_PER_WORD) + ((tmpBigVal0 & HIGH_WORD_MASK) >> BITS_PER_WORD)
                + ((tmpBigVal1 & HIGH_WORD_MASK) >> BITS_PER_WORD) + ((tmpBigVal2 & HIGH_WORD_MASK) >> BITS_PER_WORD) - carry;
        numHelp.words[curw+2] = (int)(upperSum & WORD_MASK);
        numHelp.words[curw+3] = (int)((upperSum & HIGH_WORD_MASK) >> BITS_PER_WORD);
    }

    /**
     * The same three-product multiply as multiplyBlock, but adds the result into numHelp words
     * curw..curw+3 and returns the carry out of the top word for the caller to ripple upward.
     */
    int multiplyAddBlock(int curw, int quotientHelp[], BigFixed numHelp)
    {
        int carry = 0;
        long tmpBigVal1;
        long qc0, qc1, nc0, nc1;

        qc0 = quotientHelp[0];
        qc1 = quotientHelp[1];
        nc0 = words[curw];
        nc1 = words[curw+1];

        if(nc1 >= nc0)
            if(qc0 >= qc1)
            {
                carry = 0;
                tmpBigVal1 = (nc1 - nc0) * (qc0 - qc1);
            }
            else
            {
                carry = (int)(nc1 - nc0);
                tmpBigVal1 = (carry * ((qc0 - qc1)&WORD_MASK));
            }
        else
        {
            if(qc0 > qc1)
            {
                carry = (int)(qc0 - qc1);
                tmpBigVal1 = ((nc1 - nc0)&WORD_MASK) * carry;
            }
            else
            {
                carry = 0;
                tmpBigVal1 = (nc0 - nc1) * (qc1 - qc0);
            }
        }

        long    tmpBigVal0 = (nc0 * qc0);
        long    tmpBigVal2 = (nc1 * qc1);

        long    lowSum = tmpBigVal0 + numHelp.words[curw+0];
        numHelp.words[curw+0]= (int)(lowSum & WORD_MASK);

        long    middleSum = ((lowSum & HIGH_WORD_MASK) >> BITS_PER_WORD) + (tmpBigVal0 & WORD_MASK) + (tmpBigVal1 & WORD_MASK) + (tmpBigVal2 & WORD_MASK)
                + numHelp.words[curw+1];
        numHelp.words[curw+1]= (int)(middleSum & WORD_MASK);

        long    upperSum = ((middleSum & HIGH_WORD_MASK) >> BITS_PER_WORD) + (tmpBigVal2 & WORD_MASK) + ((tmpBigVal0 & HIGH_WORD_MASK) >> BITS_PER_WORD)
                + ((tmpBigVal1 & HIGH_WORD_MASK) >> BITS_PER_WORD) + ((tmpBigVal2 & HIGH_WORD_MASK) >> BITS_PER_WORD) - carry + numHelp.words[curw+2];
        numHelp.words[curw+2]= (int)(upperSum & WORD_MASK);

        long    topSum = ((upperSum & HIGH_WORD_MASK) >> BITS_PER_WORD) + ((tmpBigVal2 & HIGH_WORD_MASK) >> BITS_PER_WORD) + numHelp.words[curw+3];
        numHelp.words[curw+3]= (int)(topSum & WORD_MASK);

        // carry out of the highest word
        return (int)((topSum & HIGH_WORD_MASK) >> BITS_PER_WORD);
    }
}
