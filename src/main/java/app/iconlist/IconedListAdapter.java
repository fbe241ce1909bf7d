package app.iconlist;

import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Objects;

import app.util2.IconPlacement;

/** Presents a list of IconedItem objects. */
public final class IconedListAdapter<T extends IconedItem> 
extends ArrayAdapter<T> {
    public static final int ZERO_INDEX = 0;
    public final LayoutInflater inflater;
    public final int layoutRes;
    public final int textViewId;
    public final int iconViewId;
    public final IconPlacement iconPlacement;

    /**
     * Creates a new instance. The text is shown in {@code android.R.id.text1}
     * and the icon is placed via {@link IconPlacement#REL_END}.
     * @param context The current context.
     * @param layoutRes The resource for the content view of this adapter's 
        items.
     * @param objects The items to present in the list.
     */
    public IconedListAdapter(ContextThemeWrapper context, int layoutRes, 
    List<T> objects) {
        // The text view ID given to ArrayAdapter is android.R.id.text1 and must match textViewId,
        // which getView uses to find the title view.
        super(context, layoutRes, android.R.id.text1, objects);
        this.inflater = LayoutInflater.from(context);
        this.layoutRes = layoutRes;
        this.textViewId = android.R.id.text1;
        this.iconViewId = 0;
        this.iconPlacement = IconPlacement.REL_END;
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so an item's id changes when items are inserted or removed
        // before it.
        return (long) position;
    }

    /** Sets the view's text and icon */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // Inflates only when no recycled row is given. It is not attached to parent, because the
        // list adds the returned view itself.
        if (convertView == null) {
            view = inflater.inflate(layoutRes, parent, false);
        } else {
            view = convertView;
        }

        TextView textView = null;
        try {
            if (textViewId == 0) {
                // If no custom view was specified, assume the root view is a
                // text view
                textView = (TextView) view;
            } else {
                textView = (TextView) view.findViewById(textViewId);
                // If no view was found, throw an exception
                if (textView == null) {
                    throw new RuntimeException(
                            "Failed to find text view with ID "
                                    + getContext().getResources()
                                            .getResourceName(textViewId)
                                    + " in item layout");
                }
            }
        } catch (ClassCastException e) {
            // Covers a failed cast from either the root view or the view found by ID.
            throw new IllegalStateException(
                    "IconedListAdapter requires the text view resource ID to be"
                    + " a TextView", e);
        }

        ImageView iconView = (ImageView) view.findViewById(iconViewId);

        IconedItem item = getItem(position);
        // Fails here with NullPointerException on a null item, before getTitle is reached.
        Objects.requireNonNull(item);
        textView.setText(item.getTitle(textView.getContext()));

        int iconId = item.getIcon();
        // An icon ID of 0 means no icon, and the icon that a recycled row showed is cleared then.
        // When the row has no ImageView with iconViewId, the icon goes onto the text view at
        // iconPlacement.
        if (iconView != null) {
            // An ImageView is specified for icon. Use that
            iconView.setImageDrawable(iconId != ZERO_INDEX ? iconView.getContext().getDrawable(iconId) : null);
        } else {
            // No ImageView is specified for icon. Use text-based view's
            // drawable APIs to place the icon
            Drawable drawable = null;

            if (iconId != ZERO_INDEX) {
                drawable = textView.getContext().getDrawable(iconId);
            }
            if (drawable != null) {
                // setCompoundDrawables needs bounds on the drawable. The intrinsic size is
                // used, so a 24x24 drawable gets bounds 0,0,24,24.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }

            // Cases follow IconPlacement's declaration order, so reordering its constants
            // moves icons elsewhere. An ordinal above 9 places nothing.
            switch (iconPlacement.ordinal()) {
            case 0: {
                // Background
                textView.setBackground(drawable);
                break;
            }
            case 1: {
                // Foreground
                textView.setForeground(drawable);
                break;
            }
            case 2: {
                // Left
                Drawable[] displayed = textView.getCompoundDrawables();
                // The other three slots keep their current drawables, and only one side is
                // replaced.
                textView.setCompoundDrawables(drawable, displayed[1], displayed[2], displayed[3]);
                break;
            }
            case 3: {
                // Top
                Drawable[] displayed = textView.getCompoundDrawables();
                textView.setCompoundDrawables(displayed[0], drawable, displayed[2], displayed[3]);
                break;
            }
            case 4: {
                // Right
                Drawable[] displayed = textView.getCompoundDrawables();
                textView.setCompoundDrawables(displayed[0], displayed[1], drawable, displayed[3]);
                break;
            }
            case 5: {
                // Bottom
                Drawable[] displayed = textView.getCompoundDrawables();
                textView.setCompoundDrawables(displayed[0], displayed[1], displayed[2], drawable);
                break;
            }
            case 6: {
                // Relative start
                Drawable[] displayed = textView.getCompoundDrawablesRelative();
                // Start and end follow the layout direction, so these icons switch sides under
                // RTL.
                textView.setCompoundDrawablesRelative(drawable, displayed[1], displayed[2], displayed[3]);
                break;
            }
            case 7: {
                // Relative top
                Drawable[] displayed = textView.getCompoundDrawablesRelative();
                textView.setCompoundDrawablesRelative(displayed[0], drawable, displayed[2], displayed[3]);
                break;
            }
            case 8: {
                // Relative end
                Drawable[] displayed = textView.getCompoundDrawablesRelative();
                textView.setCompoundDrawablesRelative(displayed[0], displayed[1], drawable, displayed[3]);
                break;
            }
            case 9: {
                // Relative bottom
                Drawable[] displayed = textView.getCompoundDrawablesRelative();
                textView.setCompoundDrawablesRelative(displayed[0], displayed[1], displayed[2], drawable);
                break;
            }
            default:
                break;
            }
        }

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
