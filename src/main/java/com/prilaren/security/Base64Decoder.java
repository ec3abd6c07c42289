/*
 * Decodes standard Base64 text into bytes after dropping every character that is neither in the
 * alphabet nor '='. DECODE_TABLE maps each ASCII alphabet character to its 6-bit value. decode
 * sizes the output from the length and trailing padding, unpacks every four-character group but
 * the last in a loop, and decodes the last group according to its padding.
 */
package com.prilaren.security;

import java.util.Arrays;

public class Base64Decoder {
   private static final char[] ALPHABET =
         "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
               .toCharArray();
   private static final byte[] DECODE_TABLE;
   private static final int[] DECODE_INDEX = new int[256];

   static {
      Arrays.fill(DECODE_INDEX, -1);
      for (int i = 0, iS = ALPHABET.length; i < iS; i++) {
         DECODE_INDEX[ALPHABET[i]] = i;
      }
      DECODE_INDEX['='] = 0;

      // 128 entries cover ASCII; 0xFF marks every character outside the alphabet, '=' included,
      // while 'A'..'Z' get 0 to 25, 'a'..'z' 26 to 51, '0'..'9' 52 to 61, '+' 62 and '/' 63.
      DECODE_TABLE = new byte[0x80];
      for (int i = 0; i < 0x80; i++) {
         DECODE_TABLE[i] = (byte) 0xFF;
      }
      for (int i = 'A'; i <= 'Z'; i++)
         DECODE_TABLE[i] = (byte) (0 + (i - 'A'));
      for (int i = 'a'; i <= 'z'; i++)
         DECODE_TABLE[i] = (byte) (26 + (i - 'a'));
      for (int i = '0'; i <= '9'; i++)
         DECODE_TABLE[i] = (byte) (52 + (i - '0'));

      DECODE_TABLE['+'] = 62;
      DECODE_TABLE['/'] = 63;
   }

   public static byte[] decode(String encoded) {
      // After stripping, inputs under four characters give an empty array.
      encoded = stripInvalid(encoded);
      int len = encoded.length();
      if (len < 4) {
         return new byte[0];
      }
      // Three bytes per four characters, less one per trailing '=': a length-8 input ending in
      // "==" gives 6 - 2 = 4 bytes.
      int len2 = (len / 4) * 3;
      byte output[];
      if (encoded.charAt(len - 2) == '=') {
         output = new byte[len2 - 2];
      } else if (encoded.charAt(len - 1) == '=') {
         output = new byte[len2 - 1];
      } else {
         output = new byte[len2];
      }

      // Stops before the last group, which the padding branches below decode; each group packs
      // four 6-bit values into three bytes, so 19, 22, 5, 46 give 19<<2|22>>4 = 77, (22<<4|5>>2) &
      // 0xFF = 97 and (5<<6|46) & 0xFF = 110.
      for (int i = 0, j = 0; i < len - 4; i += 4, j += 3) {
         byte i1 = DECODE_TABLE[encoded.charAt(i)];
         byte i2 = DECODE_TABLE[encoded.charAt(i + 1)];
         byte i3 = DECODE_TABLE[encoded.charAt(i + 2)];
         byte i4 = DECODE_TABLE[encoded.charAt(i + 3)];

         output[j] = (byte) (i1 << 2 | i2 >> 4);
         output[j + 1] = (byte) (i2 << 4 | i3 >> 2);
         output[j + 2] = (byte) (i3 << 6 | i4);
      }

      // Two '=' leave one byte built from the first two values, one '=' leaves two bytes from
      // three values, and with no padding all four values fill the last three bytes.
      if (encoded.charAt(len - 2) == '=') {
         byte i1 = DECODE_TABLE[encoded.charAt(len - 4)];
         byte i2 = DECODE_TABLE[encoded.charAt(len - 3)];
         output[output.length - 1] = (byte) (i1 << 2 | i2 >> 4);
      } else if (encoded.charAt(len - 1) == '=') {
         byte i1 = DECODE_TABLE[encoded.charAt(len - 4)];
         byte i2 = DECODE_TABLE[encoded.charAt(len - 3)];
         byte i3 = DECODE_TABLE[encoded.charAt(len - 2)];
         output[output.length - 2] = (byte) (i1 << 2 | i2 >> 4);
         output[output.length - 1] = (byte) (i2 << 4 | i3 >> 2);
      } else {
         byte i1 = DECODE_TABLE[encoded.charAt(len - 4)];
         byte i2 = DECODE_TABLE[encoded.charAt(len - 3)];
         byte i3 = DECODE_TABLE[encoded.charAt(len - 2)];
         byte i4 = DECODE_TABLE[encoded.charAt(len - 1)];
         output[output.length - 3] = (byte) (i1 << 2 | i2 >> 4);
         output[output.length - 2] = (byte) (i2 << 4 | i3 >> 2);
         output[output.length - 1] = (byte) (i3 << 6 | i4);
      }
      return output;
   }

   private static String stripInvalid(String encoded) {
      StringBuffer buffer = new StringBuffer();
      int len = encoded.length();
      for (int i = 0; i < len; i++) {
         // Characters at or above 0x80 are dropped before the byte cast, which would otherwise
         // wrap them into the table's index range.
         if (encoded.charAt(i) < 0x80 && isBase64Char((byte) encoded.charAt(i))) {
            buffer.append(encoded.charAt(i));
         }
      }
      return buffer.toString();
   }

   private static boolean isBase64Char(byte base64char) {
      // '=' passes here although its table entry is 0xFF, so padding survives stripping.
      if (base64char == '=') return true;
      return base64char >= 0 && base64char < 0x80 && DECODE_TABLE[base64char] != (byte) 0xFF;
   }
}
