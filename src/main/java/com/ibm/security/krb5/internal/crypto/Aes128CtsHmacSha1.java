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
 * Encryption type 17: encrypts and decrypts with a key usage number, derives
 * keys from a base key and a key constant, and turns passwords into keys.
 * 
 * Only the variants of encrypt and decrypt that take a key usage number are
 * supported.
 */
public final class Aes128CtsHmacSha1 extends EncryptionBase
{
  public static final int code1 = 1;
  public static final int code2 = 2;
  public static final int code3 = 3;
  public static final int code4 = 4;
  public static final int code5 = 5;
  public static final int code6 = 6;
  public static final int code7 = 7;
  public static final int code8 = 8;
  public static final int code9 = 9;
  public static final int code10 = 10;
  public static final int code11 = 11;
  public static final int code12 = 12;
  public static final int code13 = 13;
  public static final int code14 = 14;
  public static final int code15 = 15;
  public static final int code16 = 16;
  public static final int code17 = 17;
  public static final int code18 = 18;
  public static final int code19 = 19;
  public static final int code20 = 20;
  public static final int code21 = 21;
  public static final int code22 = 22;
  public static final int code23 = 23;
  public static final int code24 = 24;

  public static final byte unusedByteA = (byte) 0x99;

  /** Key constant selector byte for the key used by the cipher. */
  public static final byte integrityUsageByte = (byte) 0xAA;
  /** Key constant selector byte for the key used by the MAC. */
  public static final byte checksumUsageByte = (byte) 0x55;
  public static final int confounderLength = 16;
  public static final int macLength = 12;
  public static final int truncatedChecksumLength = 12;
  public static final int defaultIterations = 4096;
  public static final int maxIterations = 1000000;

  public static final int keyLength = 16;

  public static final int blockLength = 16;

  // The key constant of the last derivation in stringToKey, "kerberos"
  // (RFC 3962).
  private static final byte[] kerberosConstant = new byte[]
  { 0x6b, 0x65, 0x72, 0x62, 0x65, 0x72, 0x6f, 0x73 };

  private static final byte[] zeroIv = new byte[]
  { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  private static Charset charset = null;

  private static String debugPrefix = null;

  private byte[] decryptedPayload = null;

  private static final String[] messages =
  {
      null, // 0
      null, // 1
      null, // 2
      null, // 3
      null, // 4
      null, // 5
      null, // 6
      null, // 7
      null, // 8
      null, // 9
      null, // 10
      null, // 11
      null, // 12
      null, // 13
      null, // 14
      null, // 15
      null, // 16
      null, // 17
      null, // 18
      null, // 19
      null, // 20
      null, // 21
      null, // 22
      null, // 23
      null, // 24
      null, // 25
      null, // 26
      null, // 27
      null, // 28
      null // 29
  };

  static
  {
    int idx = 0;

    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));
    messages[idx++] = xorDecodeChars(toXorChars(""));

    // Initialize the charset here, now that the messages are filled.
    charset = Charset.forName(messages[15]);

    // Prefix for all debug output being generated by this class.
    debugPrefix = xorDecodeChars(toXorChars(""));
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.security.krb5.internal.crypto.EncryptionBase#eType()
   */
  public int eType()
  {
    return 17;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.ibm.security.krb5.internal.crypto.EncryptionBase#decryptedData(byte[])
   */
  public final byte[] decryptedData(byte[] secret)
  {
    return decryptedPayload;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.security.krb5.internal.crypto.EncryptionBase#confounderSize()
   */
  public int confounderSize()
  {
    return confounderLength;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.security.krb5.internal.crypto.EncryptionBase#minimumPadSize()
   */
  public int minimumPadSize()
  {
    return 0;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.security.krb5.internal.crypto.EncryptionBase#blockSize()
   */
  public int blockSize()
  {
    return blockLength;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.ibm.security.krb5.internal.crypto.EncryptionBase#calculateChecksum(byte
   * [], int)
   */
  public byte[] calculateChecksum(byte secret[], int usage)
      throws KrbCryptoException
  {
    // The checksum is built into the encrypt and decrypt operations, so
    // no separate checksum is computed here.
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.security.krb5.internal.crypto.EncryptionBase#checksumSize()
   */
  public int checksumSize()
  {
    // -1 signals that there is no separate checksum; the
    // calculateChecksum(byte [], int) method returns null.
    return -1;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.security.krb5.internal.crypto.EncryptionBase#checksumType()
   */
  public int checksumType()
  {
    return -1;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.security.krb5.internal.crypto.EncryptionBase#keyType()
   */
  public int keyType()
  {
    return 17;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.security.krb5.internal.crypto.EncryptionBase#keySize()
   */
  public int keySize()
  {
    return keyLength;
  }

  /*
   * The encrypt and decrypt variants without a key usage number are not
   * supported.
   */

  /**
   * Not supported; always throws.
   */
  public final byte[] encrypt(byte plainText[], byte secret[], byte[] confounder)
      throws KrbCryptoException
  {
    I18NException.throwUnsupportedOperationException(messages[0]);
    // Never get here.
    return null;
  }

  /**
   * Not supported; always throws.
   */
  public final void decrypt(byte cipherText[], byte secret[], byte[] confounder)
      throws KrbApErrException, KrbCryptoException
  {
    I18NException.throwUnsupportedOperationException(messages[0]);
  }

  /**
   * Not supported; always throws.
   */
  public final byte[] encrypt(byte plainText[], byte secret[])
      throws KrbCryptoException
  {
    I18NException.throwUnsupportedOperationException(messages[0]);
    // Never get here.
    return null;
  }

  /**
   * Not supported; always throws.
   */
  public final void decrypt(byte cipherText[], byte secret[])
      throws KrbApErrException, KrbCryptoException
  {
    I18NException.throwUnsupportedOperationException(messages[0]);
  }

  /*
   * ====================================================================
   * 
   * Variants that take a key usage number, from which the cipher and MAC
   * keys are derived.
   */

  /**
   * Decrypts with a zero initialization vector. The result is available
   * through decryptedData(byte[]).
   * 
   * @param cipherText
   *          The encrypted data to be decrypted.
   * @param K
   *          The base key used to do the decryption.
   * @param usage
   *          The key usage number.
   * @throws KrbCryptoException
   *           When there is a security or cryptography-related issue.
   * @exception KrbApErrException
   *              When the checksum does not match or the data is too short.
   */
  public final void decrypt(final byte[] cipherText, final byte K[], int usage)
      throws KrbApErrException, KrbCryptoException
  {
    decrypt(cipherText, K, null, usage);
  }

  /**
   * Decrypts the data and verifies the checksum appended to it, then drops
   * the confounder. The result is available through decryptedData(byte[]).
   * 
   * @param cipherText
   *          The encrypted data to be decrypted.
   * @param K
   *          The base key used to do the decryption.
   * @param ivec
   *          The initialization vector, or null for zeros.
   * @param usage
   *          The key usage number.
   * @throws KrbCryptoException
   *           When there is a security or cryptography-related issue.
   * @exception KrbApErrException
   *              When the checksum does not match or the data is too short.
   */
  public final void decrypt(final byte[] cipherText, final byte K[], final byte[] ivec, int usage)
      throws KrbApErrException, KrbCryptoException
  {
    if ( Krb5Debug.on(7) )
    {
      Krb5Debug krbDebug = new Krb5Debug(
          messages[12] + Thread.currentThread().getName() + messages[10]);
      krbDebug.out(7, debugPrefix + messages[27] + usage);
    }

    // Variable initialization
    byte[] cipherKey = null;
    byte[] macKey = null;

    validateArguments(cipherText, K, ivec, usage);

    // The data must at least hold the truncated checksum.
    if (cipherText.length < macLength)
    {
      I18NException.throwIllegalArgumentException(messages[29]);
    }

    // If the passed-in IV is null, initialize it to zero.
    byte[] tempIv = ivec;
    if (tempIv == null)
    {
      tempIv = zeroIv;
    }

    try
    {
      // The key constant is the usage number as 4 big-endian bytes,
      // followed by a selector byte.
      byte[] cipherKeyConstant = new byte[5];   
      
      // Convert the usage integer into a 4-byte array.
      putIntBigEndian(usage, cipherKeyConstant);

      // Remove the truncated checksum from the cipher text
      int length = cipherText.length - macLength;
      byte[] encryptedBytes = new byte[length];
      
      // Grab the encrypted portion of the input
      System.arraycopy(cipherText, 0, encryptedBytes, 0, length);
      
      // Selector byte for the key used by the cipher
      cipherKeyConstant[4] = integrityUsageByte;
      
      // Derive the cipher key
      cipherKey = deriveKey(K, cipherKeyConstant);

      byte[] decryptedBytes = aesDataCipher(encryptedBytes,
          tempIv, cipherKey, Cipher.DECRYPT_MODE);

      // Grab the received checksum
      byte[] hashBytes = Arrays.copyOfRange(cipherText, encryptedBytes.length, cipherText.length);

      // Same key constant, with the selector byte for the MAC key.
      byte[] macKeyConstant  = new byte[5];

      // Convert the usage integer into a 4-byte array.
      putIntBigEndian(usage, macKeyConstant);
     
      // Selector byte for the key used by the MAC
      macKeyConstant[4] = checksumUsageByte;
      
      macKey = deriveKey(K, macKeyConstant);
      
      // Verify the checksum over the decrypted data
      byte[] checksumValue = hmacSha1Truncated(decryptedBytes , macKey);
      
      if ( !MessageDigest.isEqual(checksumValue, hashBytes) )
      {
        if ( Krb5Debug.on(7) )
        {
          Krb5Debug krbDebug = new Krb5Debug(
              messages[12] + Thread.currentThread().getName() + messages[10]);

          krbDebug.out(7,
              debugPrefix + messages[25]);

          String resultString = new HexDumpEncoder()
              .encodeBuffer(hashBytes);

          krbDebug.out
            (7,
              debugPrefix +
              messages[24] + resultString);
        }

        throw new KrbApErrException(31);
      }
      
      // Create the return value, and eliminate the confounder, which
      // takes the first 16 bytes of the decrypted data.
      if (decryptedBytes.length < confounderLength)
      {
        throw new KrbApErrException(31, messages[26], null);
      }
      byte[] plainText = new byte[decryptedBytes.length - confounderLength];
      System.arraycopy(decryptedBytes, confounderLength, plainText, 0, plainText.length);

      // Set the return value of the method.
      decryptedPayload = plainText;

      if ( Krb5Debug.on(7) )
      {
        Krb5Debug krbDebug = new Krb5Debug(
            messages[12] + Thread.currentThread().getName() + messages[10]);

        String resultString = new HexDumpEncoder()
            .encodeBuffer(decryptedPayload);

        krbDebug.out(7,
            debugPrefix +
            messages[28] + resultString);
      }
    }
    catch (KrbCryptoException ex)
    {
      // Already processed, so just rethrow.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new KrbCryptoException(ex.toString(), true);
    }
    finally
    {
      // Clear the derived key material.
      if (cipherKey != null)
      {
        Arrays.fill(cipherKey, (byte) 0);
      }
      if (macKey != null)
      {
        Arrays.fill(macKey, (byte) 0);
      }
    }
  }

  /**
   * Encrypts with a zero initialization vector.
   * 
   * @param plainText
   *          The plain text data to be encrypted.
   * @param K
   *          The base key used to do the encryption.
   * @param usage
   *          The key usage number.
   * @throws KrbCryptoException
   *           When there is a security or cryptography-related issue.
   * @return The ciphertext (i.e. encrypted data).
   */
  public final byte[] encrypt(final byte[] plainText, final byte K[], int usage)
      throws KrbCryptoException
  {
    return encrypt(plainText, K, null, usage);
  }

  /**
   * Prepends a random confounder, encrypts the result and appends a
   * truncated checksum over the confounder and plain text.
   * 
   * @param plainText
   *          The plain text data to be encrypted.
   * @param K
   *          The base key used to do the encryption.
   * @param ivec
   *          The initialization vector, or null for zeros.
   * @param usage
   *          The key usage number.
   * @throws KrbCryptoException
   *           When there is a security or cryptography-related issue.
   * @return The ciphertext (i.e. encrypted data).
   */
  public final byte[] encrypt(final byte[] plainText, final byte K[], final byte[] ivec, int usage)
      throws KrbCryptoException
  {
    if ( Krb5Debug.on(7) )
    {
      Krb5Debug krbDebug = new Krb5Debug(
          messages[12] + Thread.currentThread().getName() + messages[10]);

      krbDebug.out(7,
          debugPrefix +
          messages[19] + usage);
    }

    // Variable initialization
    byte[] cipherKey = null;
    byte[] macKey = null;
    
    // Read in and verify the arguments
    validateArguments(plainText, K, ivec, usage);

    // If the passed-in IV is null, initialize it to zero.
    byte[] tempIv = ivec;
    if (tempIv == null)
    {
      tempIv = zeroIv;
    }

    try
    {
      // The key constant is the usage number as 4 big-endian bytes,
      // followed by a selector byte.
      byte[] cipherKeyConstant = new byte[5];    
      
      // Convert the integer into a 4-byte array.
      putIntBigEndian(usage, cipherKeyConstant);

      // Selector byte for the key used by the cipher
      cipherKeyConstant[4]  = integrityUsageByte;
      
      // Derive the cipher key
      cipherKey = deriveKey(K, cipherKeyConstant);

      // Same key constant, with the selector byte for the MAC key.
      byte[] macKeyConstant  = new byte[5];
      
      // Convert the integer into a 4-byte array.
      putIntBigEndian(usage, macKeyConstant);
      
      // Selector byte for the key used by the MAC
      macKeyConstant[4] = checksumUsageByte;
      
      // Derive the MAC key
      macKey = deriveKey(K, macKeyConstant);
      
      // 1) Generate a random confounder
      byte[] confounder = ConfounderGenerator.generate(confounderLength);

      // Prepend the confounder to the message bytes
      byte[] toBeEncrypted = new byte[confounder.length + plainText.length];

      System.arraycopy(confounder, 0, toBeEncrypted, 0, confounder.length);
      System.arraycopy(plainText, 0, toBeEncrypted, confounder.length, plainText.length);
      
      // 2) Encrypt confounder and message
      byte[] cipherText = aesDataCipher(toBeEncrypted,
          tempIv, 
          cipherKey, 
          Cipher.ENCRYPT_MODE);

      // 3) Compute the truncated checksum over confounder and message
      byte[] hash = hmacSha1Truncated(toBeEncrypted , macKey);

      // 4) Append the checksum to the cipher text
      byte[] encryptedByteString = new byte[cipherText.length + hash.length];
      System.arraycopy(cipherText, 0, encryptedByteString, 0, cipherText.length);
      System.arraycopy(hash, 0, encryptedByteString, cipherText.length, hash.length);

      if ( Krb5Debug.on(7) )
      {
        Krb5Debug krbDebug = new Krb5Debug(
            messages[12] + Thread.currentThread().getName() + messages[10]);

        String resultString = new HexDumpEncoder().encodeBuffer(encryptedByteString);

        krbDebug.out
          (7,
            debugPrefix +
            messages[20] + resultString);
      }

      // Return the encrypted value.
      return encryptedByteString;
    }
    catch (KrbCryptoException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new KrbCryptoException(ex.toString(), true);
    }
    finally
    {
      // Clear the derived key material.
      if (cipherKey != null)
      {
        Arrays.fill(cipherKey, (byte) 0);
      }
      if (macKey != null)
      {
        Arrays.fill(macKey, (byte) 0);
      }
    }

  }

  /**
   * Common argument validation.
   * 
   * @param secret
   *          The data to be encrypted/decrypted, based on which method
   *          is using this method.
   * @param K
   *          The base key to use.
   * @param ivec
   *          The initialization vector, may be null.
   * @param usage
   *          The key usage number.
   */
  private void validateArguments(
      final byte secret[],
      final byte K[],
      final byte ivec[],
      int usage)
  {
    if (secret == null)
    {
      I18NException.throwIllegalArgumentException(messages[17]);
    }
    
    // The key is simply not nullable; it's a key.
    if (K == null)
    {
      I18NException.throwIllegalArgumentException(messages[11]);
    }

    // The key must be 16 bytes long.
    if (K.length != keyLength)
    {
      I18NException.throwIllegalArgumentException(messages[9],
          new Integer[]
      { new Integer(keyLength), new Integer(K.length) });
    }

    // IV if not null must be 16 bytes long.
    if (ivec != null)
    {
      if (ivec.length != blockLength)
      {
        I18NException.throwIllegalArgumentException(messages[16],
            new Integer[]
            { new Integer(blockLength), new Integer(ivec.length) });
      }
    }
  }

  /**
   * Block cipher operation used for key derivation.
   * 
   * @param c
   *          The data to be encrypted/decrypted.
   * @param iv
   *          The initialization vector, or null for zeros.
   * @param key
   *          The key to use.
   * @param operationMode
   *          The cipher mode (Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE).
   * @throws KrbCryptoException
   *           When the cipher operation fails.
   */
  public final static byte[] aesCipher(final byte[] c, final byte[] iv, final byte key[], final int operationMode)
      throws KrbCryptoException
  {
    // Default return value to null
    byte[] retValue = null;

    try          
    {
      String cipherAlgorithm = messages[21];
      String cipherType = messages[21];
      SecretKeySpec secretKeySpec = null;
      
      Cipher cipher = Cipher.getInstance(cipherType);
      secretKeySpec = new SecretKeySpec(key, cipherAlgorithm);
      
      // Assign a zero  if there is no iv value.
      byte[] notNullInitVector = null;
      if (iv == null)
      {
        notNullInitVector = zeroIv;
      }
      else
      {
        notNullInitVector = iv;
      }

      cipher.init(operationMode, secretKeySpec, new IvParameterSpec(notNullInitVector), new SecureRandom());
      retValue = cipher.doFinal(c);
      

      // The output is key material; only its length is traced.
      if ( Krb5Debug.on(7) )
      {
        Krb5Debug krbDebug = new Krb5Debug(
            messages[12] + Thread.currentThread().getName() + messages[10]);

        krbDebug.out
          (7,
            debugPrefix +
            messages[22] + retValue.length);
      }
    }
    catch (Exception ex)
    {
      throw new KrbCryptoException(ex.toString(), true);
    }

    return retValue;
  }


  /**
   * Cipher operation used to encrypt and decrypt the data.
   * 
   * @param c
   *          The data to be encrypted/decrypted.
   * @param iv
   *          The initialization vector, or null for zeros.
   * @param key
   *          The key to use.
   * @param operationMode
   *          The cipher mode (Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE).
   * @throws KrbCryptoException
   *           When the cipher operation fails.
   */
  public final static byte[] aesDataCipher(final byte[] c, final byte[] iv,final byte key[], final int operationMode)
      throws KrbCryptoException
  {
    // Default return value to null
    byte[] retValue = null;
    
    try          
    {
      String cipherAlgorithm = messages[21];
      String cipherType = messages[23];
      SecretKeySpec secretKeySpec = null;

      Cipher cipher = Cipher.getInstance(cipherType);
      secretKeySpec = new SecretKeySpec(key, cipherAlgorithm);
      
      // Assign a zero  if there is no iv value.
      byte[] notNullInitVector = null;
      if (iv == null)
      {
        notNullInitVector = zeroIv;
      }
      else
      {
        notNullInitVector = iv;
      }

      cipher.init(operationMode, secretKeySpec, new IvParameterSpec(notNullInitVector), new SecureRandom());
      retValue = cipher.doFinal(c);

      if ( Krb5Debug.on(7) )
      {
        Krb5Debug krbDebug = new Krb5Debug(
            messages[12] + Thread.currentThread().getName() + messages[10]);

        String resultString =
          new HexDumpEncoder().encodeBuffer
            (retValue);

        krbDebug.out
          (7,
            debugPrefix +
            messages[22] + resultString);
      }
    }
    catch (Exception ex)
    {
      throw new KrbCryptoException(ex.toString(), true);
    }

    return retValue;
  }



  /**
   * Produces the first 12 bytes of the MAC of data under the key K.
   * 
   * @param data
   *          The data to authenticate.
   * @param K
   *          The MAC key.
   * @throws KrbCryptoException
   *           When the MAC cannot be computed.
   * @return The truncated MAC.
   */
  static final byte[] hmacSha1Truncated(final byte[] data, final byte[] K)
      throws KrbCryptoException
  {
    // Default return value.
    byte[] returnArgument = null;
    Mac hmacSha1 = null;
    byte[] result = null;

    try
    {
      hmacSha1 = Mac.getInstance(messages[5]);
      hmacSha1.init(new SecretKeySpec(K, messages[6]));
      hmacSha1.update(data);
      result = hmacSha1.doFinal();
    }
    catch (Exception ex)
    {
      throw new KrbCryptoException(ex.toString(), true);
    }
    
    // Trim the result to 12 bytes.
    returnArgument = new byte[truncatedChecksumLength];
    
    System.arraycopy(result, 0, returnArgument, 0, truncatedChecksumLength);

    // Destroy the full MAC.
    Arrays.fill(result, (byte) 0);

    // This should not be the case; throw an exception.
    if (returnArgument.length != truncatedChecksumLength)
    {
      throw new KrbCryptoException(
          messages[4],
              new Integer[]
          {
            new Integer(returnArgument.length),
            new Integer(truncatedChecksumLength) });
    }

    return returnArgument;
  }

  /**
   * Writes an integer big-endian into the first 4 elements of an array.
   * 
   * @param value
   *          Value to convert
   * @param to
   *          Output parameter, results are placed here.
   */
  static final void putIntBigEndian(int value, byte [] to) 
  {
     to[0] = (byte)(value >>> 24);
     to[1] = (byte)(value >>> 16);
     to[2] = (byte)(value >>> 8);
     to[3] = (byte)value;
 } 
 

  /**
   * Converts an integer into a big-endian array of 4 byte elements.
   * 
   * @param value
   *          Value to convert to byte array of length 4
   */
  private static final byte[] intToBytes(int value)
  {
    byte[] retValue = new byte[4];

    retValue[0] = (byte) (value >>> 24);
    retValue[1] = (byte) (value >>> 16);
    retValue[2] = (byte) (value >>> 8);
    retValue[3] = (byte) value;

    return retValue;
  }

  
  /**
   * Produces a key from a password and salt with the default number of
   * iterations.
   * 
   * @param password
   *          Plain-text String representation of the user's password.
   * @param salt
   *          The salt, may be null.
   * @return Array of type byte[].
   * @exception KrbCryptoException
   *              When there is a security or cryptography-related issue.
   */
  public final static byte[] stringToKey(String password, String salt) throws KrbCryptoException
  {
    return stringToKey(password, salt, defaultIterations);
  }

  /**
   * Produces a key from a password without salt with the default number of
   * iterations.
   * 
   * @param password
   *          Plain-text String representation of the user's password.
   * @return Array of type byte[].
   * @exception KrbCryptoException
   *              When there is a security or cryptography-related issue.
   */
  public final static byte[] stringToKeyDefault(String password) throws KrbCryptoException
  {
    return stringToKey(password, null, defaultIterations);
  }

  /**
   * Produces a key from a password and salt with PBKDF2 and then derives the
   * final key from it.
   * 
   * @param password
   *          Plain-text String representation of the user's password.
   * @param salt
   *          The salt, may be null.
   * @param iterations
   *          Number of iterations; values from maxIterations upward fall
   *          back to defaultIterations.
   * @throws KrbCryptoException
   *           When there is a security or cryptography-related issue.
   * @return Array of type byte[]
   */
  public final static byte[] stringToKey(String password, String salt, int iterations)
      throws KrbCryptoException
  {
    // First validate input params
    if (password == null)
    {
      I18NException.throwIllegalArgumentException(messages[14]);
    }

    int iter = defaultIterations;

    // Counts below the upper bound are used as given.
    if (iterations < maxIterations)
    {
      iter = iterations;
    }

    // Determine the encoding to use, in a local that no other thread sets.
    Charset charset;
    if (EncodingSettings.useAlternateEncoding())
    {
      charset = Charset.forName(messages[3]);
    }
    else
    {
      charset = Charset.forName(messages[15]);
    }

    // The configured encoder is not used further; getBytes(Charset) below
    // replaces malformed and unmappable input on its own.
    CharsetEncoder encoder = charset.newEncoder();
    CodingErrorAction replace = CodingErrorAction.REPLACE;
    encoder.onMalformedInput(replace).onUnmappableCharacter(replace);

    // A null salt adds nothing to the MAC input.
    byte saltBytes[] = null;

    if (salt != null)
    {
      saltBytes = salt.getBytes(charset);
    }

    byte[] passwordBytes = password.getBytes(charset);

    Mac mac = null;

    try
    {
      mac = Mac.getInstance(messages[5]);
    }
    catch (Exception ex)
    {
      throw new KrbCryptoException(ex.toString(), true);
    }
    

    byte keyBytes[] = pbkdf2(mac, passwordBytes, saltBytes, iter, keyLength * 8);

    return deriveKey(keyBytes, kerberosConstant);
  }

  /**
   * Derives a key from a base key, using the encoded bytes of a string as the
   * key constant.
   * 
   * @param key
   *          The base key.
   * @param stringToUse
   *          The string whose bytes form the key constant; must not be null.
   * @throws KrbCryptoException
   *           if any null/zero bytes, length key data, etc. error is caused.
   * @return The byte array of key data to use.
   */
  public final static byte[] deriveKeyFromString(byte[] key, String stringToUse)
      throws KrbCryptoException
  {
    if (stringToUse == null)
    {
      I18NException.throwIllegalArgumentException(messages[2]);
    }

    // This will contain the bytes to put out.
    byte[] bytesToUse = null;

    try
    {
      // Select the encoding to use.
      if (EncodingSettings.useAlternateEncoding())
      {
        bytesToUse = stringToUse.getBytes(messages[3]);
      }
      else
      {
        bytesToUse = stringToUse.getBytes(messages[1]);
      }
    }
    catch (Exception ex)
    {
      // Fall back to the default encoding.
      bytesToUse = stringToUse.getBytes();
    }

    return deriveKey(key, bytesToUse);
  }

  /**
   * Derives a key from a base key, using a usage number as the key constant.
   * 
   * @param key
   *          The base key.
   * @param usage
   *          The usage number, written as 4 big-endian bytes.
   * @throws KrbCryptoException
   *           if any null/zero bytes, length key data, etc. error is caused.
   * @return The byte array of key data to use.
   */
  public final static byte[] deriveKeyFromUsage(byte[] key, int usage)
      throws KrbCryptoException
  {
    //Make key bytes from usage
    return deriveKey(key, intToBytes(usage));
  }

  /**
   * Derives a key by encrypting the key constant under the base key. A key
   * constant that is not 16 bytes long is folded to 16 bytes first.
   * 
   * @param key
   *          The 16-byte base key.
   * @param keyConstant
   *          The key constant; must not be null.
   * @throws KrbCryptoException
   *           if any null/zero bytes, length key data, etc. error is caused.
   * @return The byte array of key data to use.
   */
  public final static byte[] deriveKey(byte[] key, byte[] keyConstant)
    throws KrbCryptoException
  {
    // Input validation; a consumer should be providing this
    // otherwise we fail.
    if (key == null)
    {
      I18NException.throwIllegalArgumentException(messages[11]);
    }

    if (keyConstant == null)
    {
      I18NException.throwIllegalArgumentException(messages[2]);
    }

    // The key must be 16 bytes long.
    if (key.length != keyLength)
    {
      I18NException.throwIllegalArgumentException(messages[9],
          new Integer[]
      { new Integer(keyLength), new Integer(key.length) });
    }

    if ( Krb5Debug.on(7) )
    {
      Krb5Debug krbDebug = new Krb5Debug(
          messages[12] + Thread.currentThread().getName() + messages[10]);

      // Only the key length is traced, not the key itself.
      krbDebug.out(7,
          debugPrefix + messages[8] + key.length);

      String constantString = new HexDumpEncoder().encodeBuffer(keyConstant);

      krbDebug.out(7,
          debugPrefix + messages[7] + constantString);
    }

    byte[] inputToFeedToEncryption = null;

    // Collects the output blocks of the encryption.
    byte[] derivedKey = new byte[keyLength];

    // This contains the rotating data.
    byte[] cipherBlock = null;

    // The key constant is used as is if it is a block long, else folded.
    if (keyConstant.length == keyLength)
    {
      inputToFeedToEncryption = new byte[keyLength];
      System.arraycopy(keyConstant, 0, inputToFeedToEncryption, 0, keyLength);
    }
    else
    {
      // Fold the key constant to the block size
      inputToFeedToEncryption = new KeyFolder(keyConstant).fold(keyLength);
    }

    for (int runningLength = 0; runningLength < keyLength; runningLength = runningLength
        + keyLength)
    {
      cipherBlock = aesCipher(inputToFeedToEncryption, null, key,
          Cipher.ENCRYPT_MODE);

      // On the last block take only the bytes still needed.
      if ((keyLength - runningLength) <= keyLength)
      {
        System.arraycopy(
            cipherBlock, // source
            0, // start at offset of zero
            derivedKey, // destination
            runningLength, // starting at the running value
            keyLength - runningLength); // take the remaining bytes
        break;
      }

      System.arraycopy(
                       cipherBlock, // source
                       0, // start at offset of zero
                       derivedKey, // destination
                       runningLength, // starting at the running value
                       keyLength); // a full block


      //From here on out, use the last ciphertext as the basis for the 
      // next encryption pass.
      System.arraycopy(
                       cipherBlock, // source
                       0, // start at offset of zero
                       inputToFeedToEncryption, // destination
                       0, // starting index
                       keyLength); // blockSize
    }

    // Destroy intermediate values
    Arrays.fill(inputToFeedToEncryption, (byte) 0);
    Arrays.fill(cipherBlock, (byte) 0);

    if ( Krb5Debug.on(7) )
    {
      Krb5Debug krbDebug =
        new Krb5Debug
          (messages[12]
          + Thread.currentThread().getName() + messages[10]);

      // Only the key length is traced, not the key itself.
      krbDebug.out
        (7,
         debugPrefix +
         messages[13] + derivedKey.length);
    }

    // Return the key we created.
    return derivedKey;
  }

  /**
   * PBKDF2 key derivation with the given MAC as pseudo random function.
   */
  private static byte[] pbkdf2(Mac prf, byte[] p, byte[] s, int c, int dkLen)
  {
    // Default output value of derived key
    byte[] dk = new byte[dkLen / 8];

    try
    {
      // Len of the pseudo random function output in bytes
      int hLen = prf.getMacLength();
      // Calculate number of blocks
      int l = (dk.length + hLen - 1) / hLen;
      // Calculate length in bytes of the final block
      int r = dk.length - (l - 1) * hLen;

      // Holds U1 value of the algorithm
      byte[] u = new byte[hLen];
      // Holds results of the T(i) value of the algorithm
      byte[] t = new byte[hLen];

      prf.init(new SecretKeySpec(p, prf.getAlgorithm()));

      // Big-endian block index
      byte[] indexBytes = new byte[4];

      for (int i = 1; i <= l; ++i)
      {
        // Calculation for U1
        prf.update(s);
        indexBytes[3] = (byte) i;
        indexBytes[2] = (byte) ((i >> 8) & 0xff);
        indexBytes[1] = (byte) ((i >> 16) & 0xff);
        indexBytes[0] = (byte) ((i >> 24) & 0xff);
        prf.update(indexBytes);
        prf.doFinal(u, 0);
        System.arraycopy(u, 0, t, 0, u.length);

        for (int j = 2; j <= c; ++j)
        {
          // Calculation of remaining U(j)
          prf.update(u);
          prf.doFinal(u, 0);

          for (int k = 0; k < u.length; ++k)
          {
            // Update T(i) with U(j) using XOR
            t[k] ^= u[k];
          }
        }

        // Copy output before going back to top of the loop
        if (i == l)
        {
          System.arraycopy(t, 0, dk, (i - 1) * hLen, r);
        }
        else
        {
          System.arraycopy(t, 0, dk, (i - 1) * hLen, hLen);
        }
      }
    }
    catch (GeneralSecurityException e)
    {

      throw new RuntimeException(messages[18]);
    }

    return dk;
  }


  /**
   * First step of decoding an embedded string: a string shorter than two
   * characters gets its first character XOR'ed with 0x34.
   *
   * @param s encoded string
   * @return the characters of the string
   */
  private static char[] toXorChars(String s)
  {
    char[] xori = s.toCharArray();
    if (xori.length < 2)
    {
      xori[0] ^= (char) 0x34;
    }
    return xori;
  }

  /**
   * Second step of decoding an embedded string: XORs every character with a
   * key that repeats every 5 characters, then interns the result.
   *
   * @param msgChars message chars to decode
   * @return the decoded string
   */
  private static String xorDecodeChars(char[] msgChars)
  {
    int charsCnt = 0;

    do
    {
      msgChars[charsCnt] ^= (char) ((charsCnt % 5 == 0)
        ? 0x23
        : ((charsCnt % 5 == 1)
          ? 0x62
          : ((charsCnt % 5 == 2)
            ? 0x78
            : ((charsCnt % 5 == 3)
              ? 0x03
              : 0x34))));
      charsCnt++;
    }
    while (charsCnt < msgChars.length);
    return new String(msgChars).intern();
  }
}
