/*
 * Encrypts card details and a payload under a session key from a Diffie-Hellman exchange with a
 * server public key, using a byte-wise 64-bit block cipher built on shared exponent and log
 * tables. The constructor fills the static tables that the substitutions and keySchedule read.
 * encrypt seeds a 128-byte pool in prepareKeyMaterial and turns it into a secret exponent. It then
 * writes a header and the public value, derives the shared value, expands it with keySchedule and
 * runs encryptBlock over zero-padded 8-byte blocks. encryptBlocks applies the same cipher to a
 * caller-supplied key with no exchange.
 */
package COM.Talmeto.Catalog;

import java.security.SecureRandom;
import java.util.Observer;
import java.util.Random;

/**
 * Byte-oriented 64-bit block cipher built on exponent/logarithm tables
 * (powers of 45 modulo 257). The session key is derived through a
 * Diffie-Hellman step over a fixed prime.
 */
public class PayloadCipher {
	private static final int scheduleRotation = 6;
	private static final int unusedTenCount = 10;
	private static final int unusedEightCount = 8;
	private static final int unusedTenCountB = 10;
	public static final int unusedTenCountC = 10;
	public static final int maxRounds = 13;
	public static final int blockSize = 8;

	/**
	 * Sized for maxRounds: one round-count byte, 16 bytes per round and 8 output bytes, 1 + 13*16
	 * + 8 = 217; keySchedule writes 10 rounds and fills 169 of them.
	 */
	public static final int keyScheduleSize = 217;

	private static final boolean enabled = true;
	/**
	 * Four flag bytes followed by two 4-byte big-endian padded lengths.
	 */
	public static final int headerSize = 12;
	public static final byte flagOne = 1, flagTwo = 2, flagThree = 1, flagZero = 0;
	public static final byte flagOneAlt = 1, flagTwoAlt = 2;
	public static final String dhPrimeHex = "ffffffffffffffff" + "c90fdaa22168c234" + "c4c6628b80dc1cd1" + "29024e088a67cc74"
			+ "020bbea63b139b22" + "514a08798e3404dd" + "ef9519b3cd3a431b" + "302b0a6df25f1437"
			+ "4fe1356d6d51c245" + "e485b576625e7ec6" + "f44c42e9a637ed6b" + "0bff5cb6f406b7ed"
			+ "ee386bfb5a899fa5" + "ae9f24117c4b1fe6" + "49286651ece65381" + "ffffffffffffffff";
	public static final String fixedHexA = "A2AE59624DE35A4080CCC8B9746650FAABA15E97F704AE2F4D3F5806C206BB7F";
	public static final String fixedHexB = "233168032690454B" + "BA8ED209DFC57BF1";

	/**
	 * Length of the random pool and of the zero-padded slot for the public value that follows the
	 * header.
	 */
	public static final int seedLength = 128;
	public static final int hashLength = 32;
	public static final int blockLengthBytes = 16;

	static final int tableSize = 256;
	/**
	 * Static and replaced by each constructor call, so all instances share the tables built last.
	 */
	static short[] expTable;
	static short[] logTable;

	private final byte addBytes(byte op1, byte op2) {
		return (byte) (((op1 & 0xFF) + (op2 & 0xFF)) & 0xFF);
	}

	private final byte subtractBytes(byte op1, byte op2) {
		return (byte) (((op1 & 0xFF) - (op2 & 0xFF)) & 0xFF);
	}

	private final byte xorBytes(byte op1, byte op2) {
		return (byte) (((op1 & 0xFF) ^ (op2 & 0xFF)) & 0xFF);
	}

	private final byte expSubstitute(byte value) {
		return (byte) expTable[value & 0xFF];
	}

	private final byte logSubstitute(byte value) {
		return (byte) logTable[value & 0xFF];
	}

	/**
	 * Rotates the low 8 bits left; for value 0x81 and left 1, the shifted part is 0x02 and the
	 * wrapped part is 0x01, giving 0x03.
	 */
	private final int rotateLeft8(int value, int left) {
		return (((value & 0xFF) << left & 0xFF) | (((value & 0xFF) >> (8 - left)) & 0xFF)) & 0xFF;
	}

	/**
	 * Copies up to eight bytes and zero-pads the rest; with a 13-byte source at offset 8, five
	 * bytes are copied and three stay zero.
	 */
	private final byte[] copyBlock(byte[] source, int offset) {
		byte[] target = new byte[blockSize];
		for (int i = 0; (i + offset < source.length) && (i < blockSize); i++)
			target[i] = source[offset + i];
		return target;
	}

	// builds the exponent and logarithm tables
	public PayloadCipher() {

		// temp steps through powers of 45 modulo 257: 1, 45, then 2025 mod 257 = 226. logTable
		// inverts expTable by storing each exponent at the index of its power, and a power of 256
		// is stored as 0 by the mask.
		expTable = new short[tableSize];
		logTable = new short[tableSize];
		int temp = 1;

		for (int i = 0; i < tableSize; i++) {
			expTable[i] = (short) (temp & 0xFF);
			logTable[expTable[i] & 0xFF] = (short) (i);
			temp = (temp * 45) % 257;
		}
	}

	private void keySchedule(byte[] key, byte[] schedule, int keyBits) {

		int temp;
		int i, j;

		// Block clear invalid key bytes
		if (keyBits < 128) {
			for (j = keyBits / 8; j < key.length; j++)
				key[j] = 0;
		}
		int rounds = 10;
		int Ek[] = new int[blockSize + 1];
		int Fk[] = new int[blockSize + 1];
		j = 0;

		// Round count that encryptBlock reads back from schedule[0].
		schedule[j++] = (byte) rounds;
		Ek[blockSize] = Fk[blockSize] = 0;

		// seed the two working registers from the key halves
		for (i = 0; i < blockSize; i++) {
			Ek[i] = rotateLeft8(key[i], 5);
			Ek[blockSize] ^= Ek[i];
			schedule[j] = key[i + blockSize];
			Fk[i] = schedule[j++];
			Fk[blockSize] ^= Fk[i];
		}

		// Each round rotates all nine register bytes by scheduleRotation and emits two 8-byte
		// subkeys, taking register bytes cyclically over the nine slots plus a double table
		// lookup. For i = 1 and k = 0 the bytes are Ek[1] + expTable[expTable[19]] and Fk[2] +
		// expTable[expTable[28]]; the largest index used is 197.
		for (i = 1; i <= rounds; i++) {
			for (int k = 0; k <= blockSize; k++) {
				Ek[k] = rotateLeft8(Ek[k], scheduleRotation);
				Fk[k] = rotateLeft8(Fk[k], scheduleRotation);
			}
			for (int k = 0; k < blockSize; k++) {
				schedule[j++] = (byte) (((Ek[(k + 2 * i - 1) % (blockSize + 1)] & 0xFF) + expTable[expTable[(blockSize + 1)
						* 2 * i + k + 1]]) & 0xFF);
			}

			for (int k = 0; k < blockSize; k++) {
				schedule[j++] = (byte) (((Fk[(k + 2 * i) % (blockSize + 1)] & 0xFF) + expTable[expTable[(blockSize + 1)
						* 2 * i + k + blockSize + 2]]) & 0xFF);
			}
		}

		// zero the working registers
		for (i = 0; i <= blockSize; i++)
			Fk[i] = Ek[i] = 0;
	}

	/**
	 * Reads eight plaintext bytes and writes eight ciphertext bytes, consuming 1 + 16*rounds + 8
	 * schedule bytes in order. Capping the round count at maxRounds keeps those reads within the
	 * 217-byte schedule.
	 */
	private void encryptBlock(byte[] plaintext, byte[] schedule, byte[] ciphertext) {
		byte a, b, c, d, e, f, g, h;
		byte p, r, y, z, s, t, u, w;

		int state = 0;

		a = plaintext[0];
		b = plaintext[1];
		c = plaintext[2];
		d = plaintext[3];
		e = plaintext[4];
		f = plaintext[5];
		g = plaintext[6];
		h = plaintext[7];

		int rounds = schedule[state++];

		if (rounds > maxRounds)
			rounds = maxRounds;

		while (rounds-- > 0) {
			// encryption rounds
			p = xorBytes(a, schedule[state++]);
			r = addBytes(b, schedule[state++]);
			y = addBytes(c, schedule[state++]);
			z = xorBytes(d, schedule[state++]);
			s = xorBytes(e, schedule[state++]);
			t = addBytes(f, schedule[state++]);
			u = addBytes(g, schedule[state++]);
			w = xorBytes(h, schedule[state++]);
			p = expSubstitute(p);
			p = addBytes(p, schedule[state++]);
			r = logSubstitute(r);
			r = xorBytes(r, schedule[state++]);
			y = logSubstitute(y);
			y = xorBytes(y, schedule[state++]);
			z = expSubstitute(z);
			z = addBytes(z, schedule[state++]);
			s = expSubstitute(s);
			s = addBytes(s, schedule[state++]);
			t = logSubstitute(t);
			t = xorBytes(t, schedule[state++]);
			u = logSubstitute(u);
			u = xorBytes(u, schedule[state++]);
			w = expSubstitute(w);
			w = addBytes(w, schedule[state++]);

			// linear transformation - the PHT is
			// invertible over this group.
			r = addBytes(r, p);
			p = addBytes(p, r);
			z = addBytes(z, y);
			y = addBytes(y, z);
			t = addBytes(t, s);
			s = addBytes(s, t);
			w = addBytes(w, u);
			u = addBytes(u, w);

			y = addBytes(y, p);
			p = addBytes(p, y);
			u = addBytes(u, s);
			s = addBytes(s, u);
			z = addBytes(z, r);
			r = addBytes(r, z);
			w = addBytes(w, t);
			t = addBytes(t, w);

			s = addBytes(s, p);
			p = addBytes(p, s);
			t = addBytes(t, r);
			r = addBytes(r, t);
			u = addBytes(u, y);
			y = addBytes(y, u);
			w = addBytes(w, z);
			z = addBytes(z, w);

			// permute the bytes for the next round
			a = p;
			b = s;
			c = r;
			d = t;

			e = y;
			f = u;
			g = z;
			h = w;
		}

		// Output step that uses the last eight subkey bytes with the same XOR and add pattern as
		// the first layer of a round.
		a = xorBytes(a, schedule[state++]);
		b = addBytes(b, schedule[state++]);
		c = addBytes(c, schedule[state++]);
		d = xorBytes(d, schedule[state++]);
		e = xorBytes(e, schedule[state++]);
		f = addBytes(f, schedule[state++]);
		g = addBytes(g, schedule[state++]);
		h = xorBytes(h, schedule[state++]);

		ciphertext[0] = a;
		ciphertext[1] = b;
		ciphertext[2] = c;
		ciphertext[3] = d;
		ciphertext[4] = e;
		ciphertext[5] = f;
		ciphertext[6] = g;
		ciphertext[7] = h;
	}

	/**
	 * Encrypts a byte block into a byte array, using DH for key exchange.
	 * The observer, if given, is registered on the generator value.
	 */
	public byte[] encrypt(byte[] cardDetails, byte[] payload, byte[] serverPublicKey, int keyBits, byte[] timings,
			int timingCount, Observer observer) {

		BigFixed p = new BigFixed(dhPrimeHex);
		BigFixed g = new BigFixed(5L);

		if (observer != null)
			g.addObserver(observer);

		byte[] keyBlock = prepareKeyMaterial(cardDetails, payload, keyBits, timings, timingCount);
		int i;

		// Card details of 19 bytes and a payload of 5 bytes pad to 24 and 8, giving 24 + 8 + 12 +
		// 128 = 172 bytes.
		byte[] output = new byte[((cardDetails.length + (blockSize - 1)) / blockSize * blockSize)
				+ ((payload.length + (blockSize - 1)) / blockSize * blockSize) + headerSize + seedLength];

		output[0] = flagTwo;
		output[1] = flagThree;
		output[2] = flagTwo;
		output[3] = (byte) 0x80;

		// The recorded lengths are the padded sizes, so a 19-byte card field is stored as 24.
		i = (cardDetails.length + (blockSize - 1)) / blockSize * blockSize;
		output[4] = (byte) ((i >> 24) & 0xFF);
		output[5] = (byte) ((i >> 16) & 0xFF);
		output[6] = (byte) ((i >> 8) & 0xFF);
		output[7] = (byte) (i & 0xFF);

		i = (payload.length + (blockSize - 1)) / blockSize * blockSize;
		output[8] = (byte) ((i >> 24) & 0xFF);
		output[9] = (byte) ((i >> 16) & 0xFF);
		output[10] = (byte) ((i >> 8) & 0xFF);
		output[11] = (byte) (i & 0xFF);

		// first compute the session key based on the key block
		BigFixed secretSeed = new BigFixed(keyBlock);
		BigFixed secretKey = new BigFixed();
		BigFixed p1 = new BigFixed();
		BigFixed unit = new BigFixed(1L);

		// p1 is computed from p and unit, and secretSeed with unit and p1 gives secretKey, the
		// exponent for both the public value and the shared value below.
		p.subtract(unit, p1);
		secretSeed.modPow(unit, p1, secretKey);

		BigFixed publicValue = new BigFixed();
		BigFixed dhResult = new BigFixed();
		BigFixed serverPublic = new BigFixed(serverPublicKey);

		// g^secret mod p follows the header, zero-padded to seedLength bytes
		g.modPow(secretKey, p, publicValue);
		byte[] publicBytes = publicValue.toBytes(seedLength);
		int count = headerSize;
		int seedIndex;
		// A shorter publicBytes is followed by zeros up to seedLength, so the card ciphertext
		// starts at offset 12 + 128 = 140.
		for (seedIndex = 0; seedIndex < publicBytes.length; seedIndex++)
			output[count++] = publicBytes[seedIndex];
		for (; seedIndex < seedLength; seedIndex++)
			output[count++] = 0;

		// The shared value from the server key and the same exponent becomes the 16-byte cipher
		// key.
		serverPublic.modPow(secretKey, p, dhResult);
		keyBlock = dhResult.toBytes(blockLengthBytes);

		byte[] keySchedule = new byte[keyScheduleSize];
		byte[] encryptedBlock = new byte[blockSize];

		// now that we have a key, need to build
		// the key schedule

		keySchedule(keyBlock, keySchedule, keyBits);

		for (int k = 0; k < cardDetails.length; k += blockSize) {
			encryptBlock(copyBlock(cardDetails, k), keySchedule, encryptedBlock);
			for (int l = 0; l < blockSize; l++)
				output[count++] = encryptedBlock[l];
		}

		// Rebuilt from the same dhResult because keySchedule may have zeroed the tail of keyBlock
		// in place when keyBits is below 128.
		keyBlock = dhResult.toBytes(blockLengthBytes);

		keySchedule(keyBlock, keySchedule, keyBits);

		for (int k = 0; k < payload.length; k += blockSize) {
			encryptBlock(copyBlock(payload, k), keySchedule, encryptedBlock);
			for (int l = 0; l < blockSize; l++)
				output[count++] = encryptedBlock[l];
		}

		return output;
	}

	/**
	 * Fills the pool with SecureRandom bytes, XORs in timing bytes, then XORs in card bytes at
	 * positions that continue after timingCount, wrapping at 128. With timingCount 3, card byte 0
	 * lands at index 3.
	 */
	private byte[] prepareKeyMaterial(byte[] cardDetails, byte[] payload, int keyBits, byte[] timings, int timingCount) {
		Random random = new SecureRandom();

		byte[] result = new byte[seedLength];
		byte[] block = new byte[blockSize];
		byte[] newKey = new byte[blockLengthBytes];

		int i;

		for (i = 0; i < seedLength; i++)
			result[i] = (byte) random.nextInt();

		for (i = 0; i < timingCount; i++)
			result[i % seedLength] ^= timings[i % seedLength];

		for (i = 0; i < cardDetails.length; i++)
			result[(i + timingCount) % seedLength] ^= cardDetails[i];

		byte[] keySchedule = new byte[keyScheduleSize];

		// each 16-byte chunk keys the cipher, whose output over the
		// next two blocks is folded back into the pool
		for (i = 0; i < seedLength; i += blockLengthBytes) {
			block = copyBlock(result, i);
			for (int j = 0; j < blockSize; j++)
				newKey[j] = block[j];
			block = copyBlock(result, i + blockSize);
			for (int j = 0; j < blockSize; j++)
				newKey[j + blockSize] = block[j];

			keySchedule(newKey, keySchedule, keyBits);

			int bounded = (i + 2 * blockSize) % seedLength;
			encryptBlock(copyBlock(result, bounded), keySchedule, block);
			for (int j = 0; j < blockSize; j++)
				result[bounded + j] ^= block[j];

			bounded = (i + 3 * blockSize) % seedLength;
			encryptBlock(copyBlock(result, bounded), keySchedule, block);
			for (int j = 0; j < blockSize; j++)
				result[bounded + j] ^= block[j];

		}

		return result;
	}

	/**
	 * keyBits 1024 skips keySchedule's clearing, so all 16 key bytes are used. The output is the
	 * input padded to a multiple of 8 with zeros in the last block, has no header or exchange, and
	 * an empty input gives an empty array.
	 */
	public byte[] encryptBlocks(byte[] plaintext, byte[] key) {
		int i;
		byte[] keySchedule = new byte[keyScheduleSize];
		byte[] block = new byte[blockSize];

		keySchedule(key, keySchedule, 1024);
		byte[] buffer = new byte[(plaintext.length + blockSize - 1) / blockSize * blockSize];
		int offset = 0;

		for (i = 0; i < plaintext.length; i += blockSize) {
			encryptBlock(copyBlock(plaintext, i), keySchedule, block);
			for (int j = 0; j < blockSize; j++) {
				buffer[offset++] = block[j];
			}
		}
		return buffer;
	}
}
