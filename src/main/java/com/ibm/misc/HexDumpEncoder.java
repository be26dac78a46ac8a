/*
 * Turns a byte array into text lines of 16 bytes each. A line holds a four-digit hex offset, the
 * bytes as two-digit hex, then the bytes from 0x20 to 0x7E as characters, with '.' for all others.
 * An empty array gives an empty string.
 */
package com.ibm.misc;

/**
 * Writes bytes as a hex dump: 16 bytes a line, each line the offset, the
 * bytes in hex and the printable characters among them.
 */
public class HexDumpEncoder
{
   public String encodeBuffer(byte[] data) {
      StringBuilder dump = new StringBuilder();
      for (int offset = 0; offset < data.length; offset += 16) {
         int end = Math.min(offset + 16, data.length);
         dump.append(String.format("%04X: ", offset));
         StringBuilder text = new StringBuilder();
         for (int i = offset; i < offset + 16; i++) {
            if (i < end) {
               int b = data[i] & 0xFF;
               dump.append(String.format("%02X ", b));
               text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
            }
            else {
               dump.append("   ");
            }
         }
         dump.append(' ').append(text).append('\n');
      }
      return dump.toString();
   }
}
