/*
 * Dialog-based preference whose value is one constant of an enum that also supplies a title and
 * icon. setValue is the single path that changes the value: it stores it, persists it as the
 * constant's name, optionally mirrors its icon, and notifies listeners. The XML default is parsed
 * in onGetDefaultValue into fallbackValue, which onSetInitialValue and state restore use when
 * nothing else applies. A preference that is not persistent keeps its value across recreation
 * through SavedState.
 */
package com.sysator.androidp.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.AbsSavedState;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import com.sysator.androidp.R;

import app.iconlist.IconedItem;
import app.util2.EnumNameLookup;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class EnumPreference<E extends Enum<E> & IconedItem> extends DialogPreference {
    /**
     * Parsed XML default, set as a side effect of onGetDefaultValue; stays null if that never ran
     * or its string matched no constant.
     */
    public E fallbackValue = null;
    /**
     * Shows the current value's title, or the not_set string while no value is held; installed
     * when useDedicatedSummarizer is true.
     */
    public static final class EnumSummaryProvider implements Preference.SummaryProvider {
        @Override
        public final CharSequence provideSummary(Preference preference) {
            EnumPreference enumPreference = (EnumPreference) preference;
            IconedItem valueInterface = (IconedItem) enumPreference.value;
            Context context = enumPreference.getContext();
            return valueInterface != null ? valueInterface.getTitle(context) : context.getString(R.string.not_set);
        }

        /**
         * Created on first access to the holder class, and shared by every preference that uses
         * this summarizer.
         */
        public static final class Holder {
            public static final EnumSummaryProvider INSTANCE = new EnumSummaryProvider();
        }
    }
    /**
     * Carries the enum name across recreation; the parcel holds the superclass state first, then
     * enumName, and reading follows that order.
     */
    public static final class SavedState extends BaseSavedState
    {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
        public String enumName;

        public SavedState(Parcel in)
        {
            super(in);
            enumName = in.readString();
        }

        public SavedState(AbsSavedState superState)
        {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeString(enumName);
        }
    }
    /**
     * valueSet lets setValue store and persist a first null value, which the change test alone
     * would skip.
     */
    public E value = null;
    public boolean valueSet = false;
    public boolean showsIconSummary;
    public boolean notifyEnabled = true;

    public EnumPreference(Context context) {
        this(context, null);
    }

    public EnumPreference(Context context, AttributeSet attrs) {
        this(context, attrs, resolveDefaultStyle(context));
    }

    private static int resolveDefaultStyle(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.dialogPreferenceStyle, value, true);
        // use the theme's dialog preference style if it defines one, else the platform's
        return value.resourceId != 0 ? R.attr.dialogPreferenceStyle
                : android.R.attr.dialogPreferenceStyle;
    }

    public EnumPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public EnumPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Both flags default to false when absent from XML or style; the array is recycled once
        // read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EnumPreference,
                defStyleAttr, defStyleRes);
        boolean f = a.getBoolean(R.styleable.EnumPreference_useDedicatedSummarizer, false);
        if (f) {
            super.setSummaryProvider(EnumSummaryProvider.Holder.INSTANCE);
        }
        showsIconSummary = a.getBoolean(R.styleable.EnumPreference_showsIconSummary, false);
        a.recycle();
    }

    /**
     * Called by the enumType field initializer, which runs before this class's constructor body
     * and before subclass fields are set, so implementations must not use instance state.
     */
    abstract public Class<E> getEnumClass();
    public final Class<E> enumType = getEnumClass();
    public final List<E> values = Collections.unmodifiableList(Arrays.asList(enumType.getEnumConstants()));

    /**
     * A missing stored string or one matching no constant gives defaultReturnValue.
     */
    @SuppressWarnings("unchecked")
    public E getPersistedValue(E defaultReturnValue) {
        return fromPersistString(getPersistedString(null), defaultReturnValue, enumType);
    }

    /**
     * @return true if persist was attempted, regardless of whether persist was successful
     */
    public boolean persistValue(E value) {
        return persistString(toPersistString(value));
    }

    /**
     * Example: a first call with null has changed false but valueSet false, so null is stored and
     * persisted without notifying; repeating the same constant later does nothing.
     */
    public final void setValue(E value) {
        boolean changed = value != this.value;
        if (changed || !valueSet) {
            this.value = value;
            valueSet = true;
            persistValue(value);
            if (changed)  {
                if (showsIconSummary) {
                    // Any notifyChanged raised while the icon is swapped is swallowed, so
                    // listeners receive the single notification below.
                    notifyEnabled = false;
                    if (this.value != null) {
                        setIcon(this.value.getIcon());
                    } else {
                        setIcon(null);
                    }
                    notifyEnabled = true;
                }
                notifyChanged();
            }
        }
    }

    /**
     * When the name lookup yields null, the given default is returned.
     */
    public E fromPersistString(String persistString, E defaultValue, Class<E> enumType) {
        E fromPersistedString = (E) EnumNameLookup.findByName(enumType, persistString);
        return fromPersistedString != null ? fromPersistedString : defaultValue;
    }

    public String toPersistString(E value) {
        return value != null ? value.name() : null;
    }

    @Override
    public final void notifyChanged() {
        if (notifyEnabled) {
            super.notifyChanged();
        }
    }

    /**
     * If this runs before the field initializers, for example from a superclass constructor,
     * enumType is still null, so the class is fetched directly.
     */
    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        Class<E> clazz = enumType;

        if (clazz == null) {
            clazz = getEnumClass();
        }

        return fallbackValue = fromPersistString(a.getString(index), null, clazz);
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // An exact class test: any other state type, including a subclass, goes to the superclass
        // untouched.
        if (state.getClass() != SavedState.class) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState s = (SavedState) state;
            super.onRestoreInstanceState(s.getSuperState());
            // A null or unmatched name falls back to the XML default.
            setValue(fromPersistString(s.enumName, fallbackValue, enumType));
        }
    }


    @Override
    public final Parcelable onSaveInstanceState() {
        final AbsSavedState superState = (AbsSavedState) super.onSaveInstanceState();
        // Persistent preferences reload their value from storage, so no extra state is written.
        if (isPersistent()) {
            return superState;
        }

        SavedState myState = new SavedState(superState);
        myState.enumName = toPersistString(value);
        return myState;
    }

    @Override
    public final void onSetInitialValue(Object defaultValue) {
        // A defaultValue that is null or not of the enum type is replaced by fallbackValue before
        // the persisted value is read and applied through setValue.
        setValue(getPersistedValue(enumType.isInstance(defaultValue) ? enumType.cast(defaultValue) : fallbackValue));
    }
}
