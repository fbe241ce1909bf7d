/*
 * Holds one public constant array of twelve int values in ascending order.
 */
package styleable.extra;

public final class StyleableIdsExtra {
    public static final int[] ATTRS_ITEM = new int[]{
            16842948, 16842987, 16842993, 2130969016, 2130969017, 2130969018, 2130969019,
            2130969020, 2130969173, 2130969485, 2130969545, 2130969560};
}
