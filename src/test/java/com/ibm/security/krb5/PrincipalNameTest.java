/*
 * Tests PrincipalName parsing, round-tripping to a string, equality, and refusal of empty parts.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PrincipalNameTest
{
   @Test
   void readsAndGivesBackAServiceName() throws KrbException {
      PrincipalName name = new PrincipalName("host/a.example.com@EXAMPLE.COM", 3);
      assertEquals("EXAMPLE.COM", name.getRealmString());
      assertEquals(3, name.getNameType());
      assertEquals("host/a.example.com@EXAMPLE.COM", name.toString());
      // The one-argument constructor gives type 1, KRB_NT_PRINCIPAL, and a name without '@' has a
      // null realm.
      assertEquals(1, new PrincipalName("user").getNameType());
      assertNull(new PrincipalName("user").getRealmString());
   }

   @Test
   void comparesComponentsAndRealm() throws KrbException {
      PrincipalName name = new PrincipalName("host/a@R", 3);
      PrincipalName same = new PrincipalName("host/a@R");
      // Types 3 and 1 differ, yet the names are equal and hash alike, since only components and
      // realm are compared.
      assertEquals(name, same);
      assertEquals(name.hashCode(), same.hashCode());
      assertNotEquals(name, new PrincipalName("host/a@S"));
      assertNotEquals(name, new PrincipalName("host/b@R"));
   }

   @Test
   void rejectsEmptyParts() {
      // An empty middle component, an empty realm and an empty string each throw.
      assertThrows(KrbException.class, () -> new PrincipalName("host//a@R"));
      assertThrows(KrbException.class, () -> new PrincipalName("user@"));
      assertThrows(KrbException.class, () -> new PrincipalName(""));
   }
}
