/*
 * Implements the RC4 stream cipher over a caller-owned 258-byte state array, so one instance can
 * serve several independent streams. keySchedule builds the 256-byte permutation from a key and
 * zeroes both indices. crypt then generates keystream from that state, XORs it into the data and
 * writes the indices back, so successive crypt calls continue one stream. Encrypting and
 * decrypting are the same operation. Both loops are unrolled, four steps per pass in keySchedule
 * and eight in crypt.
 */
package unnamed;

public class Rc4Cipher {
   // state[0] and state[1] hold the two indices, the permutation starts at state[2]
   public void keySchedule(byte[] state, byte[] key, int offset, int length) {
      // Key bytes are reused cyclically from offset up to offset + length; length must be at least
      // 1, because the wrap only happens when keyIndex equals that end.
      int keyIndex = offset;
      int end = length + offset;

      for(int i = 0; i < 256; ++i) {
         state[i + 2] = (byte)(i & 255);
      }

      state[0] = 0;
      state[1] = 0;
      int j = 0;

      for(int i = 0; i < 256; ++i) {
         // Because + binds tighter than &, this computes j = (S[i] + key byte + j) mod 256; e.g.
         // S[0] = 0, key byte 5 and j = 0 give j = 5, and S[0] and S[5] are then swapped.
         j = (state[i + 2] & 255) + (key[keyIndex] & 255) + j & 255;
         if (++keyIndex == end) {
            keyIndex = offset;
         }

         byte swap = state[i + 2];
         state[i + 2] = state[j + 2];
         state[j + 2] = swap;
         // The explicit ++i here and the loop's own ++i each advance one position, so every swap
         // handles the next i; the breaks stop a pass that would run past 255.
         if (++i >= 256) {
            break;
         }

         j = (state[i + 2] & 255) + (key[keyIndex] & 255) + j & 255;
         if (++keyIndex == end) {
            keyIndex = offset;
         }

         swap = state[i + 2];
         state[i + 2] = state[j + 2];
         state[j + 2] = swap;
         if (++i >= 256) {
            break;
         }

         j = (state[i + 2] & 255) + (key[keyIndex] & 255) + j & 255;
         if (++keyIndex == end) {
            keyIndex = offset;
         }

         swap = state[i + 2];
         state[i + 2] = state[j + 2];
         state[j + 2] = swap;
         if (++i >= 256) {
            break;
         }

         j = (state[i + 2] & 255) + (key[keyIndex] & 255) + j & 255;
         if (++keyIndex == end) {
            keyIndex = offset;
         }

         swap = state[i + 2];
         state[i + 2] = state[j + 2];
         state[j + 2] = swap;
      }

   }

   /**
    * Input and output may be the same array at the same offset, because each input byte is read
    * before its output slot is stored; updateKey uses it this way.
    */
   public void crypt(byte[] input, int inOffset, int length, byte[] output, int outOffset, byte[] state) {
      int remaining = length;
      // A zero length returns at once and leaves the saved indices unchanged.
      if (remaining != 0) {
         int i = state[0] & 255;
         int j = state[1] & 255;

         do {
            // One RC4 step: i = (i + 1) mod 256, j = (j + S[i]) mod 256, swap S[i] and S[j], and
            // the keystream byte is S[(S[i] + S[j]) mod 256]. si keeps the pre-swap S[i], so the
            // swap needs no temporary.
            i = i + 1 & 255;
            int si = state[i + 2] & 255;
            j = j + si & 255;
            state[i + 2] = state[j + 2];
            state[j + 2] = (byte)(si & 255);
            int sj = state[i + 2] & 255;
            int keyByte = state[(si + sj & 255) + 2] & 255;
            output[outOffset++] = (byte)(keyByte ^ input[inOffset++]);
            // Each of the first seven unrolled steps stops as soon as the count is used up; the
            // eighth step's decrement sits in the while test.
            if (--remaining == 0) {
               break;
            }

            i = i + 1 & 255;
            si = state[i + 2] & 255;
            j = j + si & 255;
            state[i + 2] = state[j + 2];
            state[j + 2] = (byte)(si & 255);
            sj = state[i + 2] & 255;
            keyByte = state[(si + sj & 255) + 2] & 255;
            output[outOffset++] = (byte)(keyByte ^ input[inOffset++]);
            if (--remaining == 0) {
               break;
            }

            i = i + 1 & 255;
            si = state[i + 2] & 255;
            j = j + si & 255;
            state[i + 2] = state[j + 2];
            state[j + 2] = (byte)(si & 255);
            sj = state[i + 2] & 255;
            keyByte = state[(si + sj & 255) + 2] & 255;
            output[outOffset++] = (byte)(keyByte ^ input[inOffset++]);
            if (--remaining == 0) {
               break;
            }

            i = i + 1 & 255;
            si = state[i + 2] & 255;
            j = j + si & 255;
            state[i + 2] = state[j + 2];
            state[j + 2] = (byte)(si & 255);
            sj = state[i + 2] & 255;
            keyByte = state[(si + sj & 255) + 2] & 255;
            output[outOffset++] = (byte)(keyByte ^ input[inOffset++]);
            if (--remaining == 0) {
               break;
            }

            i = i + 1 & 255;
            si = state[i + 2] & 255;
            j = j + si & 255;
            state[i + 2] = state[j + 2];
            state[j + 2] = (byte)(si & 255);
            sj = state[i + 2] & 255;
            keyByte = state[(si + sj & 255) + 2] & 255;
            output[outOffset++] = (byte)(keyByte ^ input[inOffset++]);
            if (--remaining == 0) {
               break;
            }

            i = i + 1 & 255;
            si = state[i + 2] & 255;
            j = j + si & 255;
            state[i + 2] = state[j + 2];
            state[j + 2] = (byte)(si & 255);
            sj = state[i + 2] & 255;
            keyByte = state[(si + sj & 255) + 2] & 255;
            output[outOffset++] = (byte)(keyByte ^ input[inOffset++]);
            if (--remaining == 0) {
               break;
            }

            i = i + 1 & 255;
            si = state[i + 2] & 255;
            j = j + si & 255;
            state[i + 2] = state[j + 2];
            state[j + 2] = (byte)(si & 255);
            sj = state[i + 2] & 255;
            keyByte = state[(si + sj & 255) + 2] & 255;
            output[outOffset++] = (byte)(keyByte ^ input[inOffset++]);
            if (--remaining == 0) {
               break;
            }

            i = i + 1 & 255;
            si = state[i + 2] & 255;
            j = j + si & 255;
            state[i + 2] = state[j + 2];
            state[j + 2] = (byte)(si & 255);
            sj = state[i + 2] & 255;
            keyByte = state[(si + sj & 255) + 2] & 255;
            output[outOffset++] = (byte)(keyByte ^ input[inOffset++]);
         } while(--remaining != 0);

         // Saving i and j lets the next call resume the keystream where this one stopped.
         state[0] = (byte)(i & 255);
         state[1] = (byte)(j & 255);
      }
   }
}
