/*
 * Computes SHA-1 incrementally and keeps no fields, so one instance can serve many states. init
 * loads the starting words and zeroes the count, update packs bytes into the block and calls
 * compress after each 64th byte, and digest pushes the padding through update before writing the
 * five words. The caller's array needs at least 22 entries and carries one hash at a time.
 */
package unnamed;

// SHA-1, its whole running state in the caller's array:
// state[0..4] the chaining words, state[5] the byte count, state[6..21] the block being filled, big-endian
public class HashState {
   public void init(int[] state) {
      state[0] = 0x67452301;
      state[1] = 0xefcdab89;
      state[2] = 0x98badcfe;
      state[3] = 0x10325476;
      state[4] = 0xc3d2e1f0;
      state[5] = 0;
   }

   public void update(int[] state, byte[] data, int offset, int length) {
      for(int index = 0; index < length; ++index) {
         // The count is post-incremented, so position is this byte's slot in the block, 0 to 63;
         // lengths are counted modulo 2^32 bytes.
         int position = state[5]++ & 63;
         int shift = 24 - 8 * (position & 3);
         // Shift 24 marks a word's first byte, so the word left over from the previous block is
         // cleared before bytes are ORed in; position 5, for example, lands in word 1 at shift 16.
         if (shift == 24) {
            state[6 + (position >> 2)] = 0;
         }

         state[6 + (position >> 2)] |= (data[offset + index] & 255) << shift;
         // A partial block waits in state[6..21] across calls and is compressed only once its 64th
         // byte arrives.
         if (position == 63) {
            compress(state);
         }
      }

   }

   public void digest(int[] state, byte[] out, int offset) {
      // The bit length is taken before the padding goes through update, so the padding's own bytes
      // are not counted.
      long bits = (state[5] & 0xffffffffL) * 8L;
      // This parses as ((55 - count) & 63), giving zeros up to 56 mod 64: a count of 3 gives 52
      // zeros and 61 bytes of padding, while a count of 56 gives 63 zeros and 72 bytes.
      byte[] padding = new byte[1 + (55 - state[5] & 63) + 8];
      padding[0] = -128;
      ByteUtil.writeInt((int)(bits >>> 32), padding, padding.length - 8, false);
      ByteUtil.writeInt((int)bits, padding, padding.length - 4, false);
      this.update(state, padding, 0, padding.length);

      // The padding has already completed the last block, so these words are final; the state is
      // not reset, so it needs init before reuse.
      for(int index = 0; index < 5; ++index) {
         ByteUtil.writeInt(state[index], out, offset + 4 * index, false);
      }

   }

   /**
    * Expands the 16 block words to 80, then runs four groups of 20 rounds and adds the result onto
    * the chaining words.
    */
   private static void compress(int[] state) {
      int[] words = new int[80];
      System.arraycopy(state, 6, words, 0, 16);

      for(int round = 16; round < 80; ++round) {
         words[round] = Integer.rotateLeft(words[round - 3] ^ words[round - 8] ^ words[round - 14] ^ words[round - 16], 1);
      }

      int a = state[0];
      int b = state[1];
      int c = state[2];
      int d = state[3];
      int e = state[4];

      for(int round = 0; round < 80; ++round) {
         int mixed;
         if (round < 20) {
            mixed = (b & c | ~b & d) + 0x5a827999;
         } else if (round < 40) {
            mixed = (b ^ c ^ d) + 0x6ed9eba1;
         } else if (round < 60) {
            mixed = (b & c | b & d | c & d) + 0x8f1bbcdc;
         } else {
            mixed = (b ^ c ^ d) + 0xca62c1d6;
         }

         int next = Integer.rotateLeft(a, 5) + mixed + e + words[round];
         e = d;
         d = c;
         c = Integer.rotateLeft(b, 30);
         b = a;
         a = next;
      }

      state[0] += a;
      state[1] += b;
      state[2] += c;
      state[3] += d;
      state[4] += e;
   }
}
