/*
 * Implements Kerberos encryption type and key type 18 over whole byte arrays. Encrypt prepends a
 * random one-block confounder and encrypts the result with a key derived from the base key and the
 * key usage. It then appends a 12-byte truncated HMAC of that plaintext, computed with a second
 * derived key. Decrypt reverses these steps, checks the MAC, strips the confounder and keeps the
 * payload in the instance for decryptedData. Every derived key comes from deriveKey, which folds a
 * constant to one block and chains block encryptions under the base key; stringToKey feeds it a
 * PBKDF2 result. Algorithm names and message text come from the messages array built in the static
 * initializer.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.EncodingSettings;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Kerberos encryption type 18, working on one buffer at a time.
 */
public final class Aes256CtsHmacSha1 extends EncryptionBase {

	@Override
	public int eType() {
		return 18;
	}

	/**
	 * Ignores its argument and returns the payload stored by the last successful decrypt on this
	 * instance, or null before any, so two decrypts on one shared instance overwrite each other's
	 * result.
	 */
	@Override
	public final byte[] decryptedData(byte[] confounder) {
		return decryptedPayload;
	}

	/**
	 * The confounder is one cipher block, 16 bytes, the same amount encrypt prepends and decrypt
	 * strips.
	 */
	@Override
	public int confounderSize() {
		return blockLength;
	}

	@Override
	public int minimumPadSize() {
		return 0;
	}

	@Override
	public int blockSize() {
		return blockLength;
	}

	@Override
	public byte[] calculateChecksum(byte[] data, int offset)
			throws KrbCryptoException {
		return null;
	}

	@Override
	public int checksumSize() {
		return -1;
	}

	@Override
	public int checksumType() {
		return -1;
	}

	@Override
	public int keyType() {
		return 18;
	}

	@Override
	public int keySize() {
		return keyLength;
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key, byte[] iv)
			throws KrbCryptoException {
		// The variants without a key usage are refused through I18NException, because every key
		// this class encrypts or verifies with is derived from a usage number.
		I18NException.throwUnsupportedOperationException(messages[8]);
		return null;
	}

	@Override
	public final void decrypt(byte[] cipher, byte[] key, byte[] iv)
			throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(messages[8]);
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key)
			throws KrbCryptoException {
		I18NException.throwUnsupportedOperationException(messages[8]);
		return null;
	}

	@Override
	public final void decrypt(byte[] cipher, byte[] key)
			throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(messages[8]);
	}

	@Override
	public final void decrypt(byte[] cipher, byte[] key, int usage)
			throws KrbApErrException, KrbCryptoException {
		// A null iv is accepted here and replaced by zeroIv inside the four-argument decrypt.
		decrypt(cipher, key, /* iv= */null, usage);
	}

	@Override
	public final void decrypt(byte[] cipher, byte[] key, byte[] iv, int usage)
			throws KrbApErrException, KrbCryptoException {
		if (Krb5Debug.on(7)) {
			Krb5Debug debug = new Krb5Debug(messages[7]
					+ Thread.currentThread().getName() + messages[2]);
			debug.out(7, debugPrefix + messages[10] + usage);
		}
		validateArguments(cipher, key, iv, usage);
		// Input shorter than the 12-byte MAC cannot hold one; for example 10 bytes would make
		// rtnOffset negative, so it is rejected before any splitting.
		if (cipher.length < macLength) {
			I18NException.throwIllegalArgumentException(messages[11]);
		}
		if (iv == null) {
			/*
			 * Use default (zero) iv.
			 */
			iv = zeroIv;
		}
		byte[] Ke = null;
		byte[] Ki = null;
		try {
			byte[] buf = new byte[5];
			//
			// Get rtnBuf= E(Confounder .. pad) and mac from ciphertext.
			//
			putIntBigEndian(usage, buf);
			// The ciphertext is everything before the trailing MAC; a 60-byte input gives
			// rtnOffset 48, a 48-byte rtnBuf and a 12-byte mac.
			int rtnOffset = cipher.length - macLength;
			byte[] rtnBuf = new byte[rtnOffset];
			System.arraycopy(cipher, 0, rtnBuf, 0, rtnOffset);
			//
			// Generate derived key then decrypt rtnBuf.
			//
			buf[4] = (byte) 0xAA;// Encryption key.
			Ke = deriveKey(key, buf);
			byte[] outBuf = aesCbcCipher(rtnBuf, iv, Ke, Cipher.DECRYPT_MODE);
			//
			// And verify output buffer with mac passed in.
			//
			byte[] mac = new byte[macLength];
			System.arraycopy(cipher, rtnOffset, mac, 0, macLength);
			buf[4] = 0x55;// Integrity key.
			Ki = deriveKey(key, buf);
			// The MAC covers the decrypted confounder plus data, not the ciphertext, so it can
			// only be checked after decryption; a mismatch raises KrbApErrException with code 31.
			if (!MessageDigest.isEqual(hmacSha1Truncated(outBuf, Ki), mac)) {
				if (Krb5Debug.on(7)) {
					Krb5Debug debug = new Krb5Debug(messages[7]
							+ Thread.currentThread().getName() + messages[2]);
					debug.out(7, debugPrefix + messages[14]);
					debug.out(7, debugPrefix + messages[13]
							+ new HexDumpEncoder().encodeBuffer(mac));
				}
				throw new KrbApErrException(31);
			}
			// A plaintext shorter than the confounder leaves no payload to cut out, so it is
			// rejected with the same error code as a MAC mismatch.
			if (outBuf.length < confounderSize()) {
				throw new KrbApErrException(31,
						messages[9], null);
			}
			// Drops the leading confounder; a 48-byte outBuf yields a 32-byte payload.
			byte[] rtn = new byte[outBuf.length - confounderSize()];
			System.arraycopy(outBuf, confounderSize(), rtn, 0, rtn.length);
			decryptedPayload = rtn;
			if (Krb5Debug.on(7)) {
				Krb5Debug debug = new Krb5Debug(messages[7]
						+ Thread.currentThread().getName() + messages[2]);
				debug.out(7, debugPrefix + messages[12]);
				debug.out(7, decryptedPayload);
			}
		} catch (KrbCryptoException ce) {
			throw ce;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		} finally {
			// Both derived keys are wiped whether decryption succeeded or failed; the caller's
			// base key is left untouched.
			if (Ke != null) {
				Arrays.fill(Ke, (byte) 0);
			}
			if (Ki != null) {
				Arrays.fill(Ki, (byte) 0);
			}
		}
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key, int usage)
			throws KrbCryptoException {
		return encrypt(data, key, null, usage);
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage)
			throws KrbCryptoException {
		if (Krb5Debug.on(7)) {
			Krb5Debug debug = new Krb5Debug(messages[7]
					+ Thread.currentThread().getName() + messages[2]);
			debug.out(7, debugPrefix + messages[5] + usage);
		}
		validateArguments(data, key, iv, usage);
		if (iv == null) {
			/*
			 * Use default (zero) iv.
			 */
			iv = zeroIv;
		}
		byte[] Ke = null;
		byte[] Ki = null;
		try {
			byte[] buf = new byte[5];
			// The first four bytes hold the usage in big-endian order, and the fifth is set before
			// each derivation, Ke first and then Ki.
			putIntBigEndian(usage, buf);
			buf[4] = (byte) 0xAA;// Encryption key.
			Ke = deriveKey(key, buf);
			buf[4] = 0x55;// Integrity key.
			Ki = deriveKey(key, buf);
			// A fresh random confounder for each call makes equal data encrypt differently;
			// decrypt discards it after the MAC check.
			byte[] confounder = ConfounderGenerator.generate(blockLength);
			byte[] toBeEncr = new byte[confounder.length + data.length];
			System.arraycopy(confounder, 0, toBeEncr, 0, confounder.length);
			System.arraycopy(data, 0, toBeEncr, confounder.length,
					data.length);
			if (Krb5Debug.on(7)) {
				Krb5Debug debug = new Krb5Debug(messages[7]
						+ Thread.currentThread().getName() + messages[2]);
				debug.out(7, debugPrefix + messages[1]
						+ confounder.length);
				debug.out(7, debugPrefix + messages[0]
						+ data.length);
				debug.out(7, debugPrefix + messages[4]
						+ toBeEncr.length);
			}
			byte[] encrCipher = aesCbcCipher(toBeEncr, iv, Ke, Cipher.ENCRYPT_MODE);
			if (Krb5Debug.on(7)) {
				Krb5Debug debug = new Krb5Debug(messages[7]
						+ Thread.currentThread().getName() + messages[2]);
				debug.out(7, debugPrefix + messages[3]
						+ encrCipher.length);
			}
			// The MAC is taken over the plaintext (confounder plus data) with Ki, the same input
			// decrypt recomputes it over after decrypting.
			byte[] mac = hmacSha1Truncated(toBeEncr, Ki);
			// Output layout is ciphertext followed by the 12 MAC bytes; 20 bytes of data make a
			// 36-byte plaintext, and its ciphertext plus 12 is the result length.
			byte[] rtn = new byte[encrCipher.length + mac.length];
			System.arraycopy(encrCipher, 0, rtn, 0, encrCipher.length);
			System.arraycopy(mac, 0, rtn, encrCipher.length, mac.length);
			if (Krb5Debug.on(7)) {
				Krb5Debug debug = new Krb5Debug(messages[7]
						+ Thread.currentThread().getName() + messages[2]);
				debug.out(7, debugPrefix + messages[6]);
				debug.out(7, rtn);
			}
			return rtn;
		} catch (KrbCryptoException ce) {
			throw ce;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		} finally {
			// Derived keys are zeroed on every exit path, including the normal return.
			if (Ke != null) {
				Arrays.fill(Ke, (byte) 0);
			}
			if (Ki != null) {
				Arrays.fill(Ki, (byte) 0);
			}
		}
	}

	/**
	 * Enforces the shared preconditions of encrypt and decrypt: data and key present, key exactly
	 * 32 bytes, and iv either null or exactly one 16-byte block. The usage value itself is not
	 * range-checked.
	 */
	private void validateArguments(byte[] data, byte[] key, byte[] iv,
			int usage) {
		if (data == null) {
			I18NException.throwIllegalArgumentException(messages[25]);
		}
		if (key == null) {
			I18NException.throwIllegalArgumentException(messages[20]);
		}
		if (key.length != keyLength) {
			I18NException.throwIllegalArgumentException(
					messages[17],
					new Integer[] { new Integer(keyLength),
							new Integer(key.length) });
		}
		if (iv != null && iv.length != blockLength) {
			//Null iv means run AES with an initial vector of zeros.
			I18NException.throwIllegalArgumentException(
					messages[26],
					new Integer[] { new Integer(blockLength),
							new Integer(iv.length) });
		}
	}

	/**
	 * Runs one cipher pass over input with the transformation named in messages[33], using zeroIv
	 * when ivec is null. deriveKey uses it for its chained block encryptions.
	 */
	public static final byte[] aesCipher(byte[] input, byte[] ivec, byte[] key,
			int mode) throws KrbCryptoException {
		try {
			Cipher aesCipher = Cipher.getInstance(messages[33]);
			SecretKeySpec keySpec = new SecretKeySpec(key, messages[33]);
			if (ivec == null) {
				/*
				 * Use default (zero) iv.
				 */
				ivec = zeroIv;
			}
			aesCipher.init(mode, keySpec, new IvParameterSpec(ivec),
					new SecureRandom());
			byte[] rtn = aesCipher.doFinal(input);
			if (Krb5Debug.on(7)) {
				Krb5Debug debug = new Krb5Debug(messages[7]
						+ Thread.currentThread().getName() + messages[2]);
				debug.out(7, debugPrefix + messages[32]);
			}
			return rtn;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	/**
	 * Differs from aesCipher only in using the transformation named in messages[31] and in dumping
	 * its output when debugging; encrypt and decrypt use it for the payload.
	 */
	public static final byte[] aesCbcCipher(byte[] input, byte[] ivec,
			byte[] key, int mode) throws KrbCryptoException {
		try {
			Cipher aesCipher = Cipher.getInstance(messages[31]);
			SecretKeySpec keySpec = new SecretKeySpec(key, messages[33]);
			if (ivec == null) {
				/*
				 * Use default (zero) iv.
				 */
				ivec = zeroIv;
			}
			aesCipher.init(mode, keySpec, new IvParameterSpec(ivec),
					new SecureRandom());
			byte[] rtn = aesCipher.doFinal(input);
			if (Krb5Debug.on(7)) {
				Krb5Debug debug = new Krb5Debug(messages[7]
						+ Thread.currentThread().getName() + messages[2]);
				debug.out(7, debugPrefix + messages[32]);
				debug.out(7, rtn);
			}
			return rtn;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	/**
	 * Computes the full HMAC of data under dk, keeps its first macLength (12) bytes and zeroes the
	 * full-length result before returning the short copy.
	 */
	static final byte[] hmacSha1Truncated(byte[] data, byte[] dk)
			throws KrbCryptoException {
		byte[] rtn = null;
		try {
			Mac hmac = Mac.getInstance(messages[23]);
			hmac.init(new SecretKeySpec(dk, messages[22]));
			hmac.update(data);
			rtn = hmac.doFinal();
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
		byte[] buf = rtn;
		rtn = new byte[macLength];
		System.arraycopy(buf, 0, rtn, 0, macLength);
		Arrays.fill(buf, (byte) 0);
		if (rtn.length != macLength) {
			throw new KrbCryptoException(messages[24],
					new Integer[] { new Integer(rtn.length),
							new Integer(macLength) });
		}
		return rtn;
	}

	/**
	 * Writes i into buf[0..3], high byte first, and leaves buf[4] for the caller; usage 258
	 * becomes 00 00 01 02.
	 */
	static final void putIntBigEndian(int i, byte buf[]) {
		buf[0] = (byte) (i >>> 24);
		buf[1] = (byte) (i >>> 16);
		buf[2] = (byte) (i >>> 8);
		buf[3] = (byte) i;
	}

	/**
	 * Same big-endian layout as putIntBigEndian, but into a new 4-byte array with no key-kind
	 * byte.
	 */
	private static final byte[] intToBytes(int i) {
		byte[] rtn = new byte[4];
		rtn[0] = (byte) (i >>> 24);
		rtn[1] = (byte) (i >>> 16);
		rtn[2] = (byte) (i >>> 8);
		rtn[3] = (byte) i;
		return rtn;
	}

	/**
	 * Turns a password and optional salt into a 32-byte base key. It runs PBKDF2 with the HMAC
	 * named in messages[23], then passes the result through deriveKey with kerberosConstant.
	 */
	public static final byte[] stringToKey(String password, String salt,
			int iterationCount) throws KrbCryptoException {
		if (password == null) {
			I18NException.throwIllegalArgumentException(messages[29]);
		}
		// Requested counts of maxIterations or more fall back to 4096; for example 2000000 becomes
		// 4096, while 10000 is used as given.
		int iterations = iterationCount < maxIterations ? iterationCount
				: defaultIterations;
		Mac mac = null;
		try {
			mac = Mac.getInstance(messages[23]);
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
		// A local charset, which no other thread sets.
		Charset charset;
		// Password and salt bytes use the charset chosen by EncodingSettings, so both sides of an
		// exchange must agree on that setting to get the same key.
		if (EncodingSettings.useAlternateEncoding()) {
			charset = Charset.forName(messages[28]);
		}
		else {
			charset = Charset.forName(messages[27]);
		}
		CharsetEncoder encoder = charset.newEncoder();
		CodingErrorAction replace = CodingErrorAction.REPLACE;
		encoder.onMalformedInput(replace);
		encoder.onUnmappableCharacter(replace);
		byte[] passBytes = password.getBytes(charset);
		byte[] saltBytes = null;
		if (salt != null) {
			saltBytes = salt.getBytes(charset);
		}
		// keyLength * 8 passes 256 bits; pbkdf2 divides by 8 again and returns 32 bytes, exactly
		// the key length deriveKey requires.
		byte[] keyBytes = pbkdf2(mac, passBytes, saltBytes, iterations, keyLength * 8);
		return deriveKey(keyBytes, kerberosConstant);
	}

	public static final byte[] stringToKeyDefault(String password)
			throws KrbCryptoException {
		return stringToKey(password, null, defaultIterations);
	}

	public static final byte[] stringToKeyWithSalt(String password, String salt)
			throws KrbCryptoException {
		return stringToKey(password, salt, defaultIterations);
	}

	/**
	 * Converts the label to bytes in the configured charset and uses them as the derivation
	 * constant. If the named charset fails, the platform default encoding is used instead.
	 */
	public static final byte[] deriveKeyFromString(byte[] key, String label)
			throws KrbCryptoException {
		if (label == null)
			I18NException.throwIllegalArgumentException(messages[16]);
		byte[] bytes = null;
		try {
			if (EncodingSettings.useAlternateEncoding()) {
				bytes = label.getBytes(messages[28]);
			}
			else {
				bytes = label.getBytes(messages[30]);
			}
		} catch (Exception e) {
			bytes = label.getBytes();
		}
		return deriveKey(key, bytes);
	}

	/**
	 * Uses only the four big-endian usage bytes as the constant, unlike encrypt and decrypt, which
	 * add a fifth key-kind byte.
	 */
	public static final byte[] deriveKeyFromUsage(byte[] key, int usage)
			throws KrbCryptoException {
		return deriveKey(key, intToBytes(usage));
	}

	/*
	 * DK(Key, Constant) = random-to-key(DR(Key, Constant))
	 * DR(Key, Constant) = k-truncate(E(Key, Constant, initial-cipher-state))
	 */
	public static final byte[] deriveKey(byte[] key, byte[] constant)
			throws KrbCryptoException {
		if (key == null)
			I18NException.throwIllegalArgumentException(messages[20]);
		if (constant == null)
			I18NException.throwIllegalArgumentException(messages[16]);
		if (key.length != keyLength)
			I18NException.throwIllegalArgumentException(
					messages[17],
					new Integer[] { new Integer(keyLength),
							new Integer(key.length) });
		if (Krb5Debug.on(7)) {
			Krb5Debug debug = new Krb5Debug(messages[7]
					+ Thread.currentThread().getName() + messages[2]);
			debug.out(7, debugPrefix + messages[15]);
			debug.out(7, debugPrefix + messages[19]);
			debug.out(7, constant);
		}
		byte[] rtn = null;
		byte[] buf = null;
		// The constant is brought to exactly one block: 16-byte constants are copied, and any
		// other length, such as the 5-byte usage constants, goes through KeyFolder.fold.
		byte[] folded = new byte[blockLength];
		if (constant.length == blockLength) {
			/*
			 * Simple copy because sizes match
			 */
			System.arraycopy(constant, 0, folded, 0, blockLength);
		}
		else {
			folded = (new KeyFolder(constant)).fold(blockLength);
		}
		rtn = new byte[keyLength];
		int drOff;
		// Each pass encrypts the previous block and appends it to rtn. With keyLength 32 and
		// blockLength 16, the first pass fills bytes 0 to 15 and feeds its output back, and the
		// second fills bytes 16 to 31 and breaks. That is two encryptions in all.
		for (drOff = 0; drOff < keyLength; drOff += blockLength) {
			buf = aesCipher(folded, null, key, Cipher.ENCRYPT_MODE);
			if (keyLength - drOff <= blockLength) {
				System.arraycopy(buf, 0, rtn, drOff, keyLength - drOff);
				break;
			}
			System.arraycopy(buf, 0, rtn, drOff, blockLength);
			System.arraycopy(buf, 0, folded, 0, blockLength);
		}
		// Intermediate blocks are key material, so they are zeroed before returning.
		Arrays.fill(folded, (byte) 0);
		Arrays.fill(buf, (byte) 0);
		if (Krb5Debug.on(7)) {
			Krb5Debug debug = new Krb5Debug(messages[7]
					+ Thread.currentThread().getName() + messages[2]);
			debug.out(7, debugPrefix + messages[18]);
		}
		return rtn;
	}

	// dkLen is given in bits.
	private static byte[] pbkdf2(Mac prf, byte[] P, byte[] S, int c,
			int dkLen) {
		byte[] rtn = null;
		try {
			// Sizes the output: with a 20-byte MAC and 32 requested bytes, N = (32 + 19) / 20 = 2
			// blocks and dkBytesLeft = 32 - 20 = 12 bytes taken from the last block.
			int dkLenBytes = dkLen / 8;
			int hLen = prf.getMacLength();
			int N = (dkLenBytes + hLen - 1) / hLen;
			int dkBytesLeft = dkLenBytes - (N - 1) * hLen;
			rtn = new byte[dkLenBytes];
			int rindex = 0;
			byte[] ti = new byte[hLen];
			byte[] uj = new byte[hLen];
			// The password bytes are the MAC key for every round, so init happens once and each
			// doFinal resets the MAC for the next update.
			prf.init(new SecretKeySpec(P, prf.getAlgorithm()));
			int l, j, k;
			byte[] indexBytes = new byte[4];
			// Block l starts as U1 = PRF(S followed by l as four big-endian bytes); each later
			// round MACs the previous U and XORs it into ti.
			for (l = 1; l <= N; l++) {
				prf.update(S);
				indexBytes[3] = (byte) (l & 0xff);
				indexBytes[2] = (byte) ((l >> 8) & 0xff);
				indexBytes[1] = (byte) ((l >> 16) & 0xff);
				indexBytes[0] = (byte) ((l >> 24) & 0xff);
				prf.update(indexBytes);
				prf.doFinal(uj, 0);
				System.arraycopy(uj, 0, ti, 0, uj.length);
				// For c of 1 or less this loop does not run, and the block is just U1.
				for (j = 2; j <= c; j++) {
					prf.update(uj);
					prf.doFinal(uj, 0);
					for (k = 0; k < uj.length; k++) {
						ti[k] ^= uj[k];
					}
				}
				// Only the last block is cut short, to dkBytesLeft bytes; earlier blocks are
				// copied whole.
				if (l == N) {
					System.arraycopy(ti, 0, rtn, rindex, dkBytesLeft);
				}
				else {
					System.arraycopy(ti, 0, rtn, rindex, hLen);
				}
				rindex += hLen;
			}
		} catch (GeneralSecurityException gse) {
			throw new RuntimeException(messages[21]);
		}
		return rtn;
	}

	/**
	 * Returns arrays of two or more chars unchanged and XORs a single char with 0xd.
	 */
	private static char[] xorDecodeChars(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0xd;
		return chars;
	}

	/**
	 * XORs each char in place with a key chosen by its index modulo 5, so index 0, 5, 10 and so on
	 * get 109. It returns the interned String of the result.
	 */
	private static String toXorChars(char[] chars) {
		int index = 0;
		do {
			int key;
			switch (index % 5) {
				case 0:
					key = 109;
					break;
				case 1:
					key = 53;
					break;
				case 2:
					key = 2;
					break;
				case 3:
					key = 29;
					break;
				default:
					key = 13;
					break;
			}
			chars[index] ^= key;
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	public static final int keyUsage1 = 1;
	public static final int keyUsage2 = 2;
	public static final int keyUsage3 = 3;
	public static final int keyUsage4 = 4;
	public static final int keyUsage5 = 5;
	public static final int keyUsage6 = 6;
	public static final int keyUsage7 = 7;
	public static final int keyUsage8 = 8;
	public static final int keyUsage9 = 9;
	public static final int keyUsage10 = 10;
	public static final int keyUsage11 = 11;
	public static final int keyUsage12 = 12;
	public static final int keyUsage13 = 13;
	public static final int keyUsage14 = 14;
	public static final int keyUsage15 = 15;
	public static final int keyUsage16 = 16;
	public static final int keyUsage17 = 17;
	public static final int keyUsage18 = 18;
	public static final int keyUsage19 = 19;
	public static final int keyUsage20 = 20;
	public static final int keyUsage21 = 21;
	public static final int keyUsage22 = 22;
	public static final int keyUsage23 = 23;
	public static final int keyUsage24 = 24;
	public static final byte unusedUsageByte = (byte) 0x99;
	public static final byte integrityUsageByte = (byte) 0xAA;
	public static final byte checksumUsageByte = 0x55;
	/**
	 * One block is also the confounder and IV size, and macLength is how many HMAC bytes are kept
	 * and appended.
	 */
	public static final int blockLength = 16;
	public static final int macLength = 12;
	public static final int truncatedChecksumLength = 12;
	/**
	 * 4096, the count stringToKeyDefault and stringToKeyWithSalt pass in.
	 */
	public static final int defaultIterations = 0x1000;
	public static final int maxIterations = 1000000;
	/**
	 * Both base keys and derived keys are 32 bytes; validateArguments and deriveKey reject any
	 * other key length.
	 */
	public static final int keyLength = 32;
	public static final int derivedKeyLength = 32;
	// The key constant of the last derivation in stringToKey, "kerberos"
	// (RFC 3962).
	private static final byte[] kerberosConstant = { 0x6b, 0x65, 0x72, 0x62,
			0x65, 0x72, 0x6f, 0x73 };
	/**
	 * Used as the IV whenever a caller passes null.
	 */
	private static final byte[] zeroIv = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0 };
	private static Charset charset;
	private static String debugPrefix;
	/**
	 * Set only by a successful decrypt and read by decryptedData.
	 */
	private byte[] decryptedPayload = null;

	/**
	 * Holds algorithm names, charset names, exception text and debug text by fixed index, all
	 * filled once when the class is initialized.
	 */
	private static final String[] messages;

	static {
		messages = new String[] { toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")),
				toXorChars(xorDecodeChars("")) };
		// Sets the static charset from messages[27], the name stringToKey also uses when alternate
		// encoding is off.
		charset = Charset.forName(messages[27]);
		// Text prepended to each debug line this class writes.
		debugPrefix = toXorChars(xorDecodeChars(""));
	}
}
