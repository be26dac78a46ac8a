/*
 * Reads a krb5.conf file line by line to find default_realm in its [libdefaults] section, and
 * answers the default realm with a system property taking precedence. Each getInstance call reads
 * the file again. Brace nesting is tracked so that keys inside subsections are ignored.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The Kerberos configuration: the krb5.conf file that the system property
 * java.security.krb5.conf names, else /etc/krb5.conf.
 */
public class Config
{
   /**
    * Null until found; a later top-level default_realm in libdefaults overwrites an earlier one.
    */
   private String defaultRealm;

   private Config() {
   }

   /**
    * Reads the configuration file anew. A missing file gives an empty
    * configuration; one that can't be read throws KrbException.
    */
   public static Config getInstance() throws KrbException {
      Path file = Paths.get(System.getProperty("java.security.krb5.conf",
                                               "/etc/krb5.conf"));
      Config config = new Config();
      // A missing file is not an error; the result simply has no realm.
      if (!Files.exists(file)) {
         return config;
      }
      // Lines before any section header belong to the empty section name, which never matches
      // libdefaults.
      String section = "";
      int depth = 0;
      try {
         for (String line : Files.readAllLines(file)) {
            line = line.trim();
            // Only whole-line comments, starting with # or a semicolon, are skipped.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
               continue;
            }
            // A header resets depth to 0, even if a block was left open.
            if (line.startsWith("[") && line.endsWith("]")) {
               section = line.substring(1, line.length() - 1).trim();
               depth = 0;
               continue;
            }
            int equals = line.indexOf('=');
            // equals > 0 skips lines without a key. default_realm = FILE.ORG at top level of
            // libdefaults sets FILE.ORG, while the same key inside braces is skipped.
            if (depth == 0 && equals > 0 && section.equals("libdefaults")
                && line.substring(0, equals).trim().equals("default_realm")) {
               config.defaultRealm = line.substring(equals + 1).trim();
            }
            if (line.endsWith("{")) {
               depth++;
            }
            else if (line.startsWith("}")) {
               depth--;
            }
         }
      }
      catch (IOException e) {
         // Any read failure, such as the path naming a directory, becomes a KrbException carrying
         // the path and the cause.
         throw new KrbException(KrbException.KRB_ERR_GENERIC,
                                "cannot read " + file + ": " + e);
      }
      return config;
   }

   /**
    * The system property java.security.krb5.realm when set, else
    * default_realm of the [libdefaults] section.
    */
   public String getDefaultRealm() throws KrbException {
      // The property is read at call time, so setting it after getInstance still takes effect.
      String realm = System.getProperty("java.security.krb5.realm");
      if (realm == null) {
         realm = defaultRealm;
      }
      if (realm == null) {
         throw new KrbException(KrbException.KRB_ERR_GENERIC,
                                "no default realm");
      }
      return realm;
   }
}
