/*
 * Declares what each Kerberos encryption type supplies: type numbers, sizes, checksums, and
 * encrypt and decrypt in four forms. The forms run with or without an explicit IV, and with raw
 * keys or keys derived for a key usage. Decryption takes two steps: decrypt checks and decrypts
 * the cipher, then decryptedData returns the plain text, as WrapToken uses it.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * The base of the Kerberos encryption types.
 */
public abstract class EncryptionBase
{
   /** The encryption type number. */
   public abstract int eType();

   /** The plain text that the last decrypt gave. */
   public abstract byte[] decryptedData(byte[] data);

   public abstract int confounderSize();

   public abstract int minimumPadSize();

   public abstract int blockSize();

   public abstract byte[] calculateChecksum(byte[] data, int offset)
      throws KrbCryptoException;

   public abstract int checksumSize();

   public abstract int checksumType();

   public abstract int keyType();

   public abstract int keySize();

   public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv)
      throws KrbCryptoException;

   /**
    * Both declared exceptions extend KrbException, so one catch of KrbException covers every
    * decrypt form.
    */
   public abstract void decrypt(byte[] cipher, byte[] key, byte[] iv)
      throws KrbApErrException, KrbCryptoException;

   public abstract byte[] encrypt(byte[] data, byte[] key)
      throws KrbCryptoException;

   public abstract void decrypt(byte[] cipher, byte[] key)
      throws KrbApErrException, KrbCryptoException;

   /** Encrypts with keys derived for the given key usage. */
   public abstract byte[] encrypt(byte[] data, byte[] key, int usage)
      throws KrbCryptoException;

   public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv,
                                  int usage)
      throws KrbCryptoException;

   /** Decrypts with keys derived for the given key usage. */
   public abstract void decrypt(byte[] cipher, byte[] key, int usage)
      throws KrbApErrException, KrbCryptoException;

   public abstract void decrypt(byte[] cipher, byte[] key, byte[] iv,
                                int usage)
      throws KrbApErrException, KrbCryptoException;
}
