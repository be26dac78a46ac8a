/*
 * A KrbException with KRB_ERR_GENERIC for failed cryptographic operations, built from either a
 * literal message or a MessageFormat pattern with arguments.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

import java.text.MessageFormat;

/**
 * A failure of a cryptographic operation.
 */
public class KrbCryptoException extends KrbException
{
   /**
    * @param message the message, taken as it is
    * @param plain   marks the message as plain text rather than a pattern
    */
   public KrbCryptoException(String message, boolean plain) {
      // The message skips MessageFormat, so quotes and braces in it stay as written.
      super(KRB_ERR_GENERIC, message);
   }

   public KrbCryptoException(String pattern, Object[] args) {
      super(KRB_ERR_GENERIC, MessageFormat.format(pattern, args));
   }
}
