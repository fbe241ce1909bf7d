package app.iconlist;

import android.content.Context;

/** Represents a combination of a title and an icon ID. */
public interface IconedItem {
    /** 
     * Gets the title as a string. 
     * @param context The current context.
     */
    abstract String getTitle(Context context);
    /** Gets an icon resource ID. */
    abstract int getIcon();
}
