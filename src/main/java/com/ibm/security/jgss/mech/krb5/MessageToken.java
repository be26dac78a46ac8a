/*
 * Holds the state that per-message tokens share: the raw session key, an optional subkey, the key
 * usage number handed to decryption, and the MessageProp that decoding fills in. Subclasses supply
 * readToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The base of the per-message tokens: the keys, the key usage and the
 * message properties that the token reports on.
 */
abstract class MessageToken
{
   final byte[] sessionKey;
   final MessageProp msgProp;
   final int keyUsage;
   /**
    * May be null; WrapToken.decrypt then falls back to sessionKey and infers the encryption type
    * from its length.
    */
   final EncryptionKey subkey;

   MessageToken(byte[] sessionKey, MessageProp msgProp, int keyUsage,
                EncryptionKey subkey) {
      this.sessionKey = sessionKey;
      this.msgProp = msgProp;
      this.keyUsage = keyUsage;
      this.subkey = subkey;
   }

   /** Reads the token and decodes it. */
   abstract MessageToken readToken() throws GSSException;
}
