/*
 * Parses a Kerberos principal string into components and an optional realm, refuses empty parts,
 * and gives the same string form back. The name type is stored but plays no part in equals or
 * hashCode, so names that differ only in type are equal. All failures throw KrbException with
 * KRB_ERR_GENERIC.
 */
package com.ibm.security.krb5;

import java.util.Arrays;
import java.util.Objects;

/**
 * A Kerberos principal name, "component/component@REALM": the realm after
 * the last '@', the components split on '/'.
 */
public class PrincipalName
{
   /** NT-PRINCIPAL of RFC 4120: the name of a principal. */
   public static final int KRB_NT_PRINCIPAL = 1;

   private final String[] components;
   private final String realm;
   private final int nameType;

   public PrincipalName(String name) throws KrbException {
      this(name, KRB_NT_PRINCIPAL);
   }

   public PrincipalName(String name, int nameType) throws KrbException {
      if (name == null || name.isEmpty()) {
         throw new KrbException(KrbException.KRB_ERR_GENERIC,
                                "empty principal name");
      }
      // The last '@' splits off the realm, so in a@b@R the realm is R and the single component is
      // a@b.
      int atSign = name.lastIndexOf('@');
      if (atSign == -1) {
         // No '@' means no realm; getRealmString then returns null and toString omits the '@'.
         realm = null;
      }
      else if (atSign == name.length() - 1) {
         throw new KrbException(KrbException.KRB_ERR_GENERIC,
                                "empty realm in " + name);
      }
      else {
         realm = name.substring(atSign + 1);
         name = name.substring(0, atSign);
      }
      // The limit -1 keeps trailing empty strings, so host/ yields an empty second component and
      // is refused. The same holds for host//a and for a bare @R.
      components = name.split("/", -1);
      for (String component : components) {
         if (component.isEmpty()) {
            throw new KrbException(KrbException.KRB_ERR_GENERIC,
                                   "empty component in " + name);
         }
      }
      this.nameType = nameType;
   }

   public int getNameType() {
      return nameType;
   }

   /** The realm, or null when the name has none. */
   public String getRealmString() {
      return realm;
   }

   @Override
   public String toString() {
      String name = String.join("/", components);
      return realm == null ? name : name + "@" + realm;
   }

   @Override
   public boolean equals(Object other) {
      if (!(other instanceof PrincipalName)) {
         return false;
      }
      PrincipalName that = (PrincipalName) other;
      return Arrays.equals(components, that.components)
         && Objects.equals(realm, that.realm);
   }

   @Override
   public int hashCode() {
      // Uses the same fields as equals, so equal names hash alike.
      return Arrays.hashCode(components) * 31 + Objects.hashCode(realm);
   }
}
