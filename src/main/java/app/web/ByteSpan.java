/*
 * Holds a pair of byte offsets, a start and an inclusive end, as an immutable value with
 * field-by-field equality and hashing.
 */
package app.web;

public final class ByteSpan {
   public final long start;
   public final long endInclusive;

   public ByteSpan(long start, long endInclusive) {
      this.start = start;
      this.endInclusive = endInclusive;
   }

   @Override
   public final boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof ByteSpan)) {
         return false;
      }
      ByteSpan other = (ByteSpan) o;
      if (start != other.start) {
         return false;
      }
      return endInclusive == other.endInclusive;
   }

   @Override
   public final int hashCode() {
      // Combines both fields as hash(start) * 31 + hash(endInclusive), so spans with equal bounds
      // hash alike and swapped bounds usually hash differently.
      int result = Long.hashCode(start) * 31;
      return Long.hashCode(endInclusive) + result;
   }

   @Override
   public final String toString() {
      return "ByteSpan(start=" + start + ", endInclusive=" + endInclusive + ")";
   }
}
