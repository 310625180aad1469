/*
 * Immutable value holding four inset sizes, a width and height, and a display density, with
 * value-based equality, hashing and a readable string form.
 */
package app.bridge;

public final class SafeArea {
  public final int top;
  public final int bottom;
  public final int left;
  public final int right;
  public final int width;
  public final int height;
  /**
   * Density is the only float field, so it alone needs Float comparison and hashing below.
   */
  public final float density;

  public SafeArea(int top, int bottom, int left, int right, int width, int height, float density) {
    this.top = top;
    this.bottom = bottom;
    this.left = left;
    this.right = right;
    this.width = width;
    this.height = height;
    this.density = density;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SafeArea)) return false;
    SafeArea safeArea = (SafeArea) other;
    if (this.top != safeArea.top) return false;
    if (this.bottom != safeArea.bottom) return false;
    if (this.left != safeArea.left) return false;
    if (this.right != safeArea.right) return false;
    if (this.width != safeArea.width) return false;
    if (this.height != safeArea.height) return false;
    // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==,
    // keeping equals consistent with Float.hashCode.
    return Float.compare(this.density, safeArea.density) == 0;
  }

  @Override
  public int hashCode() {
    // Fields are folded in declaration order with multiplier 31; with top=1 and all other fields
    // zero the result is 31^6 = 887503681, since Float.hashCode(0.0f) is 0.
    int result = Integer.hashCode(this.top);
    result = 31 * result + Integer.hashCode(this.bottom);
    result = 31 * result + Integer.hashCode(this.left);
    result = 31 * result + Integer.hashCode(this.right);
    result = 31 * result + Integer.hashCode(this.width);
    result = 31 * result + Integer.hashCode(this.height);
    return 31 * result + Float.hashCode(this.density);
  }

  @Override
  public String toString() {
    return "SafeArea(top=" + this.top + ", bottom=" + this.bottom + ", left=" + this.left
        + ", right=" + this.right + ", width=" + this.width + ", height=" + this.height
        + ", density=" + this.density + ")";
  }
}
