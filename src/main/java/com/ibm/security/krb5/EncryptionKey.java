/*
 * Pairs raw key bytes with an encryption type number; the array is stored and returned as given,
 * so callers share it.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos key: its bytes and its encryption type.
 */
public class EncryptionKey
{
   private final byte[] key;
   private final int type;

   public EncryptionKey(byte[] key, int type) {
      this.key = key;
      this.type = type;
   }

   public byte[] getBytes() {
      return key;
   }

   public int getEType() {
      return type;
   }
}
