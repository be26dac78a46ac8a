/*
 * Provides a WrapToken whose encrypted content is read from an InputStream instead of a byte
 * array. The constructor hands every other argument to WrapToken and requires a non-null stream.
 * readToken accepts only wrap mode 2, reads the stream to its end and passes the bytes to
 * decodeToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken extends WrapToken
{

   private InputStream tokenStream;

   /**
    * Message texts are selected by index: 0 for a null stream, 1 for an unsupported wrap mode, and
    * 2 for a read failure.
    */
   private static final String[] messages = new String[] {
      decode(""),
      decode(""),
      decode(""),
   };

   /**
    * Constructs a token that reads its data from the given stream.
    */
   protected StreamWrapToken (int tok_id,
                              byte [] sessionKey,
                              InputStream stream,
                              MessageProp msgProp,
                              int keyUsage,
                              boolean cantVerify,
                              EncryptionKey subkey)
   throws GSSException
   {
      // The superclass constructor runs first, as the language requires, so its work is done even
      // when the stream then turns out to be null.
      super (tok_id, sessionKey, msgProp, keyUsage, cantVerify, subkey);
      
      if (stream != null)
         this.tokenStream = stream;
      else
         I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
   }


   @Override
   MessageToken readToken()
      throws GSSException
   {
        // wrapMode is inherited from the superclass; any value other than 2 raises FAILURE with
        // the value as the message argument.
        if (wrapMode != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            messages[1],
                                            new Integer [] { new Integer(wrapMode) });
        }

        byte [] enc_part = null;
        try {
            // Blocks until end of stream and does not close it. The caller keeps ownership of the
            // stream.
            enc_part = tokenStream.readAllBytes();
        }
        catch (IOException ioe) {
            // The IOException itself is not passed on; only a fixed message is reported.
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            messages[2]);
        }
        return decodeToken(enc_part);
   }

   // Decodes an obfuscated string literal
   private static String decode(String s)
   {
      char[] buf = s.toCharArray();
      // Each character is XORed in place with a key chosen by its position modulo 5, and the
      // result is interned.
      for (int i = 0; i < buf.length; i++) {
         switch (i % 5) {
            case 0: buf[i] ^= 21; break;
            case 1: buf[i] ^= 66; break;
            case 2: buf[i] ^= 112; break;
            case 3: buf[i] ^= 40; break;
            default: buf[i] ^= 112; break;
         }
      }
      return new String(buf).intern();
   }
}
