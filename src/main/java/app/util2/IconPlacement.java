/*
 * Ten placements; inserting a constant anywhere but the end shifts the ordinals of those after it.
 */
package app.util2;

/** Where a list item shows its icon; IconedListAdapter switches on the declaration order. */
public enum IconPlacement {
    BACKGROUND, FOREGROUND, LEFT, TOP, RIGHT, BOTTOM, REL_START, REL_TOP, REL_END, REL_BOTTOM
}
