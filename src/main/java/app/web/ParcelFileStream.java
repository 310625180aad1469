/*
 * Wraps a file stream opened on a parcel file descriptor and can cap how many bytes are read.
 * Closing it releases both the stream and the descriptor.
 */
package app.web;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ParcelFileStream extends InputStream {
   public final FileInputStream stream;
   public final ParcelFileDescriptor descriptor;
   public long remaining;

   public ParcelFileStream(Long maxBytes, FileInputStream stream, ParcelFileDescriptor descriptor) {
      this.stream = stream;
      this.descriptor = descriptor;
      // A null limit becomes Long.MAX_VALUE, which in practice means reading to the end of the
      // stream.
      remaining = maxBytes != null ? maxBytes.longValue() : Long.MAX_VALUE;
   }

   @Override
   public final int read() throws IOException {
      if (remaining <= 0L) {
         return -1;
      } else {
         int value = stream.read();
         // Only a byte actually read counts against the limit; -1 at end of stream leaves the
         // counter unchanged.
         if (value >= 0) {
            remaining--;
         }

         return value;
      }
   }

   @Override
   public final int read(byte[] bytes, int off, int len) throws IOException {
      long left = remaining;
      if (left <= 0L) {
         return -1;
      } else {
         // Reads never ask past the limit: with 100 left and len 4096, at most 100 bytes are
         // requested.
         int count = stream.read(bytes, off, (int) Math.min(len, left));
         if (count > 0) {
            remaining -= (long) count;
         }

         return count;
      }
   }

   @Override
   public final void close() {
      // Each close is tried on its own with exceptions swallowed, so a failing stream close still
      // lets the descriptor close, and close never throws.
      try {
         stream.close();
      } catch (Exception e) {
      }

      try {
         descriptor.close();
      } catch (Exception e) {
      }
   }
}
