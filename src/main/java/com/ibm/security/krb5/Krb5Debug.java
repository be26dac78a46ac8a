/*
 * Prints trace lines and hex dumps to System.err behind a fixed prefix, each gated by a level
 * compared against the security.krb5.debug property.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

/**
 * Tracing to System.err. Tracing at a level is on when the system property
 * security.krb5.debug holds a number at least that level.
 */
public class Krb5Debug
{
   public static final String LEVEL_PROPERTY = "security.krb5.debug";

   private final String prefix;

   public Krb5Debug(String prefix) {
      this.prefix = prefix;
   }

   public static boolean on(int level) {
      // The property is read on every call, and unset or non-numeric counts as 0. So level 0
      // always prints, while higher levels need the property at least that high; a value of 2
      // enables levels 0 to 2.
      return Integer.getInteger(LEVEL_PROPERTY, 0) >= level;
   }

   public void out(int level, String message) {
      if (on(level)) {
         System.err.println(prefix + message);
      }
   }

   public void out(int level, byte[] data) {
      if (on(level)) {
         // The hex dump is built only when tracing is on.
         out(level, new HexDumpEncoder().encodeBuffer(data));
      }
   }
}
