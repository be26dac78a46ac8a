/*
 * Declares what a mechanism must offer for a name it holds: its provider and mechanism, an
 * exported byte form, the string name type, an anonymity test, and comparison with another such
 * name.
 */
package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A name as one mechanism holds it.
 */
public interface GSSNameSpi
{
   /** The provider of the mechanism that holds the name. */
   Provider getProvider();

   /**
    * An overload, not an override of Object.equals, so collections never call it; it may throw
    * GSSException.
    */
   boolean equals(GSSNameSpi name) throws GSSException;

   /** The name in the mechanism's flat form, for export. */
   byte[] export() throws GSSException;

   Oid getMechanism();

   boolean isAnonymousName();

   /** The name type of the name's string form. */
   Oid getStringNameType();
}
