/*
 * Stores a byte grid indexed as [y][x] when built with width and height, or a plain 16-slot object
 * array when built with no arguments. get and set cast the array to byte[][], so they work only on
 * the grid form and throw ClassCastException on the other. toString prints the grid only for the
 * grid form.
 */
package app.qr;

public final class ByteMatrix {
   // 0: the byte grid built from width and height, 1: a plain object array
   public final int type;
   public Object[] bytes;
   public int width;
   public int height;

   public ByteMatrix() {
      this.type = 1;
      this.bytes = new Object[16];
   }

   public ByteMatrix(int width, int height) {
      this.type = 0;
      this.bytes = new byte[height][width];
      this.width = width;
      this.height = height;
   }

   public byte get(int x, int y) {
      return ((byte[][]) this.bytes)[y][x];
   }

   public void set(int x, int y, int value) {
      ((byte[][]) this.bytes)[y][x] = (byte)value;
   }

   public void set(int x, int y, boolean value) {
      ((byte[][]) this.bytes)[y][x] = (byte) (value ? 1 : 0);
   }

   @Override
   public String toString() {
      switch (this.type) {
         case 0: {
            StringBuilder sb = new StringBuilder(2 * this.width * this.height + 2);

            for (int y = 0; y < this.height; y++) {
               byte[] bytesY = ((byte[][]) this.bytes)[y];

               for (int x = 0; x < this.width; x++) {
                  // Each cell prints as two characters: 0 and 1 get a leading space, and any other
                  // value prints as two spaces, so a row of 1, 0 and -1 becomes " 1 0  ".
                  switch (bytesY[x]) {
                     case 0:
                        sb.append(" 0");
                        break;
                     case 1:
                        sb.append(" 1");
                        break;
                     default:
                        sb.append("  ");
                  }
               }

               sb.append('\n');
            }

            return sb.toString();
         }
         default:
            return super.toString();
      }
   }
}
