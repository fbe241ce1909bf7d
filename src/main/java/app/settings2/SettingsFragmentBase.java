/*
 * Binds each preference on a settings screen to a SettingInfo taken from a settings manager,
 * inside a batch edit on that manager that is counted by depth. onCreatePreferences creates the
 * manager, routes preference storage through it and runs bindPreferences. That method walks the
 * preference tree, resolves or creates a binding for each keyed preference, sets the preference's
 * enabled state and calls the subclass hooks. Later resumes call refreshPreferences, which reloads
 * values reflectively and falls back to a full rebind. Enum preferences open their own dialog.
 */
package app.settings2;

import android.os.Bundle;
import android.util.Log;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.preference.EnumPreferenceDialog;
import app.preference.PreferenceTreeIterable;

import com.sysator.androidp.preferences.EnumPreference;

import settings.CaptureSettingsManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * A fragment which supports managing automatically the binding to a SettingsManager.
 */
public abstract class SettingsFragmentBase<S extends Enum<S> & SettingKey>
    extends PreferenceFragmentCompat {
  /**
   * bindPreferences dereferences this, so it must not run before onCreatePreferences has assigned
   * it.
   */
  public SettingsManagerBase<S> settingsManager;

  /**
   * @return A new instance of the SettingsManager to use as the model of this view fragment.
   */
  public abstract CaptureSettingsManager createSettingsManager();

  /**
   * @param visitedKey The root key of the preferences being bound, allowing to do
   *                   setting-specific treatments.
   */
  public abstract void onBindKey(String visitedKey);

  /**
   * @param boundPreference The Preference object to which a setting has been bound.
   * @param binding The setting SettingInfo bound to the Preference.
   */
  public void onSettingBound(
      Preference boundPreference, SettingInfo<S> binding) {}

  /**
   * Called when the binding all the preferences is done.
   */
  public void onBindingFinished() {}

  /**
   * @return The title of this screen, which will be displayed iff it is currently displayed
   *         on top of the fragment stack.
   */
  public abstract String getTitle();

  /**
   * Root key of the last binding, reused by refreshPreferences when it has to rebind the same
   * subtree.
   */
  public String preferenceKey;
  /**
   * Built lazily and shared by binding and refreshing; setPreferenceScreen keeps its root pointing
   * at the current screen.
   */
  public PreferenceTreeIterable preferenceScreenList;
  /**
   * Stays false until the first onResume, which comes right after the initial binding.
   */
  public boolean isStarted = false;

  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // The manager must exist and be installed as the data store before binding, so preferences
    // read and write through settingsManager.observers rather than through shared preferences.
    this.settingsManager = (SettingsManagerBase<S>) createSettingsManager();
    getPreferenceManager().setPreferenceDataStore(settingsManager.observers);
    bindPreferences(rootKey, savedInstanceState);
  }

  @Override
  public final void setPreferenceScreen(PreferenceScreen screen) {
    super.setPreferenceScreen(screen);
    // If there is already a cached PreferenceTreeIterable then update its root PreferenceScreen
    // because it has changed.
    if (preferenceScreenList != null) {
      // Without this, the cached walker would keep iterating the old tree after a screen swap.
      preferenceScreenList.root = screen;
    }
  }

  public final void bindPreferences(String rootKey, Bundle savedInstanceState) {
    preferenceKey = rootKey;
    // Start a batch edit.
    if (settingsManager.batchDepth == 0) {
      settingsManager.editSession.beginEdit();
    }
    settingsManager.batchDepth++;
    onBindKey(rootKey);
    // The iterable is built once and reused; setPreferenceScreen updates its root when the screen changes.
    if (preferenceScreenList == null) {
      PreferenceScreen root = getPreferenceScreen();
      preferenceScreenList = new PreferenceTreeIterable();
      preferenceScreenList.root = root;
    }
    for (Preference preference : preferenceScreenList) {
      // Bind each preference to the setting identified by its key. The setting information is
      // null when the preference isn't tied to a setting (like navigation to next page), in
      // which case binding is skipped.
      String key = preference.getKey();
      SettingInfo binding = null;
      if (key != null) {
        HashMap infoCache = settingsManager.cache;
        // The lookup uses the raw preference key, but the subkeyed entries created below are
        // stored under the enum name, "|" and the subkey, so a hit needs the preference key to
        // equal that composed string.
        SettingInfo cached = (SettingInfo) infoCache.get(key);
        if (cached == null) {
          // When splitKey returns null, binding stays null and the preference is left unbound.
          Pair<S, String> parsedKey = settingsManager.splitKey(key);
          if (parsedKey != null) {
            Enum settingEnum = parsedKey.first;
            String subkey = parsedKey.second;
            SettingKey settingKey = (SettingKey) settingEnum;
            // BOOLEAN, INT, STRING, STRINGSET and SERIAL are delegated to the manager, while LONG,
            // FLOAT and VOID build their subkeyed bindings here.
            switch (settingKey.getType()) {
              case BOOLEAN:
                binding = ((SettingsManagerBase) settingsManager).getBooleanSubkey(settingEnum, subkey);
                break;
              case INT:
                binding = ((SettingsManagerBase) settingsManager).getIntSubkey(settingEnum, subkey);
                break;
              case LONG:
                {
                  if (subkey == null) {
                    binding = ((SettingsManagerBase) settingsManager).getLongSetting(settingEnum);
                    break;
                  }
                  // Inside this case the type test always holds, so only isSubkeyed decides; a key
                  // that is not subkeyed but was given a subkey is logged and left unbound.
                  if (settingKey.getType() == SettingType.LONG && settingKey.isSubkeyed()) {
                    // For example, a constant named KEY with subkey "a" gives "KEY|a", which
                    // becomes both the SettingInfo's subkey field and its cache key, so each
                    // subkey shares one binding.
                    String fullKey = settingEnum.name() + "|" + subkey;
                    binding = (SettingInfo) infoCache.get(fullKey);
                    if (binding == null) {
                      // The default is read from the key's resource once for each composed key,
                      // then served from the cache.
                      long defaultValue = settingsManager.readLongResource((S) settingEnum);
                      binding = new SettingInfo(settingEnum, fullKey, defaultValue);
                      infoCache.put(fullKey, binding);
                    }
                    break;
                  }
                  Log.e("SettingsManagerBase",
                      "Setting " + settingEnum + " is either not subkeyed or not LONG");
                  break;
                }
              case FLOAT:
                {
                  if (subkey == null) {
                    binding = ((SettingsManagerBase) settingsManager).getFloatSetting(settingEnum);
                    break;
                  }
                  if (settingKey.getType() == SettingType.FLOAT && settingKey.isSubkeyed()) {
                    String fullKey = settingEnum.name() + "|" + subkey;
                    binding = (SettingInfo) infoCache.get(fullKey);
                    if (binding == null) {
                      float defaultValue = settingsManager.readFloatResource((S) settingEnum);
                      binding = new SettingInfo(settingEnum, fullKey, defaultValue);
                      infoCache.put(fullKey, binding);
                    }
                    break;
                  }
                  Log.e("SettingsManagerBase",
                      "Setting " + settingEnum + " is either not subkeyed or not FLOAT");
                  break;
                }
              case STRING:
                binding = ((SettingsManagerBase) settingsManager).getStringSubkey(settingEnum, subkey);
                break;
              case STRINGSET:
                binding = ((SettingsManagerBase) settingsManager).getStringSetSubkey(settingEnum, subkey);
                break;
              case SERIAL:
                binding = ((SettingsManagerBase) settingsManager).getSerialSubkey(settingEnum, subkey);
                break;
              default:
                {
                  // VOID
                  if (subkey == null) {
                    binding = ((SettingsManagerBase) settingsManager).getVoid(settingEnum);
                    break;
                  }
                  if (settingKey.getType() == SettingType.VOID && settingKey.isSubkeyed()) {
                    String fullKey = settingEnum.name() + "|" + subkey;
                    binding = (SettingInfo) infoCache.get(fullKey);
                    if (binding == null) {
                      // Subkeyed VOID bindings carry no default, only the key and the composed
                      // subkey.
                      binding = new SettingInfo(settingEnum, fullKey);
                      infoCache.put(fullKey, binding);
                    }
                    break;
                  }
                  Log.e("SettingsManagerBase",
                      "Setting " + settingEnum + " is either not subkeyed or not VOID");
                  break;
                }
            }
          }
        } else {
          binding = cached;
        }
      }
      // The manager decides editability for each binding, and the preference's enabled state
      // follows it on every bind.
      if (binding != null) {
        boolean editable = settingsManager.getEditable2(binding);
        // setEnabled() only updates when changed, to avoid endless tree refresh cycles.
        preference.setEnabled(editable);
      }
      if (binding != null) {
        // Runs after the enabled state is set, so the subclass can adjust it for this preference.
        onSettingBound(preference, binding);
      }
    }
    // Runs after every preference has been visited but before the batch is flushed, so edits made
    // here join the same session.
    onBindingFinished();
    // Commit the batch edit.
    int batchEditDepth = settingsManager.batchDepth;
    // A depth that is out of balance is reset to zero and nothing is flushed.
    if (batchEditDepth <= 0) {
      Log.e("SettingsManagerBase",
          "Cannot call applyBatchEdit() more often than startBatchEdit() has been called");
      settingsManager.batchDepth = 0;
    } else {
      batchEditDepth--;
      settingsManager.batchDepth = batchEditDepth;
      if (batchEditDepth == 0) {
        settingsManager.editSession.flush();
      }
    }
  }

  /**
   * Cheaper than rebinding: each preference re-runs its initial-value setup through Preference's
   * non-public dispatchSetInitialValue.
   */
  public final void refreshPreferences() {
    // Hopefully, this reflection trick will always stay accessible.
    Method dispatchSetInitialValueMethod = null;
    try {
      dispatchSetInitialValueMethod = Preference.class.getDeclaredMethod("dispatchSetInitialValue");
      dispatchSetInitialValueMethod.setAccessible(true);
    } catch (SecurityException | NoSuchMethodException e) {
      Log.e("SettingsFragmentBase",
          "Failed to find via reflection the method required for preference refreshing", e);
    }

    // If the method was not found, the loop is skipped and control goes straight to the rebind.
    boolean refreshFailed = dispatchSetInitialValueMethod == null;
    if (!refreshFailed) {
      if (preferenceScreenList == null) {
        PreferenceScreen root = getPreferenceScreen();
        preferenceScreenList = new PreferenceTreeIterable();
        preferenceScreenList.root = root;
      }
      for (Preference preference : preferenceScreenList) {
        // The non-short-circuit |= keeps invoking every preference even after one has failed.
        refreshFailed |= !dispatchSetInitialValue(dispatchSetInitialValueMethod, preference);
      }
    }
    if (refreshFailed) {
      // Any failure triggers a single full rebind of the last root key, with no saved state.
      bindPreferences(preferenceKey, null);
    }
  }

  /**
   * Returns false instead of throwing, so one failing preference only marks the refresh as failed.
   */
  private boolean dispatchSetInitialValue(
      Method setInitialValueMethod, Preference preference) {
    try {
      setInitialValueMethod.invoke(preference);
      return true;
    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      Log.e("SettingsFragmentBase", "Failed to refresh value of preference: " + preference.getKey(), e);
      return false;
    }
  }

  @Override
  public final void onDisplayPreferenceDialog(Preference preference) {
    final String DIALOG_FRAGMENT_TAG = "SettingsFragmentBase.DIALOG";
    FragmentManager fm = getParentFragmentManager();
    // A dialog already shown under this tag blocks a second one, for example on a double tap.
    if (fm.findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
      return;
    } else if (preference instanceof EnumPreference) {
      EnumPreference enumPreference = (EnumPreference) preference;
      EnumPreferenceDialog dialogFragment = new EnumPreferenceDialog();
      // Only the key and the enum class name are passed, and the target fragment links the dialog
      // back to this fragment.
      Bundle bundle = new Bundle(/* capacity */ 2);
      bundle.putString("key", enumPreference.getKey());
      bundle.putString("class", enumPreference.getEnumClass().getName());
      dialogFragment.setArguments(bundle);
      dialogFragment.setTargetFragment(this, 0);
      dialogFragment.show(fm, DIALOG_FRAGMENT_TAG);
    } else {
      super.onDisplayPreferenceDialog(preference);
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    // The first resume follows onCreatePreferences, which has just bound everything; later resumes
    // refresh values that may have changed in the meantime.
    if (isStarted) {
      refreshPreferences();
    } else {
      isStarted = true;
    }
  }
}
