/*
 * Passes GSS-API trace messages to a Krb5Debug with an empty prefix, so they print unmarked and
 * obey its level property.
 */
package com.ibm.security.jgss;

import com.ibm.security.krb5.Krb5Debug;

/**
 * Tracing of the GSS-API layer to System.err, switched on by the same
 * system property as Krb5Debug.
 */
public class Debug
{
   private final Krb5Debug debug = new Krb5Debug("");

   public void out(int level, String message) {
      debug.out(level, message);
   }
}
