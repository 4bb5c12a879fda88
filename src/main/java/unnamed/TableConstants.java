package unnamed;

// the inner and outer pads of the MAC and key-update hashes
public interface TableConstants {
   /**
    * The inner pad is 40 bytes of 0x36 and the outer pad is 48 bytes of 0x5c. The lengths differ,
    * so neither array's length can stand in for the other.
    */
   byte[] innerPad = new byte[]{54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54};
   byte[] outerPad = new byte[]{92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92};
}
