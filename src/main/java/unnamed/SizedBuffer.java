/*
 * Pairs a byte array with a count of its meaningful bytes.
 */
package unnamed;

public class SizedBuffer {
   public int length;
   public byte[] data;

   public SizedBuffer() {
   }

   public SizedBuffer(int size) {
      this.data = new byte[size];
      this.length = size;
   }
}
