/*
 * Exposes a byte-capped read of a RandomAccessFile as an InputStream. Reading starts at the file's
 * current position and stops after the remaining count or at end of file.
 */
package app.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public final class LimitedFileInputStream extends InputStream {
   public final RandomAccessFile file;
   public long remaining;

   public LimitedFileInputStream(RandomAccessFile file, long remaining) {
      this.file = file;
      this.remaining = remaining;
   }

   @Override
   public final int read() throws IOException {
      if (remaining <= 0L) {
         return -1;
      } else {
         int value = file.read();
         // End of file returns -1 without touching the counter.
         if (value < 0) {
            return -1;
         } else {
            remaining--;
            return value;
         }
      }
   }

   @Override
   public final int read(byte[] bytes, int off, int len) throws IOException {
      long left = remaining;
      if (left <= 0L) {
         return -1;
      } else {
         // The request is shrunk to the bytes left: len 8192 with 10 left reads at most 10, and
         // the int cast holds because the minimum never exceeds len.
         int count = file.read(bytes, off, (int) Math.min(len, left));
         if (count > 0) {
            remaining -= (long) count;
         }

         return count;
      }
   }

   @Override
   public final void close() throws IOException {
      // Closing this stream closes the underlying file as well.
      file.close();
   }
}
