/*
 * Derives session and licensing keys from two random values and a 48-byte secret, signs payloads
 * with them, and refreshes a key in place. Each derivation step hashes a short prefix, secret
 * bytes and the randoms with HashState, then feeds the secret and that 20-byte digest to Md5,
 * writing 16 bytes per step. Results land in static fields, and every method reuses the same
 * static hash states and digest buffers, so one call must finish before another starts. deriveKeys
 * sets keyMode, which later calls to initSession and updateKey read.
 */
package unnamed;

public class SessionCrypto implements TableConstants, SessionBuffers {
   /**
    * 2 and 3 select full 16-byte keys; any other value selects 8-byte keys whose first three bytes
    * are fixed.
    */
   public static int keyMode;
   public static int marker;
   public static byte[] prefixA = new byte[]{65};
   public static byte[] prefixB = new byte[]{66, 66};
   public static byte[] prefixC = new byte[]{67, 67, 67};
   public static byte[][] prefixes = new byte[][]{prefixA, prefixB, prefixC};
   public static byte[] tagA = new byte[]{88};
   public static byte[] tagB = new byte[]{89, 89};
   public static byte[] tagC = new byte[]{90, 90, 90};
   public static byte[][] tags = new byte[][]{tagA, tagB, tagC};
   public static byte[] sha1Digest = new byte[20];
   public static byte[] md5Digest = new byte[16];
   /**
    * Three 16-byte Md5 outputs; deriveKeys returns this very array when keysOnly is set, and
    * initSession overwrites it in place.
    */
   public static byte[] derivedKeys = new byte[48];
   /**
    * Filled by the second round of deriveKeys; bytes 16..31 and 32..47 seed sendKey and recvKey,
    * and signPayload uses its first 8 bytes as the MAC key.
    */
   public static byte[] sessionKeyBlob = new byte[48];
   public static SizedBuffer sendKey = new SizedBuffer(16);
   /**
    * Together with recvKeyCopy, receives the first length bytes of the matching key at the end of
    * a full derivation.
    */
   public static SizedBuffer sendKeyCopy = new SizedBuffer(16);
   public static SizedBuffer recvKey = new SizedBuffer(16);
   public static SizedBuffer recvKeyCopy = new SizedBuffer(16);
   public static int[] md5State = new int[24];
   public static int[] sha1State = new int[24];
   /**
    * Sized like an Rc4Cipher state: two index bytes plus a 256-byte permutation.
    */
   public static byte[] tableBufA = new byte[258];
   public static byte[] tableBufB = new byte[258];
   public static SizedBuffer licensingMacKey = new SizedBuffer(16);
   public static SizedBuffer licensingEncryptionKey = new SizedBuffer(16);
   public static byte[] scratchBuffer = new byte[48];
   public static HashState hasher = new HashState();
   public static Md5 md5 = new Md5();
   public static int stage;

   /**
    * Material must hold at least 48 bytes, and each random is hashed as 32 bytes. The licensing
    * MAC key ends up as derivedKeys[0..15] and the encryption key as derivedKeys[16..31].
    */
   public static void initSession(byte[] firstRandom, byte[] secondRandom, byte[] material) {
      byte[] lowHalf = new byte[24];
      byte[] highHalf = new byte[24];
      int index = 0;

      // The first pass splits material into lowHalf, bytes 0..23, and highHalf, bytes 24..47.
      while(true) {
         if (index >= 24) {
            // Runs the first round with keysOnly set, hashing secondRandom before firstRandom; it
            // passes the current keyMode back in, so keyMode is unchanged.
            derivedKeys = deriveKeys(firstRandom, secondRandom, highHalf, lowHalf, true, keyMode);
            index = 0;

            while(true) {
               if (index >= 24) {
                  for(index = 0; index < 3; ++index) {
                     hasher.init(sha1State);
                     hasher.update(sha1State, prefixes[index], 0, index + 1);
                     hasher.update(sha1State, lowHalf, 0, 24);
                     hasher.update(sha1State, highHalf, 0, 24);
                     // This round hashes firstRandom before secondRandom, the reverse of
                     // deriveKeys.
                     hasher.update(sha1State, firstRandom, 0, 32);
                     hasher.update(sha1State, secondRandom, 0, 32);
                     hasher.digest(sha1State, sha1Digest, 0);
                     Md5.init(md5State);
                     Md5.update(md5State, lowHalf, 0, 24);
                     Md5.update(md5State, highHalf, 0, 24);
                     Md5.update(md5State, sha1Digest, 0, 20);
                     Md5.digest(md5State, derivedKeys, 16 * index);
                  }

                  // The final step replaces only bytes 16..31, with Md5 of those bytes and the
                  // randoms, second random before first.
                  Md5.init(md5State);
                  Md5.update(md5State, derivedKeys, 16, 16);
                  Md5.update(md5State, secondRandom, 0, 32);
                  Md5.update(md5State, firstRandom, 0, 32);
                  Md5.digest(md5State, derivedKeys, 16);

                  for(index = 0; index < 16; ++index) {
                     licensingMacKey.data[index] = derivedKeys[index];
                     licensingEncryptionKey.data[index] = derivedKeys[16 + index];
                  }

                  licensingMacKey.length = 16;
                  licensingEncryptionKey.length = 16;
                  return;
               }

               // The halves are reloaded from the first round's output because the next loop
               // overwrites derivedKeys while it still needs these bytes on every step.
               lowHalf[index] = derivedKeys[index];
               highHalf[index] = derivedKeys[24 + index];
               ++index;
            }
         }

         lowHalf[index] = material[index];
         highHalf[index] = material[24 + index];
         ++index;
      }
   }

   /**
    * Round one writes three blocks into derivedKeys, each Md5 of lowHalf, highHalf and the
    * HashState digest of prefix, lowHalf, highHalf, secondRandom and firstRandom; with keysOnly it
    * stops there. Otherwise round two hashes those 48 bytes with the tag prefixes into
    * sessionKeyBlob. The send and receive keys are then Md5 of blob bytes 16..31 and 32..47, each
    * followed by secondRandom and then firstRandom.
    */
   public static byte[] deriveKeys(byte[] firstRandom, byte[] secondRandom, byte[] highHalf, byte[] lowHalf, boolean keysOnly, int mode) {
      keyMode = mode;
      stage = 0;

      while(true) {
         // stage picks both the 1-, 2- or 3-byte prefix and the 16-byte slot, so stage 2 writes
         // derivedKeys[32..47].
         if (stage < 3) {
            hasher.init(sha1State);
            marker = 3;
            hasher.update(sha1State, prefixes[stage], 0, stage + 1);
            marker = 17;
            hasher.update(sha1State, lowHalf, 0, 24);
            marker = 21;
            hasher.update(sha1State, highHalf, 0, 24);
            marker = 68;
            hasher.update(sha1State, secondRandom, 0, 32);
            --marker;
            hasher.update(sha1State, firstRandom, 0, 32);
            marker = 34;
            hasher.digest(sha1State, sha1Digest, 0);
            Md5.init(md5State);
            Md5.update(md5State, lowHalf, 0, 24);
            Md5.update(md5State, highHalf, 0, 24);
            Md5.update(md5State, sha1Digest, 0, 20);
            Md5.digest(md5State, derivedKeys, 16 * stage);
            ++stage;
            continue;
         }

         // Returns the shared derivedKeys array itself, not a copy; a full derivation returns null
         // instead.
         if (keysOnly) {
            return derivedKeys;
         }

         for(stage = 0; stage < 3; ++stage) {
            hasher.init(sha1State);
            hasher.update(sha1State, tags[stage], 0, stage + 1);
            hasher.update(sha1State, derivedKeys, 0, 48);
            hasher.update(sha1State, secondRandom, 0, 32);
            hasher.update(sha1State, firstRandom, 0, 32);
            hasher.digest(sha1State, sha1Digest, 0);
            Md5.init(md5State);
            Md5.update(md5State, derivedKeys, 0, 48);
            Md5.update(md5State, sha1Digest, 0, 20);
            Md5.digest(md5State, sessionKeyBlob, 16 * stage);
         }

         Md5.init(md5State);
         Md5.update(md5State, sessionKeyBlob, 16, 16);
         Md5.update(md5State, secondRandom, 0, 32);
         Md5.update(md5State, firstRandom, 0, 32);
         Md5.digest(md5State, sendKey.data, 0);
         Md5.init(md5State);
         Md5.update(md5State, sessionKeyBlob, 32, 16);
         Md5.update(md5State, secondRandom, 0, 32);
         Md5.update(md5State, firstRandom, 0, 32);
         Md5.digest(md5State, recvKey.data, 0);
         if (keyMode == 2 || keyMode == 3) {
            sendKey.length = 16;
            recvKey.length = 16;
         } else {
            // other modes keep 8 key bytes, the first three of them fixed
            sendKey.data[0] = -47;
            sendKey.data[1] = 38;
            sendKey.data[2] = -98;
            sendKey.length = 8;
            recvKey.data[0] = -47;
            recvKey.data[1] = 38;
            recvKey.data[2] = -98;
            recvKey.length = 8;
         }

         stage = 0;

         // Copies sendKey.length bytes of both keys, relying on sendKey and recvKey having the
         // same length, which the branch above ensures.
         while(stage < sendKey.length) {
            sendKeyCopy.data[stage] = sendKey.data[stage];
            recvKeyCopy.data[stage] = recvKey.data[stage];
            ++stage;
         }

         sendKeyCopy.length = sendKey.length;
         recvKeyCopy.length = recvKey.length;
         // Outside modes 2 and 3, the MAC key in sessionKeyBlob gets the same three fixed leading
         // bytes as the traffic keys.
         if (keyMode != 2 && keyMode != 3) {
            sessionKeyBlob[0] = -47;
            sessionKeyBlob[1] = 38;
            sessionKeyBlob[2] = -98;
         }

         return null;
      }
   }

   /**
    * Rehashes keyData with initialKey through the padded HashState-then-Md5 construction, encrypts
    * the Md5 result with RC4 keyed by that result, and writes it back over keyData. In every mode
    * only the first 8 bytes of initialKey and keyData feed the hashes. keyMode decides whether 8
    * or 16 bytes are replaced, so keyData must hold 16 bytes in modes 2 and 3.
    */
   public static void updateKey(byte[] keyData, byte[] initialKey) {
      HashState hash = new HashState();
      Rc4Cipher rc4 = new Rc4Cipher();
      byte[] rc4State = new byte[258];
      hash.init(sha1State);
      hash.update(sha1State, initialKey, 0, 8);
      hash.update(sha1State, TableConstants.innerPad, 0, 40);
      hash.update(sha1State, keyData, 0, 8);
      hash.digest(sha1State, sha1Digest, 0);
      Md5.init(md5State);
      Md5.update(md5State, initialKey, 0, 8);
      Md5.update(md5State, TableConstants.outerPad, 0, 48);
      Md5.update(md5State, sha1Digest, 0, 20);
      Md5.digest(md5State, md5Digest, 0);
      if (keyMode != 2 && keyMode != 3) {
         for(int index = 0; index < 8; ++index) {
            keyData[index] = md5Digest[index];
         }

         rc4.keySchedule(rc4State, keyData, 0, 8);
         // Runs in place; rc4State is local and freshly scheduled, so each update starts a new
         // keystream from the new key.
         rc4.crypt(keyData, 0, 8, keyData, 0, rc4State);
         keyData[0] = -47;
         keyData[1] = 38;
         keyData[2] = -98;
      } else {
         for(int index = 0; index < 16; ++index) {
            keyData[index] = md5Digest[index];
         }

         rc4.keySchedule(rc4State, keyData, 0, 16);
         rc4.crypt(keyData, 0, 16, keyData, 0, rc4State);
      }

   }

   /**
    * Returns 0 on success and 1 on failure. The licensing path writes a 16-byte MAC keyed by 16
    * bytes; the other path writes an 8-byte MAC keyed by the first 8 bytes of sessionKeyBlob.
    */
   public static int signPayload(byte[] data, int offset, int length, byte[] out, int outOffset, boolean useLicensingKey) {
      return useLicensingKey ? signWithKey(data, offset, length, out, outOffset, licensingMacKey) : signWithKey(data, offset, length, out, outOffset, sessionKeyBlob);
   }

   /**
    * The inner digest covers key, innerPad, the little-endian 4-byte length and the data. The
    * outer Md5 covers key, outerPad and that 20-byte digest, and its first 8 bytes form the MAC.
    */
   public static int signWithKey(byte[] data, int offset, int length, byte[] out, int outOffset, byte[] key) {
      HashState hash = new HashState();
      byte[] lengthBytes = new byte[4];
      byte[] innerDigest = new byte[24];
      byte[] outerDigest = new byte[16];
      if (writeInt(length, lengthBytes, 0) != 0) {
         return 1;
      } else {
         hash.init(sha1State);
         hash.update(sha1State, key, 0, 8);
         hash.update(sha1State, TableConstants.innerPad, 0, 40);
         hash.update(sha1State, lengthBytes, 0, 4);
         hash.update(sha1State, data, offset, length);
         hash.digest(sha1State, innerDigest, 0);
         Md5.init(md5State);
         Md5.update(md5State, key, 0, 8);
         Md5.update(md5State, TableConstants.outerPad, 0, 48);
         Md5.update(md5State, innerDigest, 0, 20);
         Md5.digest(md5State, outerDigest, 0);

         // A short out buffer returns 1 after a partial write: an out of length 10 with outOffset
         // 4 receives bytes 4..9, then index 10 fails.
         try {
            for(int index = 0; index < 8; ++index) {
               out[outOffset + index] = outerDigest[index];
            }

            return 0;
         } catch (ArrayIndexOutOfBoundsException e) {
            return 1;
         }
      }
   }

   /**
    * Same construction, using all 16 key bytes regardless of key.length and writing a 16-byte MAC.
    */
   public static int signWithKey(byte[] data, int offset, int length, byte[] out, int outOffset, SizedBuffer key) {
      HashState hash = new HashState();
      byte[] lengthBytes = new byte[4];
      byte[] innerDigest = new byte[24];
      byte[] outerDigest = new byte[16];
      if (writeInt(length, lengthBytes, 0) != 0) {
         return 1;
      } else {
         hash.init(sha1State);
         hash.update(sha1State, key.data, 0, 16);
         hash.update(sha1State, TableConstants.innerPad, 0, 40);
         hash.update(sha1State, lengthBytes, 0, 4);
         hash.update(sha1State, data, offset, length);
         hash.digest(sha1State, innerDigest, 0);
         Md5.init(md5State);
         Md5.update(md5State, key.data, 0, 16);
         Md5.update(md5State, TableConstants.outerPad, 0, 48);
         Md5.update(md5State, innerDigest, 0, 20);
         Md5.digest(md5State, outerDigest, 0);

         try {
            for(int index = 0; index < 16; ++index) {
               out[outOffset + index] = outerDigest[index];
            }

            return 0;
         } catch (ArrayIndexOutOfBoundsException e) {
            return 1;
         }
      }
   }

   /**
    * Writes value little-endian by repeated division and returns 1 if the slot at offset + 3 is
    * out of range; that slot is written first, so nothing is written in that case. Example:
    * 16909060 (0x01020304) gives 04 03 02 01.
    */
   public static int writeInt(int value, byte[] target, int offset) {
      int result = 0;

      try {
         target[offset + 3] = toByte(value / 16777216);
         value %= 16777216;
         target[offset + 2] = toByte(value / 65536);
         target[offset + 1] = toByte((value %= 65536) / 256);
         target[offset] = toByte(value % 256);
      } catch (ArrayIndexOutOfBoundsException e) {
         result = 1;
      }

      return result;
   }

   /**
    * Non-negative values are cast directly; negative ones are raised by one and given the high
    * bit, so -5 gives -4 and -1 gives -128.
    */
   public static byte toByte(int value) {
      return value < 0 ? (byte)(value + 1 | -128) : (byte)value;
   }
}
