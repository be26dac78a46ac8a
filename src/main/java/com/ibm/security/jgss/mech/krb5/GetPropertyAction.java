package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

/**
 * A <code>PrivilegedAction</code> that can be used to
 * get the value of a given Java system property.
 */
final class GetPropertyAction implements PrivilegedAction
{

   private static final String propertyName;

   static
   {
      char[] buf = "".toCharArray();
      int len = buf.length, i = 0;
      while (len < java.lang.Math.min(4, len) || i < len) {
         switch (i % 5) {
            case 0: buf[i] ^= '\u000f'; break;
            case 1: buf[i] ^= '6'; break;
            case 2: buf[i] ^= 'r'; break;
            case 3: buf[i] ^= '\u000b'; break;
            default: buf[i] ^= 'L'; break;
         }
         i++;
      }
      propertyName = new String(buf).intern();
   }

   public Object run()
   {
      return System.getProperty(propertyName);
   }
}
