/*
 * Tests StreamWrapToken through readToken and getData. A null stream and the older token ID are
 * refused with FAILURE, a token whose bytes carry another ID with DEFECTIVE_TOKEN, and an unsealed
 * token is accepted only when cantVerify is true. The last test delivers the token through a
 * stream that reports nothing available and returns at most four bytes a read, and the token must
 * still come out whole.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

class StreamWrapTokenTest
{
   /**
    * A 16-byte key; no token in these tests is sealed.
    */
   private static final byte[] KEY = new byte[16];

   // An unsealed RFC 4121 Wrap token: data "hello", a 4-byte checksum,
   // the nine bytes after the header rotated right by RRC 3.
   private static final byte[] UNSEALED = {
      0x05, 0x04, 0x00, (byte) 0xFF, 0x00, 0x04, 0x00, 0x03,
      0, 0, 0, 0, 0, 0, 0, 1,
      9, 9, 9, 'h', 'e', 'l', 'l', 'o', 9 };

   /**
    * Builds a token over the given bytes with key usage 24 and no subkey. In UNSEALED, bytes 0-1
    * give ID 0x0504, flags 0 mark it unsealed, byte 3 is the filler, EC is 4 and RRC is 3.
    */
   private static StreamWrapToken token(int tokId, byte[] bytes, MessageProp prop,
                                        boolean cantVerify) throws GSSException {
      return new StreamWrapToken(tokId, KEY, new ByteArrayInputStream(bytes), prop,
                                 24, cantVerify, null);
   }

   /**
    * Fails the test unless call throws GSSException, and returns that exception's major code.
    */
   private static int major(org.junit.jupiter.api.function.Executable call) {
      return assertThrows(GSSException.class, call).getMajor();
   }

   @Test
   void refusesAMissingStreamAndTheOlderFormat() {
      // The null stream is refused by the constructor itself, before any read.
      assertEquals(GSSException.FAILURE, major(() -> new StreamWrapToken(
         0x0504, KEY, null, new MessageProp(true), 24, false, null)));
      // The constructor gets ID 0x0201 while the bytes still carry 0x0504, so the refusal comes
      // from the argument.
      assertEquals(GSSException.FAILURE, major(() -> token(
         0x0201, UNSEALED, new MessageProp(true), true).readToken()));
   }

   @Test
   void refusesAWrongTokenId() {
      byte[] bytes = UNSEALED.clone();
      // The bytes now read 0x0505 while the constructor still gets 0x0504, so the mismatch lies in
      // the token.
      bytes[1] = 0x05;
      assertEquals(GSSException.DEFECTIVE_TOKEN, major(() -> token(
         0x0504, bytes, new MessageProp(true), true).readToken()));
   }

   @Test
   void takesUnsealedDataOnlyUnverified() throws GSSException {
      // Privacy starts true, so the later assertFalse shows readToken set it from the flags byte.
      MessageProp prop = new MessageProp(true);
      StreamWrapToken unverified = token(0x0504, UNSEALED, prop, true);
      assertSame(unverified, unverified.readToken());
      assertArrayEquals("hello".getBytes(), unverified.getData());
      assertFalse(prop.getPrivacy());
      // The same bytes with cantVerify false fail with BAD_MIC.
      assertEquals(GSSException.BAD_MIC, major(() -> token(
         0x0504, UNSEALED, new MessageProp(true), false).readToken()));
   }

   @Test
   void readsATokenThatArrivesInPieces() throws GSSException {
      // Like a socket: nothing counts as available, a few bytes come a read.
      InputStream stream = new FilterInputStream(new ByteArrayInputStream(UNSEALED)) {
         @Override
         public int available() {
            return 0;
         }

         @Override
         public int read(byte[] b, int off, int len) throws IOException {
            // Capping each read at 4 bytes spreads the 25-byte token over seven reads.
            return super.read(b, off, Math.min(len, 4));
         }
      };
      StreamWrapToken token = new StreamWrapToken(0x0504, KEY, stream,
         new MessageProp(true), 24, true, null);
      token.readToken();
      assertArrayEquals("hello".getBytes(), token.getData());
   }
}
