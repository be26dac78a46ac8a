/*
 * Tests how Config finds the default realm: from the realm property, from the libdefaults section
 * of a file, or by failing when neither gives one or the file can't be read.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.KrbException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest
{
   @TempDir
   Path dir;

   @BeforeEach
   void noConfiguration() {
      // Each test starts with the config path naming a file that doesn't exist and with no realm
      // property, so only what the test sets counts.
      System.setProperty("java.security.krb5.conf", dir.resolve("none.conf").toString());
      System.clearProperty("java.security.krb5.realm");
   }

   @AfterEach
   void clear() {
      // System properties outlive a test, so both are cleared for later tests.
      System.clearProperty("java.security.krb5.conf");
      System.clearProperty("java.security.krb5.realm");
   }

   @Test
   void takesTheRealmProperty() throws Exception {
      System.setProperty("java.security.krb5.realm", "PROPERTY.ORG");
      assertEquals("PROPERTY.ORG", Config.getInstance().getDefaultRealm());
   }

   @Test
   void readsTheLibdefaultsOfTheConfigurationFile() throws Exception {
      Path conf = dir.resolve("krb5.conf");
      // The realms block holds a default_realm in another section at depth 1, and the commented
      // line is skipped, so only FILE.ORG is taken.
      Files.writeString(conf, "[realms]\n OTHER.ORG = {\n  default_realm = WRONG.ORG\n }\n"
                        + "# default_realm = COMMENT.ORG\n"
                        + "[libdefaults]\n  default_realm = FILE.ORG\n");
      System.setProperty("java.security.krb5.conf", conf.toString());
      assertEquals("FILE.ORG", Config.getInstance().getDefaultRealm());
   }

   @Test
   void failsWithoutARealm() throws Exception {
      Config config = Config.getInstance();
      // The missing file yields a config without a realm, so asking for one throws.
      assertThrows(KrbException.class, config::getDefaultRealm);
      // A directory exists but can't be read as lines, so getInstance itself throws.
      System.setProperty("java.security.krb5.conf", dir.toString());
      assertThrows(KrbException.class, Config::getInstance);
   }
}
