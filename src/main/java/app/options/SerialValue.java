/*
 * Makes an enum setting usable in the settings and icon lists: serialize returns getKey(), and
 * getTitle returns getLabel.
 */
package app.options;

import android.content.Context;

import app.iconlist.IconedItem;
import app.settings2.ValueType;

/** A setting value that is one constant of an enum, stored by its key and shown with a label and an icon. */
public interface SerialValue<E extends Enum<E> & SerialValue<E>> extends ValueType<E>, IconedItem {
    String getLabel(Context context);

    /** The constant used when nothing is stored. */
    Enum<?> getDefault();

    default String serialize() { return getKey(); }

    @Override
    default String getTitle(Context context) { return getLabel(context); }
}
