/*
 * Holds the Kerberos form of a GSS-API name as a PrincipalName, built from a string plus a
 * name-type Oid, from a byte array, or from an existing principal. String input goes through
 * initName, which checks the type against supportedNameTypes, and then through canonicalize. For
 * host-based service names, canonicalize resolves the host through DNS and adds a configured or
 * derived realm; for user names without a realm, it adds the default realm. export writes a 4-byte
 * big-endian length followed by the encoded name, and decodeExportedName reads that layout back.
 * Message texts and charset names are taken by index from encodedStrings, which is built at class
 * load.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.util.EncodingSettings;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class Krb5GssName implements GSSNameSpi
{
   /**
    * Set by canonicalize, decodeExportedName or the PrincipalName constructor; every public
    * accessor still checks it for null before use.
    */
   private PrincipalName principalName = null;
   private Debug debug = new Debug();
   /**
    * Assigned only in initName, so names built from an exported byte array or from a PrincipalName
    * keep it null and never report themselves as anonymous.
    */
   private Oid nameOid = null;
   /**
    * Static and shared by all instances: export reassigns it on every call, so its value reflects
    * the most recent export by any instance.
    */
   private static Charset charset;
   private static Oid krb5NameType;

   /**
    * Entries are read by index throughout the class, so their order is significant; inserting or
    * removing one shifts the text that every later index refers to. Static initializers run in
    * textual order, which is why this array must come before the static block that reads entries
    * 27 and 30.
    */
   private static final String[] encodedStrings = new String[] {
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars(""))
   };

   /**
    * If building the Oid fails, the error is only logged and krb5NameType stays null, which also
    * leaves a null as the last element of supportedNameTypes.
    */
   static
   {
      charset = Charset.forName(encodedStrings[27]);
      try
      {
         krb5NameType = new Oid(encodedStrings[30]);
      }
      catch (Exception e)
      {
         Debug debug = new Debug();
         debug.out(5, decode(toChars("")) + e);
      }
   }

   /**
    * Declared after the static block so that krb5NameType has already been assigned when this
    * array is filled. initName rejects any non-null name type not contained in these eight
    * entries.
    */
   private static final Oid[] supportedNameTypes = {
      GSSName.NT_HOSTBASED_SERVICE,
      GSSName.NT_USER_NAME,
      GSSName.NT_MACHINE_UID_NAME,
      GSSName.NT_STRING_UID_NAME,
      GSSName.NT_EXPORT_NAME,
      GSSName.NT_ANONYMOUS,
      GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743,
      krb5NameType
   };

   public Provider getProvider() {
      return Krb5MechFactory.getProviderInstance();
   } /* getProvider() */

   // Compares 2 GSSNames
   public boolean equals(GSSNameSpi name) throws GSSException {
      // (1) Anonymous should not be compared
      // (2) Check name is of type Krb5GssName
      if (name == null ||
          ! (name instanceof Krb5GssName) ||
          isAnonymousName()  ||
          name.isAnonymousName()) {

         // Any name marked anonymous compares unequal, even to itself, and so does a name from
         // another mechanism.
         return false;
      }

      Krb5GssName kgn = (Krb5GssName)name;
      if (principalName != null && kgn.principalName != null) {
         return principalName.equals(kgn.principalName);
      }
      // Reached when either principal is missing, so two names that both lack a principal never
      // compare equal.
      return false;
   }

   // Gets a flattened representation of the name suitable
   // for exporting as a byte[] for storage in an ACL etc
   public byte[] export() throws GSSException {
      if (principalName == null) {
         // A missing principal yields a zero-length array with no length prefix, unlike the
         // 4-byte-prefixed form below.
         return new byte[] { };
      }

      try {
         String name = principalName.toString();
         // The charset is chosen again on each call from the current encoding setting, and the
         // shared static field is overwritten.
         if (EncodingSettings.useAlternateEncoding())
            charset = Charset.forName(encodedStrings[5]);
         else
         	charset = Charset.forName(encodedStrings[27]);
         byte[] b = name.getBytes(charset);
         int length = b.length;

         // Encode the length of the name as 4 bytes in network byte order
         ByteArrayOutputStream flatName = new ByteArrayOutputStream();
         // Most significant byte first: a 300-byte name (0x0000012C) is written as 00 00 01 2C.
         flatName.write((length >>> 24) & 0xFF);
         flatName.write((length >>> 16) & 0xFF);
         flatName.write((length >>>  8) & 0xFF);
         flatName.write((length >>>  0) & 0xFF);

         // Append the encoded name
         flatName.write(b, 0, length);

         return flatName.toByteArray();
      }
      catch (Exception e) {
         // Any failure during encoding or writing is reported as BAD_NAME, with the original
         // exception text as the message argument.
         I18NException.throwGSSException
            (GSSException.BAD_NAME, 0,
             encodedStrings[26],
             new String [] { e.toString() });
      }
      return null;
   }

   public Oid getMechanism() {
      return Krb5MechFactory.getMechanismOid();
   }

   @Override
   public String toString() {
      if (principalName != null) {
         return principalName.toString();
      } 
      else {
         return null;
      }
   }

   public boolean isAnonymousName() {
      // Only a name built through initName with type NT_ANONYMOUS returns true here.
      if (nameOid != null &&
          nameOid.equals(GSSName.NT_ANONYMOUS)) {
         return true;
      } 
      else {
         return false;
      }
   }

   static Oid[] getSupportedNameTypes() {
      // The same array instance is returned each time, not a copy.
      return supportedNameTypes;
   }

   private PrincipalName decodeExportedName(byte[] exportedName)
      throws GSSException
   {
      int index = 0;  // index into exportedName

      // check length of exportedName

      if (exportedName.length < index+4)
             I18NException.throwGSSException
                (GSSException.BAD_NAME, 0, encodedStrings[4],
                 new Integer[] { new Integer(exportedName.length) });

      // decode 4 bytes of the length in network byte order
      int nameLength =
         (((exportedName[  index] & 0xFF) << 24) +
          ((exportedName[++index] & 0xFF) << 16) +
          ((exportedName[++index] & 0xFF) <<  8) +
          ((exportedName[++index] & 0xFF) <<  0));
      // The pre-increments inside the expression run left to right and leave index at 3, so this
      // step moves it past the last length byte to 4.
      index++;

      // check length of exportedName

      if (nameLength < 0 || exportedName.length - index < nameLength)
             I18NException.throwGSSException
                (GSSException.BAD_NAME, 0, encodedStrings[4],
                 new Integer[] { new Integer(exportedName.length) });

      byte [] name = new byte[nameLength];
      System.arraycopy(exportedName, index, name, 0, nameLength);
      String str = null; 
      try {
         if (EncodingSettings.useAlternateEncoding())
            str = new String(name, encodedStrings[5]);
         else
            str = new String(name, encodedStrings[3]);
      }
      catch (Exception e) {
	 // If the chosen charset cannot be used, the platform default charset decodes the bytes
	 // instead of failing.
	 str = new String(name);
      };

      debug.out(5, encodedStrings[2] + str);
      try {
         // No name type is passed, so unlike canonicalize this path does no realm completion or
         // host canonicalization.
         return new PrincipalName(str);
      }
      catch (KrbException e) {
         I18NException.throwGSSException
            (GSSException.BAD_NAME, e.returnCode(),
             encodedStrings[0],
             new String [] { e.toString() });
      }
      catch (Exception e) {
         I18NException.throwGSSException
            (GSSException.BAD_NAME, 0,
             encodedStrings[1],
             new String [] { e.toString() });
      }
      return null;
   }

   private void initName(String nameStr, Oid nameType) throws GSSException {
      if (nameStr == null) {
         // A null string is rejected before the type check, so no default type is applied to it.
         I18NException.throwGSSException
            (GSSException.BAD_NAME, 0,
             encodedStrings[7]);
      }

      if (nameType == null) {
         // A null type is treated as a user name, which also routes it to default-realm completion
         // in canonicalize.
         nameType = GSSName.NT_USER_NAME;
      }
      else if (! nameType.containedIn(getSupportedNameTypes())) {
         I18NException.throwGSSException
            (GSSException.BAD_NAMETYPE, 0,
             encodedStrings[6],
             new String [] { nameType.toString() });
      }

      // The type is recorded before canonicalize, which alone may still throw and abort
      // construction.
      nameOid = nameType;

      // Convert the nameStr to a canonicalized PrincipalName
      canonicalize(nameStr, nameType);
   }

   Krb5GssName(String nameStr, Oid nameType) throws GSSException {
      initName(nameStr, nameType);
   }

   Krb5GssName(byte[] flatName, Oid nameType) throws GSSException {
      if (flatName == null) {
         I18NException.throwGSSException
            (GSSException.BAD_NAME, 0,
             encodedStrings[7]);
      }

      // Only NT_EXPORT_NAME uses the length-prefixed layout; any other type, null included, treats
      // the whole array as the name text and goes through initName.
      if (nameType != null && nameType.equals(GSSName.NT_EXPORT_NAME)) {
         this.principalName = decodeExportedName(flatName);
      }
      else {
         String nameStr = null;
         try {
            if (EncodingSettings.useAlternateEncoding())
                nameStr = new String(flatName, encodedStrings[5]);
            else
                nameStr = new String(flatName, encodedStrings[3]);
         } catch (UnsupportedEncodingException uee) {
            // Only an unsupported charset falls back to the platform default; other decoding
            // problems are not caught here.
            nameStr = new String (flatName);

         }
         initName(nameStr, nameType);
      }
   }

   Krb5GssName(PrincipalName krb5PrincipalName) throws GSSException {
      if (krb5PrincipalName == null) {
         I18NException.throwGSSException
            (GSSException.BAD_NAME, 0,
             encodedStrings[7]);
      }

      // The principal is used as given, with no canonicalization, and nameOid stays null.
      this.principalName = krb5PrincipalName;
   }

   // Canonicalizes name, flattens realm if necessary, and inits Kerberos name
   private void canonicalize(String name, Oid nameType) throws GSSException {

      String realm = null;

      if (nameType.equals(GSSName.NT_HOSTBASED_SERVICE) ||
          nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {

         debug.out(5, encodedStrings[10] + name);

         // Returns service@host with the host lowercased and, when DNS allows, replaced by its
         // reverse-resolved name.
         String principal = canonicalizeHost(name);

         debug.out(5, encodedStrings[18] + principal);

        /*
         * Convert service@host to service/host before the realm
         * is appended.
         */
        
         int atSign = principal.indexOf('@');
         // canonicalizeHost always builds its result with '@', so this guards against a result
         // without the separator.
         if (atSign == -1) {
            String missing = encodedStrings[16];

            I18NException.throwGSSException
               (GSSException.BAD_NAME, 0,
                encodedStrings[8],
                new String [] { missing, principal });
         }

         // replace keeps the string length, so atSign still points at the separator, now '/'.
         String serviceName = principal.replace('@','/');

        /*
         * Take the host part, dropping any port suffix.
         */
        
         String hostName = serviceName.substring(atSign+1);

         int colonIndex = hostName.lastIndexOf(':');
         // A colon at position 0 is left in place, because only colonIndex > 0 strips anything.
         if (colonIndex > 0) {
            hostName = hostName.substring(0, colonIndex);
         }

         debug.out(5, encodedStrings[17] + hostName);

         // A configured default realm always takes precedence over one derived from the host's
         // domain.
         realm = defaultRealm();
         if (realm == null) {
            String domainName = null;
            debug.out(5, encodedStrings[12]);
            int periodIndex = hostName.indexOf('.');
            if (periodIndex != -1) {
               domainName = hostName.substring(periodIndex);
            }
            if (domainName != null) {
               debug.out(5, encodedStrings[15] + domainName);
               if (realm == null) {
                  debug.out(5, encodedStrings[11]);
                  // Drops the dot and uppercases: ".example.com" becomes "EXAMPLE.COM". A host
                  // without any '.' yields no realm.
                  realm = domainName.substring(1).toUpperCase();
               }
            }
         }
         if (realm == null) {
            I18NException.throwGSSException
               (GSSException.BAD_NAME, 0,
                encodedStrings[14],
                new String [] { serviceName });
         }
         debug.out(5, encodedStrings[13] + realm);
         name = serviceName + '@' + realm;
      }
      else if (nameType.equals(GSSName.NT_USER_NAME)) {

         realm = defaultRealm();

         int atSign = name.indexOf('@');

         /*
          * If no realm is given, append the default realm, if there is one.
          */
         
         if (atSign == -1 && realm != null) {
            // A name that already contains '@' keeps its own realm. With no default realm
            // configured, the name is passed on unchanged.
            name = name + '@' + realm;
         }
      }

      // Name types other than user, krb5 and host-based get 0 here and reach PrincipalName with
      // their string untouched.
      int nameTypeNumber = nameTypeOf(nameType);

      try {
         principalName = new PrincipalName(name, nameTypeNumber);
      }
      catch (KrbException e) {
         // A Kerberos error keeps its return code as the minor status; any other exception gets
         // minor status 0.
         I18NException.throwGSSException
            (GSSException.BAD_NAME, e.returnCode(),
             encodedStrings[0],
             new String [] { e.toString() });
      }
      catch (Exception e) {
         I18NException.throwGSSException
            (GSSException.BAD_NAME, 0,
             encodedStrings[1],
             new String [] { e.toString() });
      }
      debug.out(5, encodedStrings[9] + principalName.toString());
   }

   public Oid getStringNameType() {
      if (principalName == null) {
         return null;
      }
      try {
         // Any failure here, including BAD_NAMETYPE from oidForNameType for an unmapped number,
         // makes this method return null rather than throw.
         int type = principalName.getNameType();
         debug.out(5, encodedStrings[28] + type);
         return oidForNameType(type);
      }
      catch (Exception e) {
         return null;
      }
   }

   // Returns an Oid corresponding to the given name type
   private static Oid oidForNameType(int nameType)
      throws GSSException
   {
      Oid oid = null;
      switch (nameType) {

      // Number 0 falls through to the KRB_NT_PRINCIPAL case and maps to NT_USER_NAME. Duplicate
      // case labels do not compile, so KRB_NT_PRINCIPAL is neither 0 nor 3.
      case 0:

      case PrincipalName.KRB_NT_PRINCIPAL:
         oid = GSSName.NT_USER_NAME;
         break;

      case 3:
         // Both host-based Oids were stored as 3 by nameTypeOf, so reading the type back always
         // yields NT_HOSTBASED_SERVICE, never the RFC 2743 variant.
         oid = GSSName.NT_HOSTBASED_SERVICE;
         break;
      default:
         I18NException.throwGSSException
            (GSSException.BAD_NAMETYPE, 0,
             encodedStrings[25],
             new Integer[] { new Integer(nameType) });
      }
      return oid;
   }

   // Gets the Kerberos default nametype number for a given name type;
   // other name types get 0 (unknown)
   private static int nameTypeOf(Oid nameType)
      throws GSSException
   {
      if (nameType.equals(GSSName.NT_USER_NAME) ||
          nameType.equals(krb5NameType))  {
         return PrincipalName.KRB_NT_PRINCIPAL;
      }
      if (nameType.equals(GSSName.NT_HOSTBASED_SERVICE) ||
          nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
         // Matches case 3 in oidForNameType, keeping the mapping reversible for host-based names.
         return 3;
      }
      else {
         // Machine-UID, string-UID, export and anonymous types all land here, and oidForNameType
         // maps 0 back to NT_USER_NAME.
         return 0;
      }
   }

   // Canonicalizes the host's name (using DNS if necessary) for
   // for Kerberos service principals.
   // Returns service@host
   private String canonicalizeHost(String name)
      throws GSSException
   {
      try {
         String service = null;
         String realmDelimiter = Character.toString('@');

         // If no host is given, use the local host name.

         int indexAt;
         String host;
         if ((indexAt = name.indexOf('@')) == -1) {
            // With no '@', the entire input is the service name and the local host's name supplies
            // the host.
            host = InetAddress.getLocalHost().getHostName();
            service = name;
         }
         else {
            // This check must come before the backslash test, because it guarantees indexAt ≥ 1 so
            // that indexAt − 1 is a valid index.
            if (name.charAt(0) == ('@') ||
                name.charAt(name.length() - 1) == ('@')) {
         
               I18NException.throwGSSException
                  (GSSException.BAD_NAME, 0,
                   encodedStrings[23],
                   new String [] { name, realmDelimiter });
            }
            if (name.charAt(indexAt - 1) == '\\') {
               /* an escaped delimiter is rejected */
               I18NException.throwGSSException
                  (GSSException.BAD_NAME, 0,
                   encodedStrings[21],
                   new String [] { name, realmDelimiter });
            }
            // Only one '@' is allowed; "a@b@c" is rejected here.
            if (name.indexOf('@', indexAt+1) != -1) {
               I18NException.throwGSSException
                  (GSSException.BAD_NAME, 0,
                   encodedStrings[19],
                   new String [] { name, realmDelimiter });
            }

            host = name.substring(indexAt + 1);
            service = name.substring(0, indexAt);
         }

        /* Use the reverse lookup function to canonicalize the host name.
         * If the lookup fails, the host name is not canonicalized.
         */

         String hostName = null;
         String hostAddress = null;

         try {
             // Forward-resolves to an address, then resolves that address literal again so
             // getHostName performs a reverse lookup for the canonical name.
             hostAddress = InetAddress.getByName(host).getHostAddress();
             hostName = InetAddress.getByName(hostAddress).getHostName();
             debug.out(5, encodedStrings[20] + hostName);
         } catch (Exception e) {
             // A failed lookup is only logged, and the host string is kept as given.
             debug.out(5, encodedStrings[24]);
         }

        if (hostName != null)
           host = hostName;

        /*
         * Converts the host name to lower case.
         */
        
        return(service + realmDelimiter + host.toLowerCase());

      }
      catch (GSSException e) {
         // Validation errors raised above are passed on unchanged, so they are not rewrapped as
         // FAILURE by the next handler.
         throw e;
      }
      catch (Exception e) {
         // Catches failures outside the inner lookup, such as an error from
         // InetAddress.getLocalHost, and reports them as FAILURE.
         I18NException.throwGSSException
            (GSSException.FAILURE, 0,
             encodedStrings[22],
             new String [] { e.toString() });
      }
      return null;
   }
   String getRealm() {
      String ret = null;
      if (principalName != null)
         ret = principalName.getRealmString();
      // Falls back to the configured default realm; the result is null when neither is available.
      if (ret == null)
         ret = defaultRealm();
      return ret;
   }

   PrincipalName getPrincipalName() {
      return principalName;
   }

   static String normalizePrincipal(String princ) throws GSSException {
      return parsePrincipal(princ).toString();
   }

   static PrincipalName parsePrincipal(String princ) throws GSSException {

      // A null input is replaced by entry 29 of encodedStrings.
      if (princ == null)
          princ = encodedStrings[29];
      // Every input is treated as a host-based service name, so it goes through DNS
      // canonicalization and realm completion.
      Krb5GssName krbName = 
          new Krb5GssName(princ, GSSName.NT_HOSTBASED_SERVICE);
      return krbName.getPrincipalName();
   };

   static String defaultRealm() {
      String realm = null;
      try {
          Config cfg = Config.getInstance();
          try {
              // Both a failure to load the configuration and a failure to read the default realm
              // are silenced, and either one yields null.
              realm = cfg.getDefaultRealm();
          } 
          catch (KrbException e) { }
      }
      catch (KrbException e) {
      }
      return realm;
   }

   // Prepares an obfuscated string literal for decoding
   private static char[] toChars(String s) {
      char[] chars = s.toCharArray();
      // Only single-character strings are altered here, with an extra XOR before decode; longer
      // strings pass through unchanged.
      if (chars.length == 1) {
         chars[0] ^= 0x6d;
      }
      return chars;
   }

   // Decodes an obfuscated string literal
   private static String decode(char[] chars) {
      // Each character is XORed in place with a key chosen by its position modulo 5, and the
      // result is interned.
      for (int i = 0; i < chars.length; i++) {
         switch (i % 5) {
            case 0: chars[i] ^= 29; break;
            case 1: chars[i] ^= 2; break;
            case 2: chars[i] ^= 70; break;
            case 3: chars[i] ^= 118; break;
            default: chars[i] ^= 109; break;
         }
      }
      return new String(chars).intern();
   }
}
