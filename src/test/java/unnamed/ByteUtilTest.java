/*
 * Checks ByteUtil's int and short readers and writers in both byte orders, compareBytes' return
 * codes, hexDump's text layout, and SessionCrypto.writeInt. A true flag means little-endian:
 * writing 0x89abcdef at offset 1 gives 00 ef cd ab 89.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class ByteUtilTest {
   private static final HexFormat HEX = HexFormat.of();

   @Test
   void byteOrder() {
      byte[] buffer = new byte[5];
      ByteUtil.writeInt(0x89abcdef, buffer, 1, true);
      assertEquals("00efcdab89", HEX.formatHex(buffer));
      assertEquals(0x89abcdef, ByteUtil.readInt(buffer, 1, true));
      ByteUtil.writeInt(0x89abcdef, buffer, 1, false);
      assertEquals("0089abcdef", HEX.formatHex(buffer));
      assertEquals(0x89abcdef, ByteUtil.readInt(buffer, 1, false));

      // Only two bytes are written, so cd ef from the previous write stay at indexes 3 and 4.
      ByteUtil.writeShort((short)0x89ab, buffer, 1, true);
      assertEquals("00ab89cdef", HEX.formatHex(buffer));
      assertEquals((short)0x89ab, ByteUtil.readShort(buffer, 1, true));
      ByteUtil.writeShort((short)0x89ab, buffer, 1, false);
      assertEquals("0089abcdef", HEX.formatHex(buffer));
      assertEquals((short)0x89ab, ByteUtil.readShort(buffer, 1, false));

      // SessionCrypto.writeInt writes little-endian and returns 0 when four bytes fit, but returns
      // 1 for a 3-byte array.
      assertEquals(0, SessionCrypto.writeInt(0x01020304, buffer, 1));
      assertEquals("0004030201", HEX.formatHex(buffer));
      assertEquals(1, SessionCrypto.writeInt(0x01020304, new byte[3], 0));
   }

   @Test
   void compareBytes() {
      byte[] first = HEX.parseHex("0102030405");
      byte[] second = HEX.parseHex("ff0102ff04");
      assertEquals(0, ByteUtil.compareBytes(first, 0, second, 1, 2));
      assertEquals(3, ByteUtil.compareBytes(first, 0, second, 1, 4));
      assertEquals(-1, ByteUtil.compareBytes(first, 2, second, 0, 4));
      // This range ends one index past the end of second, so the expected -2 depends on
      // compareBytes returning at the first byte, where 01 differs from 02.
      assertEquals(-2, ByteUtil.compareBytes(first, 0, second, 2, 4));
   }

   @Test
   void hexDumpLayout() {
      byte[] data = HEX.parseHex("4142434445464748494a4b4c4d4e4f50007fff7e");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ByteUtil.hexDump(new PrintStream(out, true), data, 0, data.length, "T");
      // Splitting on \R accepts any line break, so the test holds whatever line separator the
      // platform uses.
      String[] lines = out.toString().split("\\R");
      // The title is padded to 40 columns, and the ASCII text starts at column 40 on every line,
      // since 35 hex characters plus 5 spaces, or 8 plus 32, both come to 40; 00, 7f and ff show
      // as dots.
      assertArrayEquals(new String[]{
         "T" + " ".repeat(40),
         "41424344 45464748 494a4b4c 4d4e4f50" + " ".repeat(5) + "ABCDEFGHIJKLMNOP",
         "007fff7e" + " ".repeat(32) + "...~"}, lines);
   }
}
