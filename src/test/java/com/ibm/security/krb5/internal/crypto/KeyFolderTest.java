/*
 * Checks KeyFolder against known n-fold vectors, given as ASCII constants and output sizes in
 * bits.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class KeyFolderTest
{
   /**
    * Converts bits to bytes for fold and renders the result as lowercase hex.
    */
   private static String fold(String constant, int bits) {
      byte[] input = constant.getBytes(StandardCharsets.US_ASCII);
      return HexFormat.of().formatHex(new KeyFolder(input).fold(bits / 8));
   }

   // RFC 3961 appendix A.1
   @Test
   void foldsTheRfc3961Vectors() {
      // Six bytes into eight: lcm 24, so four copies rotated 0, 13, 26 and 39 bits.
      assertEquals("be072631276b1955", fold("012345", 64));
      // Shrinking eight bytes into seven gives lcm 56 and eight copies.
      assertEquals("78a07b6caf85fa", fold("password", 56));
      assertEquals("bb6ed30870b7f0e0", fold("Rough Consensus, and Running Code", 64));
      assertEquals("59429585e66c284b061919421d2cd1ba90a53a4477", fold("password", 168));
      assertEquals("db3b0d8f0b061e603282b308a50841229ad798fab9540c1b",
                   fold("MASSACHVSETTS INSTITVTE OF TECHNOLOGY", 192));
      // A one-byte constant into 21 bytes needs 21 copies, each rotated 13 bits further, modulo 8.
      assertEquals("518a54a215a8452a518a54a215a8452a518a54a215", fold("Q", 168));
      // Eight bytes into sixteen take two copies that don't overlap, so no carries arise and the
      // first eight bytes are the constant unchanged.
      assertEquals("6b65726265726f737b9b5b2b93132b93", fold("kerberos", 128));
   }
}
