/*
 * Checks Rc4Cipher against a known test vector, and shows that encrypting in two calls on one
 * state matches a single decryption from a fresh state.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class Rc4CipherTest {
   private final Rc4Cipher rc4 = new Rc4Cipher();

   private byte[] keyed(String key) {
      byte[] state = new byte[258];
      // Passing key.length() as the byte count works because US-ASCII uses one byte per character.
      rc4.keySchedule(state, key.getBytes(StandardCharsets.US_ASCII), 0, key.length());
      return state;
   }

   @Test
   void knownVector() {
      byte[] text = "Plaintext".getBytes(StandardCharsets.US_ASCII);
      // Input and output are the same array here, so this also checks that crypt works in place.
      rc4.crypt(text, 0, text.length, text, 0, keyed("Key"));
      assertEquals("bbf316e8d940af0ad3", HexFormat.of().formatHex(text));
   }

   @Test
   void messageEncryptedInTwoCallsDecryptsBackWhole() {
      byte[] message = "a message longer than eight bytes".getBytes(StandardCharsets.US_ASCII);
      byte[] sealed = new byte[message.length];
      byte[] state = keyed("session key");
      rc4.crypt(message, 0, 5, sealed, 0, state);
      // The second call picks up the keystream where the first stopped, because the state carries
      // its position.
      rc4.crypt(message, 5, message.length - 5, sealed, 5, state);
      byte[] opened = new byte[message.length];
      // Decryption gets a freshly keyed state, since the encrypting one has already advanced.
      rc4.crypt(sealed, 0, sealed.length, opened, 0, keyed("session key"));
      assertArrayEquals(message, opened);
   }
}
