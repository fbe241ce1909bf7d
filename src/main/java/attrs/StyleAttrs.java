/*
 * Attribute id array holding only the platform orientation attribute.
 */
package attrs;

public final class StyleAttrs {
  public static final int[] attrIds;

  static {
    attrIds = new int[] {
      android.R.attr.orientation
    };
  }
}
