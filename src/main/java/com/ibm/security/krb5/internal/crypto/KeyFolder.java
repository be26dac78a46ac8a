/*
 * Computes the n-fold of a fixed constant: fold(n) returns n bytes, whether n is larger or smaller
 * than the constant.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * The n-fold operation of RFC 3961 section 5.1, which stretches or shrinks
 * a key constant to the block size.
 */
public final class KeyFolder
{
   private final byte[] constant;

   public KeyFolder(byte[] constant) {
      this.constant = constant;
   }

   /**
    * Returns the n-fold of the constant, n counted in bytes: copies of the
    * constant, each rotated 13 bits further right than the one before,
    * fill the least common multiple of n and the constant's length; that is
    * cut into n-byte blocks, which are added with end-around carry.
    */
   public byte[] fold(int n) {
      int k = constant.length;
      int bits = k * 8;
      // The constant must not be empty, since k divides below. Dividing before multiplying keeps
      // the product small; k = 6 and n = 8 give gcd 2 and lcm 24, so four copies.
      int lcm = n / gcd(n, k) * k;
      int[] sum = new int[n];
      for (int copy = 0; copy < lcm / k; copy++) {
         // Copy c is rotated right by 13c bits modulo the constant's bit length; for a 48-bit
         // constant the shifts are 0, 13, 26 and 39.
         int shift = (13 * copy) % bits;
         for (int bit = 0; bit < bits; bit++) {
            // Bit 0 is the high bit of byte 0, and output bit b takes input bit b minus shift,
            // which is a right rotation.
            int from = (bit - shift + bits) % bits;
            if ((constant[from / 8] & (0x80 >>> (from % 8))) != 0) {
               // Copy c starts at byte c*k of the long string, and % n folds that position into
               // the n-byte sum without building the string.
               sum[(copy * k + bit / 8) % n] += 0x80 >>> (bit % 8);
            }
         }
      }
      int carry = 0;
      // Each pass adds carries from right to left. The carry out of byte 0 enters byte n-1 on the
      // next pass, and passes repeat until no carry is left.
      do {
         for (int i = n - 1; i >= 0; i--) {
            sum[i] += carry;
            carry = sum[i] >>> 8;
            sum[i] &= 0xFF;
         }
      } while (carry != 0);
      byte[] folded = new byte[n];
      for (int i = 0; i < n; i++) {
         folded[i] = (byte) sum[i];
      }
      return folded;
   }

   private static int gcd(int a, int b) {
      return b == 0 ? a : gcd(b, a % b);
   }
}
