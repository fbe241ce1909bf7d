/*
 * Enum preference whose values serialize themselves, stored either through a settings registry or
 * through the ordinary preference storage. When the preference data store is a
 * SettingsManagerBase.Registry, reads and writes go through its manager, keyed by the preference
 * key; otherwise the EnumPreference string path is used, with serialize and fromString in place of
 * enum names. Writes through the registry validate the setting before an edit session records and
 * flushes the change.
 */
package com.sysator.androidp.settings.serial;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.PreferenceDataStore;

import app.settings2.SettingInfo;
import app.settings2.SettingType;
import app.settings2.SettingsManagerBase;
import app.settings2.ValueType;

import com.sysator.androidp.preferences.EnumPreference;

import app.options.SerialValue;
import config.DebugLog;

import java.util.Objects;

public abstract class EnumSerialPreference<E extends Enum<E> & SerialValue<E>> extends EnumPreference<E> {
    @SuppressWarnings("SameParameterValue")
    public EnumSerialPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public EnumSerialPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EnumSerialPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnumSerialPreference(Context context) {
        super(context);
    }

    @Override
    public final E getPersistedValue(E defaultReturnValue) {
        PreferenceDataStore holder = getPreferenceDataStore();
        // With a registry, a persisting preference reads the manager's stored value and ignores
        // defaultReturnValue; a non-persisting one gets the default back.
        if (holder instanceof SettingsManagerBase.Registry) {
            SettingsManagerBase.Registry registry = (SettingsManagerBase.Registry) holder;
            if (shouldPersist()) {
                SettingInfo si = registry.manager.getSerialByName(getKey());
                @SuppressWarnings("unchecked") E r = (E) registry.manager.getSerial2(si, enumType);
                return r;
            }
            return defaultReturnValue;
        } else {
            return super.getPersistedValue(defaultReturnValue);
        }
    }

    @Override
    public final boolean persistValue(E value) {
        PreferenceDataStore holder = getPreferenceDataStore();
        if (holder instanceof SettingsManagerBase.Registry) {
            SettingsManagerBase.Registry registry = (SettingsManagerBase.Registry) holder;
            // Returns true whenever a registry write was attempted, even if validation below only
            // logged; false when the preference does not persist.
            if (shouldPersist()) {
                @SuppressWarnings("unchecked") E currentValue = (E) registry.manager.getSerial2(registry.manager.getSerialByName(getKey()), enumType);
                // only write when the value differs from the stored one
                if (!Objects.equals(value, currentValue)) {
                    ValueType config = value;
                    SettingsManagerBase manager = registry.manager;
                    SettingInfo<?> setting = manager.getSerialByName(getKey());
                    SettingType type;
                    // The setting must exist and be of SERIAL type; otherwise an error is logged
                    // and nothing changes.
                    if (setting != null && (type = setting.key.getType()) == SettingType.SERIAL) {
                        // A null value removes the setting from the current edit rather than
                        // storing anything.
                        if (config == null) {
                            manager.removeFromEdit(setting);
                        } else if (config.getClass() != setting.key.getValueType()) {
                            Log.e("SettingsManagerBase", setting + " expects values of type " + setting.key.getValueType()
                                    + " but setSerial() was called with a SerialConfig of type: "
                                    + String.valueOf(config.getClass()));
                        } else if (!manager.getEditable2(setting)) {
                            Log.w("SettingsManagerBase", "Attempted to set currently uneditable setting: " + setting);
                        } else {
                            ValueType defaultConfig = (ValueType) setting.defaultValue;
                            if (config.getClass() != setting.key.getValueType()) {
                                Log.e("SettingsManagerBase", setting + " expects values of type " + setting.key.getValueType()
                                        + " but the checkValue() function returned a SerialConfig of type: "
                                        + String.valueOf(config.getClass()));
                            } else {
                                SettingsManagerBase.EditSession session = manager.editSession;
                                session.beginEdit();
                                // Whether the new value equals the setting's default is kept with
                                // the pending change.
                                boolean equals = config.equals(defaultConfig);
                                SharedPreferences.Editor editor = session.editor;
                                if (SettingsManagerBase.putSerial(editor, setting, config)) {
                                    // The change is recorded only when putSerial reports that
                                    // something was written.
                                    session.pending.put(setting, equals);
                                }
                                // flush runs whether or not putSerial wrote anything.
                                session.flush();
                            }
                        }
                    } else {
                        Log.e("SettingsManagerBase", "Bad call to setSerial(): " + setting);
                    }
                }
                return true;
            }
            return false;
        } else {
            return super.persistValue(value);
        }
    }

    /**
     * Uses the value's own serialized form rather than its enum name; a null value maps to null.
     */
    @Override
    public final String toPersistString(E value) {
        return value != null ? value.serialize() : null;
    }

    /**
     * With a default, parsing goes through its fromStringOrNull; without one, an instance from
     * DebugLog.defaultOf for the enum type parses via fromString. A null string or null parse
     * result gives defaultValue, e.g. a null persistString with default X returns X without
     * parsing.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final E fromPersistString(String persistString, E defaultValue, Class<E> enumType) {
        E value;

        if (persistString == null) {
            value = defaultValue;
        } else {
            ValueType parsed;
            if (defaultValue != null) {
                parsed = defaultValue.fromStringOrNull(persistString);
            } else {
                parsed = DebugLog.defaultOf(enumType).fromString(persistString);
            }
            value = parsed != null ? (E) parsed : defaultValue;
        }
        return value;
    }
}
