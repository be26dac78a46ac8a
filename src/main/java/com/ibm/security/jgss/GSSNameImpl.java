/*
 * Holds the RFC 2743 host-based service name type as one shared Oid, built when the class loads.
 */
package com.ibm.security.jgss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Name types of the GSS-API names.
 */
public class GSSNameImpl
{
   /**
    * The host-based service name type of RFC 2743; GSSName.NT_HOSTBASED_SERVICE
    * is the older 1.2.840.113554.1.2.1.4.
    */
   public static final Oid NT_HOSTBASED_SERVICE_RFC2743;

   static
   {
      try {
         NT_HOSTBASED_SERVICE_RFC2743 = new Oid("1.3.6.1.5.6.2");
      }
      catch (GSSException e) {
         // The Oid constructor declares GSSException, so a failure here fails class
         // initialization.
         throw new ExceptionInInitializerError(e);
      }
   }
}
