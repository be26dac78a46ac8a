/*
 * A checked exception that adds a Kerberos error code to its message; WrapToken passes that code
 * on as the GSS minor status.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos failure, carrying the Kerberos error code that caused it.
 */
public class KrbException extends Exception
{
   /** KRB_ERR_GENERIC of RFC 4120: a failure described by its text alone. */
   public static final int KRB_ERR_GENERIC = 60;

   private final int returnCode;

   public KrbException(int returnCode, String message) {
      super(message);
      this.returnCode = returnCode;
   }

   public int returnCode() {
      return returnCode;
   }
}
