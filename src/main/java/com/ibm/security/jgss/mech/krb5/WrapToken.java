/*
 * Decodes a Wrap token held in a byte array and keeps its plain data for getData. decodeToken
 * checks the 16-byte header and undoes the rotation of the bytes after it. A sealed token is then
 * decrypted and its embedded header copy matched; an unsealed token has its trailing checksum
 * bytes cut off unchecked. Failures are GSSException with DEFECTIVE_TOKEN for malformed input,
 * BAD_MIC for failed decryption or checks, and FAILURE for an unsupported key type; success
 * updates the MessageProp.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Aes128CtsHmacSha1;
import com.ibm.security.krb5.internal.crypto.Aes256CtsHmacSha1;
import com.ibm.security.krb5.internal.crypto.EncryptionBase;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A Wrap token. Only the Wrap token of RFC 4121 (token ID 0x0504), the
 * format of the AES encryption types, is decoded.
 */
abstract class WrapToken extends MessageToken
{
   static final int WRAP_ID_V2 = 0x0504;
   static final int WRAP_ID_V1 = 0x0201;

   /**
    * Header layout: bytes 0-1 token ID, 2 flags, 3 filler 0xFF, 4-5 EC, 6-7 RRC; bytes 8-15 count
    * only as part of the header copy compared for sealed tokens.
    */
   private static final int HEADER_SIZE = 16;
   private static final int FLAG_SEALED = 0x02;

   /** 2 for the RFC 4121 Wrap token, 1 for the RFC 1964 one. */
   final int wrapMode;
   /**
    * When false, an unsealed token is always refused with BAD_MIC.
    */
   final boolean cantVerify;
   /**
    * Null until decodeToken succeeds.
    */
   private byte[] data;

   WrapToken(int tok_id, byte[] sessionKey, MessageProp msgProp, int keyUsage,
             boolean cantVerify, EncryptionKey subkey) {
      super(sessionKey, msgProp, keyUsage, subkey);
      // Any other ID gives wrapMode 0; decodeToken checks the ID inside the token bytes, not this
      // field.
      this.wrapMode = tok_id == WRAP_ID_V2 ? 2 : tok_id == WRAP_ID_V1 ? 1 : 0;
      this.cantVerify = cantVerify;
   }

   /** The plain data of the decoded token. */
   byte[] getData() {
      return data;
   }

   /**
    * Decodes an RFC 4121 Wrap token (section 4.2.6.2): the 16-byte header,
    * then the rest, rotated right by RRC.
    */
   MessageToken decodeToken(byte[] token) throws GSSException {
      // The || chain stops at the length test, so readShort and token[3] are read only once at
      // least 16 bytes are known to exist.
      if (token == null || token.length < HEADER_SIZE
          || readShort(token, 0) != WRAP_ID_V2
          || (token[3] & 0xFF) != 0xFF) {
         I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                                         "not an RFC 4121 Wrap token");
      }
      boolean sealed = (token[2] & FLAG_SEALED) != 0;
      // EC and RRC are unsigned 16-bit values, 0 to 65535.
      int ec = readShort(token, 4);
      int rrc = readShort(token, 6);

      // Undo the right rotation of what follows the header.
      int length = token.length - HEADER_SIZE;
      byte[] rest = new byte[length];
      // RRC may exceed the length, so it is reduced modulo length; a header-only token skips the
      // modulo, which would divide by zero, and gets an empty rest.
      int shift = length == 0 ? 0 : rrc % length;
      // Example from the test token: the 9 bytes after the header, with RRC 3, are
      // 9,9,9,h,e,l,l,o,9. This copy moves the last 6 bytes to the front and the next appends the
      // first three 9s, giving hello followed by four 9s.
      System.arraycopy(token, HEADER_SIZE + shift, rest, 0, length - shift);
      System.arraycopy(token, HEADER_SIZE, rest, length - shift, shift);

      if (sealed) {
         byte[] plain = decrypt(rest);
         // The encrypted header copy has its RRC set to zero.
         byte[] header = Arrays.copyOf(token, HEADER_SIZE);
         // Zeroing bytes 6-7 in a copy of the received header makes it comparable with the
         // encrypted copy; the flags, EC and bytes 8-15 must match exactly.
         header[6] = header[7] = 0;
         // Plain text is data, then EC filler bytes, then the 16-byte header copy; for example, 37
         // plain bytes with EC 4 leave 17 data bytes.
         int dataLength = plain.length - ec - HEADER_SIZE;
         // When dataLength is at least 0, plain holds at least 16 bytes, so copyOfRange is reached
         // only with a valid start index.
         if (dataLength < 0 || !Arrays.equals(header, Arrays.copyOfRange(
                plain, plain.length - HEADER_SIZE, plain.length))) {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                                            "the header copy does not match");
         }
         data = Arrays.copyOf(plain, dataLength);
      }
      else {
         // Here EC counts the checksum bytes after the data; in the test token, length 9 with EC 4
         // leaves 5 data bytes.
         if (length < ec) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                                            "the token is shorter than its checksum");
         }
         // The AES types compute no separate checksum, so the one that
         // follows the data can't be verified.
         if (!cantVerify) {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                                            "the checksum can't be verified");
         }
         data = Arrays.copyOf(rest, length - ec);
      }
      // Set only after a successful decode; QOP is always reported as 0.
      msgProp.setPrivacy(sealed);
      msgProp.setQOP(0);
      return this;
   }

   // Reads a 2-byte big-endian field of the header.
   private static int readShort(byte[] token, int offset) {
      // For example, bytes 0x05 and 0x04 give 0x0504.
      return (token[offset] & 0xFF) << 8 | token[offset + 1] & 0xFF;
   }

   // Decrypts with the subkey, else the session key, whose type follows
   // from its length.
   private byte[] decrypt(byte[] cipher) throws GSSException {
      byte[] key = subkey != null ? subkey.getBytes() : sessionKey;
      // Without a subkey the type comes from the key length alone: 16 bytes give 17, 32 bytes give
      // 18, and any other length gives 0, which the else branch rejects.
      int type = subkey != null ? subkey.getEType()
         : key.length == 16 ? 17 : key.length == 32 ? 18 : 0;
      // The else branch always throws, so encryption is set before it is used.
      EncryptionBase encryption = null;
      if (type == 17) {
         encryption = new Aes128CtsHmacSha1();
      }
      else if (type == 18) {
         encryption = new Aes256CtsHmacSha1();
      }
      else {
         I18NException.throwGSSException(GSSException.FAILURE, 0,
                                         "unsupported encryption type {0}",
                                         new Integer[] { type });
      }
      try {
         encryption.decrypt(cipher, key, keyUsage);
      }
      catch (KrbException e) {
         // KrbApErrException and KrbCryptoException both extend KrbException, so either becomes
         // BAD_MIC, with the Kerberos code as the minor status.
         I18NException.throwGSSException(GSSException.BAD_MIC, e.returnCode(),
                                         "{0}", new String[] { e.toString() });
      }
      // decrypt returns nothing; the plain text is fetched afterwards from the same object, so
      // this call must follow it.
      return encryption.decryptedData(cipher);
   }
}
