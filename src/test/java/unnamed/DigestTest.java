/*
 * Compares HashState and Md5 with the JDK's MessageDigest for every length from 0 to 130. Each
 * message is fed in two update calls split at a third of its length, so partial blocks carry
 * across calls and the padding boundaries near 56 and 64 bytes are covered.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class DigestTest {
   @Test
   void matchesMessageDigestForEveryLengthFedInTwoParts() throws Exception {
      HashState sha1 = new HashState();
      // One 24-entry array holds either state, since init resets the fields each hash reads.
      int[] state = new int[24];
      byte[] data = new byte[130];
      for(int length = 0; length <= 130; ++length) {
         if (length > 0) {
            // Each pass sets one more byte, so every message is a prefix of the next.
            data[length - 1] = (byte)(length * 37);
         }
         int split = length / 3;
         byte[] sha1Digest = new byte[20];
         sha1.init(state);
         sha1.update(state, data, 0, split);
         sha1.update(state, data, split, length - split);
         sha1.digest(state, sha1Digest, 0);
         assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOf(data, length)), sha1Digest, "SHA-1 of " + length);

         byte[] md5Digest = new byte[16];
         Md5.init(state);
         Md5.update(state, data, 0, split);
         Md5.update(state, data, split, length - split);
         Md5.digest(state, md5Digest, 0);
         assertArrayEquals(MessageDigest.getInstance("MD5").digest(Arrays.copyOf(data, length)), md5Digest, "MD5 of " + length);
      }
   }
}
