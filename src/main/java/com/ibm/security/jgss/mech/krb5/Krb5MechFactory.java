/*
 * Gives static access to the Kerberos v5 mechanism: one shared Provider object and the mechanism
 * Oid, both built once at class load. It also creates name elements from a string or a byte form,
 * together with a name type.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.spi.GSSNameSpi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The Kerberos v5 mechanism: its provider, its Oid and its names.
 */
public final class Krb5MechFactory
{
   /**
    * Provider's constructors are protected, hence the empty anonymous subclass; Provider is
    * serializable, which is why it carries a serialVersionUID.
    */
   private static final Provider provider =
      new Provider("Krb5GssMechanism", "1.0", "Kerberos v5 GSS-API mechanism") {
         private static final long serialVersionUID = 1L;
      };

   private static final Oid mechanismOid;

   static
   {
      try {
         mechanismOid = new Oid("1.2.840.113554.1.2.2");
      }
      catch (GSSException e) {
         // A malformed Oid string fails class initialization rather than leaving mechanismOid
         // unset.
         throw new ExceptionInInitializerError(e);
      }
   }

   private Krb5MechFactory() {
   }

   public static Provider getProviderInstance() {
      return provider;
   }

   public static Oid getMechanismOid() {
      return mechanismOid;
   }

   /**
    * Both overloads build a Krb5GssName and pass on any GSSException it throws.
    */
   public static GSSNameSpi getNameElement(String name, Oid nameType)
      throws GSSException
   {
      return new Krb5GssName(name, nameType);
   }

   public static GSSNameSpi getNameElement(byte[] name, Oid nameType)
      throws GSSException
   {
      return new Krb5GssName(name, nameType);
   }
}
