/*
 * Static helpers that pack and unpack 16- and 32-bit integers in either byte order, compare byte
 * ranges and print a hex dump with a text column. Each byte is masked to 0..255 before it is
 * combined, so Java's signed bytes do not sign-extend into results. Only compareBytes checks its
 * ranges; the others let an index past the array end raise ArrayIndexOutOfBoundsException.
 */
package unnamed;

import java.io.PrintStream;

public class ByteUtil {
   // 0 if equal, else the 1-based position of the first difference; -1 or -2 if a range is out of bounds
   public static int compareBytes(byte[] first, int firstOffset, byte[] second, int secondOffset, int length) {
      // Both range checks run before any byte is compared, so -1 wins when both ranges overflow.
      // Example: {1,2,3} against {1,5,3} with length 3 returns 2.
      if (firstOffset + length > first.length) {
         return -1;
      }

      if (secondOffset + length > second.length) {
         return -2;
      }

      for(int index = 0; index < length; ++index) {
         if (first[index + firstOffset] != second[index + secondOffset]) {
            return index + 1;
         }
      }

      return 0;
   }

   public static int readInt(byte[] source, int offset, boolean littleEndian) {
      // Big-endian unless littleEndian is set. The top byte times 16777216 wraps past
      // Integer.MAX_VALUE, which yields the two's-complement value: bytes 00 00 01 02 give 258,
      // and FF FF FF FF give -1.
      return !littleEndian ? (source[offset + 3] & 255) + (source[offset + 2] & 255) * 256 + (source[offset + 1] & 255) * 65536 + (source[offset] & 255) * 16777216 : (source[offset] & 255) + (source[offset + 1] & 255) * 256 + (source[offset + 2] & 255) * 65536 + (source[offset + 3] & 255) * 16777216;
   }

   public static void writeInt(int value, byte[] target, int offset, boolean littleEndian) {
      // Masking widens the int to its unsigned 32-bit value, so -1 becomes 4294967295 and is
      // written as four FF bytes; the least significant byte goes to offset in little-endian mode
      // and to offset + 3 otherwise.
      long unsigned = value & 0xffffffffL;
      if (unsigned < 0L) {
         unsigned = 4294967296L - unsigned;
      }

      long rest;
      if (littleEndian) {
         target[offset] = (byte)(unsigned % 256L);
         rest = unsigned / 256L;
         target[offset + 1] = (byte)(rest % 256L);
         rest /= 256L;
         target[offset + 2] = (byte)(rest % 256L);
         rest /= 256L;
         target[offset + 3] = (byte)rest;
      } else {
         target[offset + 3] = (byte)(unsigned % 256L);
         rest = unsigned / 256L;
         target[offset + 2] = (byte)(rest % 256L);
         rest /= 256L;
         target[offset + 1] = (byte)(rest % 256L);
         target[offset] = (byte)(rest / 256L);
      }

   }

   public static short readShort(byte[] source, int offset, boolean littleEndian) {
      // The cast to short folds values of 32768 and above to negatives; big-endian bytes 12 34
      // give 4660, and FF FE give -2.
      return !littleEndian ? (short)((source[offset] & 255) * 256 + (source[offset + 1] & 255)) : (short)((source[offset] & 255) + (source[offset + 1] & 255) * 256);
   }

   public static void writeShort(short value, byte[] target, int offset, boolean littleEndian) {
      // Masking gives the unsigned 16-bit value, e.g. -2 becomes 65534, which is written as FF FE
      // in big-endian order.
      int unsigned = value & 0xffff;
      if (unsigned < 0) {
         unsigned = 65536 - unsigned;
      }

      if (littleEndian) {
         target[offset] = (byte)(unsigned % 256);
         target[offset + 1] = (byte)(unsigned / 256);
      } else {
         target[offset] = (byte)(unsigned / 256);
         target[offset + 1] = (byte)(unsigned % 256);
      }

   }

   public static void hexDump(byte[] data, int offset, int length, String title) {
      hexDump(System.out, data, offset, length, title);
   }

   /**
    * Prints the title, then one row per 16 bytes: lowercase two-digit hex with an extra space
    * before each group of four, padded to 40 columns, followed by that row's characters.
    */
   public static void hexDump(PrintStream stream, byte[] data, int offset, int length, String title) {
      int column = 0;
      StringBuffer text = new StringBuffer();
      stream.print(title);

      for(int index = 0; index < length; ++index) {
         // At each row start, including index 0, the previous row is padded to 40 columns and its
         // text printed, so the first hex row begins on the line after the title.
         if (index % 16 == 0) {
            while(true) {
               if (column >= 40) {
                  stream.println(text.toString());
                  column = 0;
                  text = new StringBuffer();
                  break;
               }

               stream.print(" ");
               ++column;
            }
         } else if (index % 4 == 0) {
            stream.print(" ");
            ++column;
         }

         int value = data[offset + index] & 255;
         if (value < 16) {
            stream.print("0");
         }

         // Bytes below 32, 127 and 255 show as a dot; every other byte, including 128..254, is
         // appended as the char of that code.
         if (value >= 32 && value != 255 && value != 127) {
            text.append((char)value);
         } else {
            text.append(".");
         }

         stream.print(Integer.toString(value, 16));
         column += 2;
      }

      // Pads and flushes the last row; with length 0 the output is the title followed by 40 spaces
      // and a line end.
      while(column < 40) {
         stream.print(" ");
         ++column;
      }

      stream.println(text.toString());
   }

   public static void print(String text) {
      System.out.print(text);
   }

   public static void printLine(String text) {
      System.out.println(text);
   }
}
