/*
 * Checks that toString ends with the message, then " Error code: " and the code.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProtocolExceptionTest {
   @Test
   void toStringCarriesMessageAndErrorCode() {
      assertTrue(new ProtocolException("bad packet", 7).toString().endsWith(": bad packet Error code: 7"));
   }
}
