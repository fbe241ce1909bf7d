/*
 * Supplies every subclass with the shared CaptureSettingsManager instance as its settings manager,
 * also keeping it in the store field.
 */
package settings;

import androidx.annotation.NonNull;

import app.settings2.SettingsFragmentBase;

public abstract class BaseSettingsFragment extends SettingsFragmentBase<CaptureKey> {

    public CaptureSettingsManager store;

    @NonNull
    @Override
    public final CaptureSettingsManager createSettingsManager() {
        return store = CaptureSettingsManager.Holder.INSTANCE;
    }
}
