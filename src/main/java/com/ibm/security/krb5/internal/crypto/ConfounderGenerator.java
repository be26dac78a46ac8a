/*
 * Returns n fresh random bytes from one SecureRandom shared by all callers.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Makes the random confounders that are put before the plain text.
 */
public final class ConfounderGenerator
{
   private static final SecureRandom random = new SecureRandom();

   private ConfounderGenerator() {
   }

   /**
    * 0 gives an empty array; a negative n throws NegativeArraySizeException.
    */
   public static byte[] generate(int n) {
      byte[] confounder = new byte[n];
      random.nextBytes(confounder);
      return confounder;
   }
}
