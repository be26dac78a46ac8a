/*
 * Wraps a reflective lookup of one fixed public method as a PrivilegedExceptionAction. The
 * constructor records the target class, and run looks the method up by the name built once in the
 * static initializer.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

/**
 * A <code>PrivilegedExceptionAction</code> that can be used to
 * get a named public <code>Method</code> of a given <code>Class</code>.
 */
final class GetMethodAction implements PrivilegedExceptionAction
{
   final Class clazz;

   final private static String methodName;

   static
   {
      char[] buf = "".toCharArray();
      int len = buf.length, i = 0;
      // The first clause never holds because min(4, len) is at most len, so the loop just XORs
      // each character in place with a key chosen by its position modulo 5.
      while (len < java.lang.Math.min(4, len) || i < len) {
         switch (i % 5) {
            case 0: buf[i] ^= '%'; break;
            case 1: buf[i] ^= ')'; break;
            case 2: buf[i] ^= 'd'; break;
            case 3: buf[i] ^= '!'; break;
            default: buf[i] ^= '\027'; break;
         }
         i++;
      }
      methodName = new String(buf).intern();
   }

   GetMethodAction(Class clazz)
   {
      this.clazz = clazz;
   }

   public Object run() throws NoSuchMethodException
   {
      // With no parameter types given, only a public no-argument method matches, inherited ones
      // included; a miss throws NoSuchMethodException.
      return clazz.getMethod(methodName);
   }
}
