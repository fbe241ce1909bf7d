/*
 * Dialog fragment that lets the user pick one constant of an enum-backed preference from an iconed
 * single-choice list. onCreate binds the fragment's preference, checks its enum class against the
 * "class" argument, and seeds the selected index from saved state or the current value's ordinal.
 * onPrepareDialogBuilder builds the list around that index, and onDialogClosed writes the chosen
 * constant back on a positive result. The index survives recreation through onSaveInstanceState,
 * and mEnumPreference is only assigned in onCreate, which the other methods depend on having run.
 */
package app.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.appcompat.R;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.sysator.androidp.preferences.EnumPreference;

import dialog.DialogActionListener;
import app.iconlist.IconedItem;
import app.iconlist.IconedListAdapter;

import java.util.ArrayList;

public class EnumPreferenceDialog<E extends Enum<E> & IconedItem> extends PreferenceDialogFragmentCompat {
    public EnumPreference<E> mEnumPreference;
    public int mClickedDialogEntryIndex;

    @Override
    public final void onPrepareDialogBuilder(AlertDialog.Builder dialogBuilder) {
        EnumPreference<E> enumPref = this.mEnumPreference;
        // An index outside the values list falls back to the fallback constant's ordinal, or to -1
        // for no selection; the ordinal is used directly as the list position, so a fallback with
        // ordinal 2 selects the third row.
        if (this.mClickedDialogEntryIndex < 0 || this.mClickedDialogEntryIndex >= enumPref.values.size()) {
            E fallback = enumPref.fallbackValue;
            this.mClickedDialogEntryIndex = fallback != null ? fallback.ordinal() : -1;
        }

        Context context = dialogBuilder.getContext();

        // Index 7 of the AlertDialog styleable is its singleChoiceItemLayout; unset gives 0.
        TypedArray ta = context.obtainStyledAttributes(null, R.styleable.AlertDialog, R.attr.alertDialogStyle, 0);
        // Layout resource used for the list items
        int itemLayout = ta.getResourceId(R.styleable.AlertDialog_singleChoiceItemLayout, 0);
        ta.recycle();

        // The cast requires the builder's context to be a ContextThemeWrapper, else a
        // ClassCastException is thrown; a null values list is shown as an empty list.
        IconedListAdapter<E> adapter = new IconedListAdapter<>(
            (ContextThemeWrapper) context,
            itemLayout,
            enumPref.values != null ? enumPref.values : new ArrayList<>());

        int selectedIndex = this.mClickedDialogEntryIndex;
        final DialogActionListener extraListener = new DialogActionListener(1, this);
        dialogBuilder.setSingleChoiceItems(adapter, selectedIndex, extraListener);
        dialogBuilder.setPositiveButton(null, null);
    }

    @Override
    public final void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            EnumPreference<E> enumPref = mEnumPreference;
            int clickedIndex = mClickedDialogEntryIndex;
            // An out-of-range index, including the -1 used for no selection, gives null so nothing
            // is written.
            E value = clickedIndex >= 0 && clickedIndex < enumPref.values.size()
                ? enumPref.values.get(clickedIndex)
                : null;

            // callChangeListener lets the preference's change listener reject the value before
            // setValue is reached.
            if (value != null && enumPref.callChangeListener(value)) {
                enumPref.setValue(value);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read back in onCreate.
        outState.putInt("EnumPreferenceDialogFragmentCompat.index", mClickedDialogEntryIndex);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final DialogPreference dialogPreference = getPreference();
        // Fails fast on a preference of any other type, since every later method reads
        // mEnumPreference as an EnumPreference.
        if (!(dialogPreference instanceof EnumPreference<?>)) {
            throw new RuntimeException(
                "Attempted to create an EnumPreferenceDialogFragmentCompat for a preference" +
                " that is not an instance of EnumPreference: " + dialogPreference);
        }

        //noinspection unchecked
        EnumPreference<E> enumPreference = this.mEnumPreference = (EnumPreference<E>) dialogPreference;

        String preferenceEnumClassName = enumPreference.getEnumClass().getName();
        // requireArguments throws if no arguments were set; a missing "class" entry yields null,
        // which never equals the name and so throws below.
        String expectedEnumClassName = requireArguments().getString("class");
        if (!preferenceEnumClassName.equals(expectedEnumClassName)) {
            throw new RuntimeException(
                "This EnumPreferenceDialogFragmentCompat expects an EnumPreference of class " +
                    expectedEnumClassName + " but got: " + preferenceEnumClassName);
        }

        int clickedIndex;
        // A fresh dialog starts at the current value's ordinal; after recreation the saved index
        // wins, so a value with ordinal 3 and a saved index of 1 selects 1, and the ordinal is
        // only used when the key is absent.
        if (savedInstanceState == null) {
            E value = enumPreference.value;
            clickedIndex = value != null ? value.ordinal() : -1;
        } else {
            E value = enumPreference.value;
            clickedIndex = savedInstanceState.getInt("EnumPreferenceDialogFragmentCompat.index",
                value != null ? value.ordinal() : -1);
        }
        this.mClickedDialogEntryIndex = clickedIndex;
    }
}
