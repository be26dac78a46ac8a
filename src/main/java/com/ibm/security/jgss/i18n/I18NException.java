/*
 * Static helpers that format a message with java.text.MessageFormat and throw it as a
 * GSSException, an IllegalArgumentException or an UnsupportedOperationException. Each returns
 * void, yet every one of them always throws, so callers must still write reachable code after a
 * call.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose text is a pattern formatted with its arguments.
 */
public final class I18NException
{
   private I18NException() {
   }

   public static void throwGSSException(int major, int minor, String pattern)
      throws GSSException
   {
      throwGSSException(major, minor, pattern, null);
   }

   public static void throwGSSException(int major, int minor, String pattern,
                                        Object[] args)
      throws GSSException
   {
      // Even without arguments the pattern passes through MessageFormat, so single quotes and
      // braces in it are read as pattern syntax. With a null args array, any {n} placeholder is
      // printed unchanged.
      throw new GSSException(major, minor, MessageFormat.format(pattern, args));
   }

   public static void throwIllegalArgumentException(String pattern) {
      throwIllegalArgumentException(pattern, null);
   }

   public static void throwIllegalArgumentException(String pattern,
                                                    Object[] args) {
      throw new IllegalArgumentException(MessageFormat.format(pattern, args));
   }

   public static void throwUnsupportedOperationException(String pattern) {
      throw new UnsupportedOperationException(MessageFormat.format(pattern,
                                                                   (Object[]) null));
   }
}
