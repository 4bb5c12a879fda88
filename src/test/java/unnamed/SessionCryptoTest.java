/*
 * Pins SessionCrypto's outputs to fixed hex values for fixed inputs: licensing keys and MAC from
 * initSession, session keys from deriveKeys in modes 2 and 1, 8-byte signatures and updateKey. The
 * derived keys live in static fields, so each test derives them before use, and those fields are
 * shared by every test in the run.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class SessionCryptoTest {
   private static final HexFormat HEX = HexFormat.of();
   private final byte[] firstRandom = bytesFrom(0x00, 32);
   private final byte[] secondRandom = bytesFrom(0x20, 32);
   /**
    * high and low are the first 24 bytes of the two randoms, 00..17 and 20..37.
    */
   private final byte[] high = Arrays.copyOf(firstRandom, 24);
   private final byte[] low = Arrays.copyOf(secondRandom, 24);
   private final byte[] message = "hello licensing".getBytes(StandardCharsets.US_ASCII);

   private static byte[] bytesFrom(int first, int length) {
      byte[] data = new byte[length];
      for(int index = 0; index < length; ++index) {
         data[index] = (byte)(first + index);
      }
      return data;
   }

   private static String hex(byte[] data, int length) {
      return HEX.formatHex(data, 0, length);
   }

   private void initLicensing() {
      // keyMode is static, so setting it here stops a value from an earlier test carrying over.
      SessionCrypto.keyMode = 2;
      SessionCrypto.initSession(firstRandom, secondRandom, bytesFrom(0x40, 48));
   }

   private void deriveSessionKeys(int mode) {
      // With the fifth argument false, deriveKeys returns null and the results are read from
      // static fields; with true, as in sessionKeys, it returns the key block itself.
      assertNull(SessionCrypto.deriveKeys(firstRandom, secondRandom, high, low, false, mode));
   }

   @Test
   void licensingKeys() {
      initLicensing();
      assertEquals("67409560f8d028af73193eb5145024d6", hex(SessionCrypto.licensingMacKey.data, 16));
      assertEquals("6b93d72aa34cee50e27afd21449b541f", hex(SessionCrypto.licensingEncryptionKey.data, 16));
   }

   @Test
   void licensingMac() {
      initLicensing();
      byte[] out = new byte[16];
      assertEquals(0, SessionCrypto.signPayload(message, 0, 15, out, 0, true));
      assertEquals("9b0f47ef41e38aeae50e72738e4700de", hex(out, 16));
      // A 15-byte output array makes the licensing signature fail with 1, while 16 bytes succeeded
      // with 0.
      assertEquals(1, SessionCrypto.signPayload(message, 0, 15, new byte[15], 0, true));
   }

   @Test
   void sessionKeys() {
      byte[] keys = SessionCrypto.deriveKeys(firstRandom, secondRandom, high, low, true, 2);
      assertEquals("43ead64385ab354db9ae06e7c5f358d3882dcbec8d920cb90c5ade7db77a5cba8c986860959dbc3b80b175406bc57664", hex(keys, 48));

      deriveSessionKeys(2);
      assertEquals("60d26b85172579e8885f5d0a7e50ab5e", hex(SessionCrypto.sendKey.data, SessionCrypto.sendKey.length));
      assertEquals("d93eda48d984d24d709ef2e4b0e481e6", hex(SessionCrypto.recvKey.data, SessionCrypto.recvKey.length));
      // After derivation, each copy holds the same bytes as its key.
      assertEquals("60d26b85172579e8885f5d0a7e50ab5e", hex(SessionCrypto.sendKeyCopy.data, SessionCrypto.sendKeyCopy.length));
      assertEquals("d93eda48d984d24d709ef2e4b0e481e6", hex(SessionCrypto.recvKeyCopy.data, SessionCrypto.recvKeyCopy.length));
      assertEquals("b3aec77c7c28c59ad7c4472af82a877b", hex(SessionCrypto.sessionKeyBlob, 16));

      // Mode 1 gives 8-byte values whose first three bytes are d1269e, while bytes 3 to 7 equal
      // those of the mode-2 values: 85172579e8 in sendKey, for example.
      deriveSessionKeys(1);
      assertEquals("d1269e85172579e8", hex(SessionCrypto.sendKey.data, SessionCrypto.sendKey.length));
      assertEquals("d1269e48d984d24d", hex(SessionCrypto.recvKey.data, SessionCrypto.recvKey.length));
      assertEquals("d1269e7c7c28c59a", hex(SessionCrypto.sessionKeyBlob, 8));
   }

   @Test
   void macSignature() {
      byte[] signature = new byte[8];
      deriveSessionKeys(2);
      // With false, the signature comes from the session keys, and each mode gives its own 8-byte
      // result.
      SessionCrypto.signPayload(message, 0, 15, signature, 0, false);
      assertEquals("98f156606e3fa5c3", hex(signature, 8));

      deriveSessionKeys(1);
      SessionCrypto.signPayload(message, 0, 15, signature, 0, false);
      assertEquals("df9bb760311ccf01", hex(signature, 8));
   }

   @Test
   void keyUpdate() {
      deriveSessionKeys(2);
      // The key is cloned because updateKey changes its first argument in place, and sendKey.data
      // is shared static state.
      byte[] key = SessionCrypto.sendKey.data.clone();
      SessionCrypto.updateKey(key, SessionCrypto.sendKeyCopy.data);
      assertEquals("c694606c2f000e73b965318843e8e10a", hex(key, 16));

      deriveSessionKeys(1);
      key = SessionCrypto.sendKey.data.clone();
      SessionCrypto.updateKey(key, SessionCrypto.sendKeyCopy.data);
      // The updated mode-1 key keeps the same d1269e prefix.
      assertEquals("d1269e0ece359227", hex(key, 8));
   }
}
