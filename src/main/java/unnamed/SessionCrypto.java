package unnamed;

public class SessionCrypto implements TableConstants, SessionBuffers {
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
   public static byte[] nonce = new byte[20];
   public static byte[] outputBlock = new byte[16];
   public static byte[] derivedKeys = new byte[48];
   public static byte[] sessionKeyBlob = new byte[48];
   public static SizedBuffer sendKey = new SizedBuffer(16);
   public static SizedBuffer sendKeyCopy = new SizedBuffer(16);
   public static SizedBuffer recvKey = new SizedBuffer(16);
   public static SizedBuffer recvKeyCopy = new SizedBuffer(16);
   public static int[] roundState = new int[24];
   public static int[] workState = new int[24];
   public static byte[] tableBufA = new byte[258];
   public static byte[] tableBufB = new byte[258];
   public static SizedBuffer licensingMacKey = new SizedBuffer(16);
   public static SizedBuffer licensingEncryptionKey = new SizedBuffer(16);
   public static byte[] scratchBuffer = new byte[48];
   public static HashState hasher = new HashState();
   public static Md5 md5 = new Md5();
   public static int stage;

   public static void initSession(byte[] firstRandom, byte[] secondRandom, byte[] material) {
      byte[] lowHalf = new byte[24];
      byte[] highHalf = new byte[24];
      int index = 0;

      while(true) {
         if (index >= 24) {
            derivedKeys = deriveKeys(firstRandom, secondRandom, highHalf, lowHalf, true, keyMode);
            index = 0;

            while(true) {
               if (index >= 24) {
                  for(index = 0; index < 3; ++index) {
                     hasher.init(workState);
                     hasher.update(workState, prefixes[index], 0, index + 1);
                     hasher.update(workState, lowHalf, 0, 24);
                     hasher.update(workState, highHalf, 0, 24);
                     hasher.update(workState, firstRandom, 0, 32);
                     hasher.update(workState, secondRandom, 0, 32);
                     hasher.digest(workState, nonce, 0);
                     Md5.init(roundState);
                     Md5.update(roundState, lowHalf, 0, 24);
                     Md5.update(roundState, highHalf, 0, 24);
                     Md5.update(roundState, nonce, 0, 20);
                     Md5.digest(roundState, derivedKeys, 16 * index);
                  }

                  Md5.init(roundState);
                  Md5.update(roundState, derivedKeys, 16, 16);
                  Md5.update(roundState, secondRandom, 0, 32);
                  Md5.update(roundState, firstRandom, 0, 32);
                  Md5.digest(roundState, derivedKeys, 16);

                  for(index = 0; index < 16; ++index) {
                     licensingMacKey.data[index] = derivedKeys[index];
                     licensingEncryptionKey.data[index] = derivedKeys[16 + index];
                  }

                  licensingMacKey.length = 16;
                  licensingEncryptionKey.length = 16;
                  return;
               }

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

   public static byte[] deriveKeys(byte[] firstRandom, byte[] secondRandom, byte[] highHalf, byte[] lowHalf, boolean keysOnly, int mode) {
      keyMode = mode;
      stage = 0;

      while(true) {
         if (stage < 3) {
            hasher.init(workState);
            marker = 3;
            hasher.update(workState, prefixes[stage], 0, stage + 1);
            marker = 17;
            hasher.update(workState, lowHalf, 0, 24);
            marker = 21;
            hasher.update(workState, highHalf, 0, 24);
            marker = 68;
            hasher.update(workState, secondRandom, 0, 32);
            --marker;
            hasher.update(workState, firstRandom, 0, 32);
            marker = 34;
            hasher.digest(workState, nonce, 0);
            Md5.init(roundState);
            Md5.update(roundState, lowHalf, 0, 24);
            Md5.update(roundState, highHalf, 0, 24);
            Md5.update(roundState, nonce, 0, 20);
            Md5.digest(roundState, derivedKeys, 16 * stage);
            ++stage;
            continue;
         }

         if (keysOnly) {
            return derivedKeys;
         }

         for(stage = 0; stage < 3; ++stage) {
            hasher.init(workState);
            hasher.update(workState, tags[stage], 0, stage + 1);
            hasher.update(workState, derivedKeys, 0, 48);
            hasher.update(workState, secondRandom, 0, 32);
            hasher.update(workState, firstRandom, 0, 32);
            hasher.digest(workState, nonce, 0);
            Md5.init(roundState);
            Md5.update(roundState, derivedKeys, 0, 48);
            Md5.update(roundState, nonce, 0, 20);
            Md5.digest(roundState, sessionKeyBlob, 16 * stage);
         }

         Md5.init(roundState);
         Md5.update(roundState, sessionKeyBlob, 16, 16);
         Md5.update(roundState, secondRandom, 0, 32);
         Md5.update(roundState, firstRandom, 0, 32);
         Md5.digest(roundState, sendKey.data, 0);
         Md5.init(roundState);
         Md5.update(roundState, sessionKeyBlob, 32, 16);
         Md5.update(roundState, secondRandom, 0, 32);
         Md5.update(roundState, firstRandom, 0, 32);
         Md5.digest(roundState, recvKey.data, 0);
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

         while(stage < sendKey.length) {
            sendKeyCopy.data[stage] = sendKey.data[stage];
            recvKeyCopy.data[stage] = recvKey.data[stage];
            ++stage;
         }

         sendKeyCopy.length = sendKey.length;
         recvKeyCopy.length = recvKey.length;
         if (keyMode != 2 && keyMode != 3) {
            sessionKeyBlob[0] = -47;
            sessionKeyBlob[1] = 38;
            sessionKeyBlob[2] = -98;
         }

         return null;
      }
   }

   public static void updateKey(byte[] keyData, byte[] initialKey) {
      HashState hash = new HashState();
      Rc4Cipher rc4 = new Rc4Cipher();
      byte[] rc4State = new byte[258];
      hash.init(workState);
      hash.update(workState, initialKey, 0, 8);
      hash.update(workState, TableConstants.table40, 0, 40);
      hash.update(workState, keyData, 0, 8);
      hash.digest(workState, nonce, 0);
      Md5.init(roundState);
      Md5.update(roundState, initialKey, 0, 8);
      Md5.update(roundState, TableConstants.table48, 0, 48);
      Md5.update(roundState, nonce, 0, 20);
      Md5.digest(roundState, outputBlock, 0);
      if (keyMode != 2 && keyMode != 3) {
         for(int index = 0; index < 8; ++index) {
            keyData[index] = outputBlock[index];
         }

         rc4.keySchedule(rc4State, keyData, 0, 8);
         rc4.crypt(keyData, 0, 8, keyData, 0, rc4State);
         keyData[0] = -47;
         keyData[1] = 38;
         keyData[2] = -98;
      } else {
         int index;
         for(index = 0; index < 16; ++index) {
            keyData[index] = outputBlock[index];
         }

         rc4.keySchedule(rc4State, keyData, 0, 16);
         rc4.crypt(keyData, 0, 16, keyData, 0, rc4State);
      }

   }

   public static int signPayload(byte[] data, int offset, int length, byte[] out, int outOffset, boolean useLicensingKey) {
      return useLicensingKey ? signWithKey(data, offset, length, out, outOffset, licensingMacKey) : signWithKey(data, offset, length, out, outOffset, sessionKeyBlob);
   }

   public static int signWithKey(byte[] data, int offset, int length, byte[] out, int outOffset, byte[] key) {
      HashState hash = new HashState();
      byte[] lengthBytes = new byte[4];
      byte[] innerDigest = new byte[24];
      byte[] outerDigest = new byte[16];
      if (writeInt(length, lengthBytes, 0) != 0) {
         return 1;
      } else {
         hash.init(workState);
         hash.update(workState, key, 0, 8);
         hash.update(workState, TableConstants.table40, 0, 40);
         hash.update(workState, lengthBytes, 0, 4);
         hash.update(workState, data, offset, length);
         hash.digest(workState, innerDigest, 0);
         Md5.init(roundState);
         Md5.update(roundState, key, 0, 8);
         Md5.update(roundState, TableConstants.table48, 0, 48);
         Md5.update(roundState, innerDigest, 0, 20);
         Md5.digest(roundState, outerDigest, 0);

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

   public static int signWithKey(byte[] data, int offset, int length, byte[] out, int outOffset, SizedBuffer key) {
      HashState hash = new HashState();
      byte[] lengthBytes = new byte[4];
      byte[] innerDigest = new byte[24];
      byte[] outerDigest = new byte[16];
      if (writeInt(length, lengthBytes, 0) != 0) {
         return 1;
      } else {
         hash.init(workState);
         hash.update(workState, key.data, 0, 16);
         hash.update(workState, TableConstants.table40, 0, 40);
         hash.update(workState, lengthBytes, 0, 4);
         hash.update(workState, data, offset, length);
         hash.digest(workState, innerDigest, 0);
         Md5.init(roundState);
         Md5.update(roundState, key.data, 0, 16);
         Md5.update(roundState, TableConstants.table48, 0, 48);
         Md5.update(roundState, innerDigest, 0, 20);
         Md5.digest(roundState, outerDigest, 0);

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

   public static byte toByte(int value) {
      return value < 0 ? (byte)(value + 1 | -128) : (byte)value;
   }
}
