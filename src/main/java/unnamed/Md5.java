/*
 * Computes MD5 with the same caller-owned state scheme as the SHA-1 code, but little-endian, with
 * four chaining words, 64 rounds and static methods. init, update and digest play the same parts,
 * and the array needs at least 21 entries.
 */
package unnamed;

// MD5, its whole running state in the caller's array:
// state[0..3] the chaining words, state[4] the byte count, state[5..20] the block being filled, little-endian
public class Md5 {
   /**
    * Holds four rotation amounts for each group of 16 rounds; round 21, for example, is in group 1
    * with 21 & 3 = 1, so it uses SHIFTS[5], which is 9.
    */
   private static final int[] SHIFTS = new int[]{7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
   private static final int[] SINES = new int[64];

   static {
      // Each entry is 2^32 times |sin(i + 1)|, truncated through long to its low 32 bits;
      // StrictMath keeps the result the same on every platform.
      for(int index = 0; index < 64; ++index) {
         SINES[index] = (int)(long)(4294967296.0 * StrictMath.abs(StrictMath.sin(index + 1)));
      }

   }

   public static void init(int[] state) {
      state[0] = 0x67452301;
      state[1] = 0xefcdab89;
      state[2] = 0x98badcfe;
      state[3] = 0x10325476;
      state[4] = 0;
   }

   public static void update(int[] state, byte[] data, int offset, int length) {
      for(int index = 0; index < length; ++index) {
         int position = state[4]++ & 63;
         // Shift 0 marks a word's first byte, which is its lowest byte here, so the stale word is
         // cleared at that point.
         int shift = 8 * (position & 3);
         if (shift == 0) {
            state[5 + (position >> 2)] = 0;
         }

         state[5 + (position >> 2)] |= (data[offset + index] & 255) << shift;
         if (position == 63) {
            compress(state);
         }
      }

   }

   public static void digest(int[] state, byte[] out, int offset) {
      long bits = (state[4] & 0xffffffffL) * 8L;
      // This uses the same padding formula as SHA-1: the total reaches 56 mod 64 before the 8-byte
      // length.
      byte[] padding = new byte[1 + (55 - state[4] & 63) + 8];
      padding[0] = -128;
      // The low word of the bit count goes first, since the length is little-endian.
      ByteUtil.writeInt((int)bits, padding, padding.length - 8, true);
      ByteUtil.writeInt((int)(bits >>> 32), padding, padding.length - 4, true);
      update(state, padding, 0, padding.length);

      for(int index = 0; index < 4; ++index) {
         ByteUtil.writeInt(state[index], out, offset + 4 * index, true);
      }

   }

   private static void compress(int[] state) {
      int a = state[0];
      int b = state[1];
      int c = state[2];
      int d = state[3];

      for(int round = 0; round < 64; ++round) {
         int mixed;
         int word;
         if (round < 16) {
            mixed = b & c | ~b & d;
            word = round;
         } else if (round < 32) {
            mixed = d & b | ~d & c;
            // Precedence makes this (5 * round + 1) & 15, so round 16 reads word 1; likewise round
            // 32 reads word 5 and round 48 reads word 0.
            word = 5 * round + 1 & 15;
         } else if (round < 48) {
            mixed = b ^ c ^ d;
            word = 3 * round + 5 & 15;
         } else {
            mixed = c ^ (b | ~d);
            word = 7 * round & 15;
         }

         // The words rotate one place each round, and only b receives the newly mixed value.
         int next = d;
         d = c;
         c = b;
         b += Integer.rotateLeft(a + mixed + SINES[round] + state[5 + word], SHIFTS[(round >> 4) * 4 + (round & 3)]);
         a = next;
      }

      state[0] += a;
      state[1] += b;
      state[2] += c;
      state[3] += d;
   }
}
