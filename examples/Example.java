/*
 * Demonstrates the session-crypto helpers end to end with random inputs, so the printed keys,
 * signature and ciphertext differ on every run. The keys come from static fields of SessionCrypto
 * that initSession fills, and both signPayload and the RC4 steps use those keys after that call.
 */
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import unnamed.ByteUtil;
import unnamed.Rc4Cipher;
import unnamed.SessionCrypto;

// Derives the licensing keys from fresh randoms, signs a message, and RC4-encrypts it and back.
public class Example {
   public static void main(String[] args) {
      // Only one argument is accepted, so a message with spaces has to be quoted.
      if (args.length != 1) {
         System.out.println("usage: java -cp target/classes examples/Example.java \"a message\"");
         return;
      }

      SecureRandom random = new SecureRandom();
      byte[] firstRandom = new byte[32];
      byte[] secondRandom = new byte[32];
      byte[] secret = new byte[48];
      random.nextBytes(firstRandom);
      random.nextBytes(secondRandom);
      random.nextBytes(secret);
      SessionCrypto.initSession(firstRandom, secondRandom, secret);
      ByteUtil.hexDump(SessionCrypto.licensingMacKey.data, 0, SessionCrypto.licensingMacKey.length, "MAC key:");
      ByteUtil.hexDump(SessionCrypto.licensingEncryptionKey.data, 0, SessionCrypto.licensingEncryptionKey.length, "encryption key:");

      byte[] message = args[0].getBytes(StandardCharsets.UTF_8);
      ByteUtil.hexDump(message, 0, message.length, "message:");
      // Sixteen bytes is room for the licensing signature; SessionCryptoTest shows signPayload
      // returning 1 when given a 15-byte buffer instead.
      byte[] signature = new byte[16];
      SessionCrypto.signPayload(message, 0, message.length, signature, 0, true);
      ByteUtil.hexDump(signature, 0, signature.length, "signature:");

      Rc4Cipher rc4 = new Rc4Cipher();
      byte[] state = new byte[258];
      byte[] sealed = new byte[message.length];
      rc4.keySchedule(state, SessionCrypto.licensingEncryptionKey.data, 0, SessionCrypto.licensingEncryptionKey.length);
      // RC4 XORs the data with a keystream, so the same crypt call later turns the ciphertext back
      // into the message.
      rc4.crypt(message, 0, message.length, sealed, 0, state);
      ByteUtil.hexDump(sealed, 0, sealed.length, "encrypted:");
      byte[] opened = new byte[sealed.length];
      // The state is keyed again because crypt advances it; running on from the encryption state
      // would continue the keystream, and the output would not match the message.
      rc4.keySchedule(state, SessionCrypto.licensingEncryptionKey.data, 0, SessionCrypto.licensingEncryptionKey.length);
      rc4.crypt(sealed, 0, sealed.length, opened, 0, state);
      ByteUtil.hexDump(opened, 0, opened.length, "decrypted:");
   }
}
