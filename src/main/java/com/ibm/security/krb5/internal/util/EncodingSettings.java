/*
 * Reports whether the alternate encoding is switched on, through a static check of a system
 * property.
 */
package com.ibm.security.krb5.internal.util;

/**
 * Whether names, passwords and key constants are encoded with the alternate
 * charset: true when the boolean system property
 * security.krb5.useAlternateEncoding is set to true.
 */
public final class EncodingSettings
{
   public static final String PROPERTY = "security.krb5.useAlternateEncoding";

   private EncodingSettings() {
   }

   public static boolean useAlternateEncoding() {
      // Read on every call; only the text true, in any case, gives true, and unset or any other
      // value gives false.
      return Boolean.getBoolean(PROPERTY);
   }
}
