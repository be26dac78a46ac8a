/*
 * A KrbException for KRB_AP_ERR codes, with either no message or one formatted from a
 * MessageFormat pattern.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.text.MessageFormat;

/**
 * A KRB_AP_ERR failure, such as 31 (KRB_AP_ERR_BAD_INTEGRITY).
 */
public class KrbApErrException extends KrbException
{
   public KrbApErrException(int code) {
      super(code, null);
   }

   public KrbApErrException(int code, String pattern, Object[] args) {
      super(code, MessageFormat.format(pattern, args));
   }
}
