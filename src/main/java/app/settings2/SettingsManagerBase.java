/*
 * Keeps typed app settings in the app's shared preferences, with defaults taken from Android
 * resources for each enum constant. Each setting, or setting plus subkey, gets one SettingInfo in
 * a cache keyed by its storage name; typed getters create these lazily, and the get/set pairs
 * read, resolve and write values through them. Before the first read or flushed write,
 * checkVersion clears or prunes stored keys. Writes go through EditSession, whose pending map
 * decides which infos stay cached once the edit is applied. Registry exposes the boolean and int
 * getters and setters to preference screens by key string.
 */
package app.settings2;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.preference.PreferenceDataStore;

import com.sysator.aicapture.R;

import config.DebugLog;
import app.context.AppContextHolder;
import settings.CaptureKey;
import app.util2.EnumNameLookup;

/**
 * S must be an enum that also implements SettingKey; subclasses supply resolveValue and
 * loadSetting, which the boolean read path and the editability check call back into.
 */
public abstract class SettingsManagerBase<S extends Enum<S> & SettingKey> {
	// Removes stored keys of settings that no longer exist
	public final boolean pruneUnused = true;

	/** The data store of the settings pages: reads and writes each preference through this manager. */
	public final class Registry extends PreferenceDataStore {
		/**
		 * Lets code holding only the data store reach the outer manager.
		 */
		public final SettingsManagerBase<S> manager = SettingsManagerBase.this;

		/**
		 * An unknown or unparseable key returns defValue untouched; otherwise the value comes from
		 * the full getBoolean2 path, including subclass resolution.
		 */
		@Override
		public boolean getBoolean(String key, boolean defValue) {
			SettingInfo<S> info = getBooleanByName(key);
			return info == null ? defValue : getBoolean2(info);
		}

		/**
		 * An unknown key gives setBoolean a null info, which it only logs.
		 */
		@Override
		public void putBoolean(String key, boolean value) { setBoolean(getBooleanByName(key), value); }

		/**
		 * Same fallback as getBoolean: defValue only when the key names no INT setting.
		 */
		@Override
		public int getInt(String key, int defValue) {
			SettingInfo<S> info = getIntByName(key);
			return info == null ? defValue : getInt2(info);
		}

		/**
		 * As with putBoolean, an unresolved key ends in a logged error with nothing written.
		 */
		@Override
		public void putInt(String key, int value) { setInt(getIntByName(key), value); }
	}

/* ---------------------------------------------------------------------------------------------------- */

	public static final Set<String> NO_KEYS = Collections.<String>emptySet();

	/** Wraps the preference editor and the cache-state updates that are applied when the edit is flushed. */
	public final class EditSession {
		/**
		 * Stays null between edits; beginEdit creates it and flush drops it.
		 */
		public SharedPreferences.Editor editor = null;
		/**
		 * When set, flush uncaches every info in the cache, not just the pending ones.
		 */
		public boolean dirty = false;
		/**
		 * Maps each touched info to the isCached value it gets after the edit is applied.
		 */
		public final HashMap<SettingInfo<S>, Boolean> pending = new HashMap<>();

		/**
		 * Does nothing while a batch is open; otherwise applies the editor only if something
		 * changed, then updates cache flags.
		 */
		public final void flush() {
			if (batchDepth > 0) return;
			if (dirty || !pending.isEmpty()) {
				// Runs the version check and pruning first, so the very first write lands in an
				// already checked store.
				if (!initialized) checkVersion();
				editor.apply();
				// The blanket uncaching runs before the pending loop so per-setting flags set in
				// pending win over it.
				if (dirty) {
					for (SettingInfo<S> info : cache.values()) {
						info.isCached = false;
					}
					dirty = false;
				}
				if (!pending.isEmpty()) {
					for (Map.Entry<SettingInfo<S>, Boolean> e : pending.entrySet()) {
						e.getKey().isCached = e.getValue();
					}
					pending.clear();
				}
			}
			// Cleared even when nothing was applied, so each edit needs a new beginEdit.
			editor = null;
		}

		/**
		 * Inside a batch the current editor is kept so several writes share one apply.
		 */
		@SuppressLint("CommitPrefEdits")
		public final void beginEdit() {
			if (batchDepth > 0) return;
			editor = prefs.edit();
			dirty = false;
			pending.clear();
		}
	}

	/**
	 * Nesting counter: while it is above zero, beginEdit and flush both return at once.
	 */
	public int batchDepth = 0;

/* ---------------------------------------------------------------------------------------------------- */

	public final EditSession editSession = new EditSession();
	/**
	 * The single data store instance this manager hands to preference screens.
	 */
	public final Registry observers = new Registry();
	public final Class<S> enumClass;
	public final Application app;
	/**
	 * Keys are the storage names from keyName, e.g. a bare constant name or name plus "|" plus
	 * subkey; each entry is created once and reused.
	 */
	public final HashMap<String, SettingInfo<S>> cache;
	public final int version;
	public boolean initialized;
	public final SharedPreferences prefs;

	@SuppressWarnings("unchecked")
	public SettingsManagerBase() {
		super();
		// Name lookups in splitKey and pruning go through this class, whatever S is bound to.
		enumClass = (Class<S>) (Class<?>) CaptureKey.class;
		app = AppContextHolder.Holder.INSTANCE.application;
		cache = new HashMap<>();

		// Integer resource holding the settings schema version
		int semVer = app.getResources().getInteger(R.integer.settings_version);
		// A zero or negative resource value is logged and treated as 1, so stored versions are
		// always compared against at least 1.
		if(semVer < 1) {
			Log.e("SettingsManagerBase", "Settings version must be a positive integer: " + semVer);
			semVer = 1;
		}
		version = semVer;
		initialized = false;
		// Matches the name the androidx preference library uses for the default shared preferences
		// file.
		String prefsName = app.getPackageName() + "_preferences";
		prefs = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	// Clears stored settings whose version is unknown and prunes keys of settings that no longer exist
	public void checkVersion() {
		int old;
		boolean reset;
		boolean edit; // If the stored version differs
		SharedPreferences prefs = this.prefs;
		// A missing "!version" entry reads as 0, and a non-int stored there is also treated as 0;
		// both force a reset below.
		try {
			old = prefs.getInt("!version", 0);
		} catch(ClassCastException badStoredDatatype) {
			old = 0;
		}
		// With version 3: a stored 0 or 5 clears everything and writes 3; a stored 3 changes
		// nothing; a stored 1 or 2 reaches the throw below.
		reset = old < 1 || old > version;
		edit = old != version;
		if(reset || edit) {
			SharedPreferences.Editor e = prefs.edit();
			if(reset) e.clear();
			e.putInt("!version", version);
			// Throws before apply, so neither the version nor anything else is written in that
			// case.
			if(edit && !reset) {
				throw new UnsupportedOperationException("Override this function if settings versioning is being used");
			} else {
				e.apply();
			}
		}
		// Each stored key except "!version" is kept only if the text before its first "|" names a
		// constant of enumClass.
		if(pruneUnused) {
			SharedPreferences.Editor e = prefs.edit();
			Map<String, ?> kv = prefs.getAll();
			{
				int deleted = 0;
				for(String k : kv.keySet()) {
					if(k != null && !k.equals("!version")) {
						String name = k;
						int i = k.indexOf('|');
						if(i >= 0) {
							name = k.substring(0, i);
						}
						if(EnumNameLookup.findByName(enumClass, name) == null) {
							e.remove(k);
							++deleted;
						}
					}
				}
				// Removals are applied only when at least one key was found stale.
				if(deleted > 0) e.apply();
			}
		}
		// Set on both the reset and unchanged paths, so later reads skip the check.
		initialized = true;
	}

/* ---------------------------------------------------------------------------------------------------- */

	public final SettingInfo<S> getSetting(S setting) {
		 // Dispatches on the declared type to the non-subkeyed getter; a subkeyed setting makes
		 // these return null after logging, and VOID or any other type falls to getVoid.
		 switch(setting.getType()) {
		 	case BOOLEAN:
				return getBooleanSetting(setting);
			case INT:
				return getIntSetting(setting);
			case LONG:
				return getLongSetting(setting);
			case FLOAT:
				return getFloatSetting(setting);
			case STRING:
				return getStringSetting(setting);
			case STRINGSET:
				return getStringSet(setting);
			case SERIAL:
				return getSerialSetting(setting);
			case VOID:
			default:
				return getVoid(setting);
		}
	}

	public final SettingInfo<S> getStringSetting(S setting) {
		// Only non-subkeyed STRING settings are accepted here; subkeyed ones must go through
		// getStringSubkey.
		if(setting.getType() != SettingType.STRING || setting.isSubkeyed()) {
			Log.e("SettingsManagerBase", "Setting " + setting + " is either subkeyed or not STRING");
			return null;
		}

		String key = setting.name();
		SettingInfo<S> value = cache.get(key);
		if(value == null) {
			// The default is the string resource named by the setting's id, read once when the
			// info is first created.
			value = new SettingInfo<>(setting, key, app.getResources().getString(setting.getId()));
			cache.put(key, value);
		}
		return value;
	}

	public final SettingInfo<S> getStringSubkey(S setting, String subkey) {
		// A null subkey falls back to the plain setting, which still rejects subkeyed settings.
		if(subkey == null) return getStringSetting(setting);
		else if(setting.getType() != SettingType.STRING || !setting.isSubkeyed()) {
			Log.e("SettingsManagerBase", "Setting " + setting + " is either not subkeyed or not STRING");
			return null;
		}

		// Every subkey of one setting shares the same resource default but has its own cache entry
		// and stored key.
		String key = keyName(setting, subkey);
		SettingInfo<S> value = cache.get(key);
		if(value == null) {
			value = new SettingInfo<>(setting, key, app.getResources().getString(setting.getId()));
			cache.put(key, value);
		}
		return value;
	}

	/**
	 * Cache hits return directly; otherwise the key is split and resolved, returning null if its
	 * name is no known constant.
	 */
	public final SettingInfo<S> getStringByName(String key) {
		if(key == null) return null;
		SettingInfo<S> setting = cache.get(key);
		if(setting == null) {
			Pair<S, String> kv = splitKey(key);
			if(kv != null) {
				setting = getStringSubkey(kv.first, kv.second);
			}
		}
		return setting;
	}

	public final SettingInfo<S> getStringSet(S setting) {
		if(setting.getType() != SettingType.STRINGSET || setting.isSubkeyed()) {
			Log.e("SettingsManagerBase", "Setting " + setting + " is either subkeyed or not STRINGSET");
			return null;
		}

		String key = setting.name();
		SettingInfo<S> value = cache.get(key);
		if(value == null) {
			// The string-array default goes into a HashSet, so repeated entries collapse: an array
			// of "a", "b", "a" gives a two-element set.
			value = new SettingInfo<>(setting, key, new HashSet<>(Arrays.asList(app.getResources().getStringArray(setting.getId()))));
			cache.put(key, value);
		}
		return value;
	}

	public final SettingInfo<S> getStringSetSubkey(S setting, String subkey) {
		// Mirrors getStringSubkey for STRINGSET settings.
		if(subkey == null) return getStringSet(setting);
		else if(setting.getType() != SettingType.STRINGSET || !setting.isSubkeyed()) {
			Log.e("SettingsManagerBase", "Setting " + setting + " is either not subkeyed or not STRINGSET");
			return null;
		}

		String key = keyName(setting, subkey);
		SettingInfo<S> value = cache.get(key);
		if(value == null) {
			value = new SettingInfo<>(setting, key, new HashSet<>(Arrays.asList(app.getResources().getStringArray(setting.getId()))));
			cache.put(key, value);
		}
		return value;
	}

	public final SettingInfo<S> getStringSetByName(String key) {
		if(key == null) return null;
		SettingInfo<S> setting = cache.get(key);
		if(setting == null) {
			Pair<S, String> kv = splitKey(key);
			if(kv != null) {
				setting = getStringSetSubkey(kv.first, kv.second);
			}
		}
		return setting;
	}

	public final SettingInfo<S> getVoid(S setting) {
		// VOID settings get an info with no default value; they exist only so getSetting can
		// return something for them.
		if(setting.getType() != SettingType.VOID || setting.isSubkeyed()) {
			Log.e("SettingsManagerBase", "Setting " + setting + " is either subkeyed or not VOID");
			return null;
		}

		String key = setting.name();
		SettingInfo<S> value = cache.get(key);
		if(value == null) {
			value = new SettingInfo<>(setting, key);
			cache.put(key, value);
		}
		return value;
	}

	/**
	 * Called on uncached boolean reads with the editability state and the stored or default value;
	 * the result is returned and, if it differs, written back.
	 */
	public abstract boolean resolveValue(SettingInfo<S> setting, boolean pinned, boolean value);
	/**
	 * Called by getEditable2 when editability is unresolved; it may set isDirty and isEnabled on
	 * the info.
	 */
	public abstract void loadSetting(SettingInfo<S> setting);

/* ---------------------------------------------------------------------------------------------------- */

	public static <S extends Enum<S> & SettingKey>
	String keyName(S setting, String subkey) {
		// A null subkey gives the bare name, so keyName(s, null) equals the key used by the
		// non-subkeyed getters.
		return subkey == null ? setting.name() : (setting.name() + "|" + subkey);
	}
	public final Pair<S, String> splitKey(String key) {
		String name;
		String subkey;
		int i;
		// Splits at the first "|" only: a key of the form "N|a|b" yields name "N" and subkey
		// "a|b".
		i = key.indexOf('|');
		if(i >= 0) {
			name = key.substring(0, i);
			i += 1;
			subkey = key.substring(i);
		} else {
			name = key;
			subkey = null;
		}
		// Returns null for names that match no constant, which the ByName getters pass on as null.
		S setting = EnumNameLookup.findByName(enumClass, name);
		if(setting != null) {
			return new Pair<>(setting, subkey);
		} else {
			return null;
		}
	}

	/**
	 * The subkey is ignored here, so every subkey of an INT setting shares one default unless a
	 * subclass overrides this.
	 */
	public int readIntResource(S setting, String subkey) {
		return app.getResources().getInteger(setting.getId());
	}
	public final long readLongResource(S setting) {
		int id = setting.getId();
		Resources res = app.getResources();
		String type = res.getResourceTypeName(id);
		// String resources may use a prefix: "0x1F" parses as hex to 31, "0o17" as octal to 15,
		// and anything else as decimal; a malformed string throws NumberFormatException.
		if("string".equals(type)) {
			String value = res.getString(id);
			if(value.startsWith("0x")) {
				return Long.parseLong(value.substring(2), 16);
			} else if(value.startsWith("0o")) {
				return Long.parseLong(value.substring(2), 8);
			}
			return Long.parseLong(value, 10);
		} else {
			// Non-string resources are read as integers, so their range is limited to int.
			return app.getResources().getInteger(id);
		}
	}
	public final float readFloatResource(S setting) {
		Resources res = app.getResources();
		int id = setting.getId();
		// Reads a float-typed resource through the compat helper.
		return ResourcesCompat.getFloat(res, id);
	}
	public boolean readBooleanResource(S setting, String subkey) {
		// Subkeyed defaults come from isItemSet, plain ones straight from the boolean resource.
		return subkey != null ? isItemSet(setting, subkey) : app.getResources().getBoolean(setting.getId());
	}
	// The default of one item of a subkeyed BOOLEAN setting
	public boolean isItemSet(S setting, String item) {
		// Ignores the item and returns the setting's own boolean resource; subclasses can override
		// it for per-item defaults.
		return app.getResources().getBoolean(setting.getId());
	}

	@SuppressWarnings("unchecked")
	public static <C extends ValueType<C>> C readSerial(SharedPreferences prefs, SettingInfo<?> info, C def) {
		// The default's class must equal the setting's declared value type; otherwise the stored
		// data is not read and a type default from DebugLog is returned instead.
		if(def.getClass() != info.key.getValueType()) {
			Log.e("SettingsManagerBase", info + " expects values of type " + info.key.getValueType() + " but the given default get-value is of type: " + def.getClass());
			return (C) DebugLog.defaultOf(info.key.getValueType());
		} else {
			String key = info.subkey;
			// info.subkey holds the full preference key the info was created with, such as "N|a";
			// getString throws ClassCastException if a non-string is stored there.
			String data = prefs.getString(key, null);
			if(data != null) {
				// Data that fails to parse, or parses to another class, falls back to def.
				C value = def.fromStringOrNull(data);
				if(value != null) {
					if(value.getClass() == info.key.getValueType()) {
						return value;
					}
					Log.e("SettingsManagerBase", info + " expects values of type " + info.key.getValueType() + " but the obtained deserialized value is of type: " + value.getClass());
				}
			}
			return def;
		}
	}
	public static <C extends ValueType<C>> boolean putSerial(SharedPreferences.Editor editor, SettingInfo<?> info, C value) {
		// Writes nothing and returns false when the value's class differs from the declared type
		// or when serializing via getKey gives null.
		if(value.getClass() != info.key.getValueType()) {
			Log.e("SettingsManagerBase", info + " expects values of type " + info.key.getValueType() + " but the given put-value is of type: " + value.getClass());
			return false;
		} else {
			String data = value.getKey();
			if(data == null) {
				Log.e("SettingsManagerBase", "Failed to serialize put-value for " + info + ": " + value);
				return false;
			} else {
				editor.putString(info.subkey, data);
				return true;
			}
		}
	}

/* ---------------------------------------------------------------------------------------------------- */

	public final boolean getEditable2(SettingInfo<S> setting) {
		// Returns the info's isEnabled flag after making sure editability has been resolved once.
		if(setting == null) {
			Log.e("SettingsManagerBase", "Bad call to getEditable(): " + setting);
			return false;
		}
		// isDirty here marks that editability is known; the subclass gets one chance to set it via
		// loadSetting.
		if(!setting.isDirty) {
			loadSetting(setting);
			if(!setting.isDirty) {
				// Mark the current editability as resolved
				setting.isDirty = true;
				setting.isCached = false;
				// replace only changes an entry already pending in the current edit; outside an
				// edit this usually does nothing.
				editSession.pending.replace(setting, false);
			}
		}
		return setting.isEnabled;
	}

	public final void setEditable(S setting, boolean editable) {
		SettingInfo<S> info = getSetting(setting);
		if(info == null) {
			Log.e("SettingsManagerBase", "Bad call to setEditable(): " + info);
			return;
		}
		// Skips the update when editability is already resolved to the same value; any change
		// uncaches the info so the next read resolves again.
		if(info.isDirty && editable == info.isEnabled) return;
		info.isEnabled = editable;
		info.isDirty = true;
		info.isCached = false;
		editSession.pending.replace(info, false);
	}

	public final void removeFromEdit(SettingInfo<S> setting) {
		EditSession session = editSession;
		// Removes the stored value in its own edit and leaves the info uncached, so the next read
		// falls back to the resource default.
		session.beginEdit();
		session.editor.remove(setting.subkey);
		session.pending.put(setting, false);
		session.flush();
	}

/* ---------------------------------------------------------------------------------------------------- */

	public final boolean getBoolean2(SettingInfo<S> setting) {
		SharedPreferences prefs = this.prefs;
		if(setting == null || setting.key.getType() != SettingType.BOOLEAN) {
			Log.e("SettingsManagerBase", "Bad call to getBoolean(): " + setting);
			return false;
		}
		String key = setting.subkey;
		// The boolean default is kept as a long on the info; any nonzero value means true.
		boolean def = setting.longValue != 0;
		if(!initialized) checkVersion();

		SharedPreferences.Editor edit = null;
		boolean value;
		{
			try {
				// A non-boolean stored under the key is queued for removal and the default is used
				// instead.
				value = prefs.getBoolean(key, def);
			} catch(ClassCastException e) {
				edit = prefs.edit().remove(key);
				value = def;
			}
		}
		// Resolves editability before the subclass hook, which receives it as the pinned flag.
		boolean pinned = getEditable2(setting);

		// Unless cached, let the subclass resolve the value and store it if it changed
		if(!setting.isCached) {
			// If the subclass changes the value, the new value is written and the info stays
			// uncached, so resolution runs again next read; an unchanged result marks it cached.
			boolean computed = resolveValue(setting, pinned, value);
			if(computed != value) {
				if(edit == null) edit = prefs.edit();
				edit.putBoolean(key, computed);
			} else {
				setting.isCached = true;
			}
			value = computed;
		}

		// Flush after caching check if necessary
		if(edit != null) {
			// One apply covers both the removal of a mistyped entry and the write of a resolved
			// value.
			edit.apply();
		}
		return value;
	}
	@SuppressWarnings("unused")
	public final boolean getBoolean(S setting) {
		// A subkeyed or non-BOOLEAN setting yields a null info, which getBoolean2 logs and answers
		// with false.
		return getBoolean2(getBooleanSetting(setting));
	}
	public final void setBoolean(SettingInfo<S> setting, boolean value) {
		if(setting == null || setting.key.getType() != SettingType.BOOLEAN) {
			Log.e("SettingsManagerBase", "Bad call to setBoolean(): " + setting);
		} else if(!getEditable2(setting)) {
			Log.w("SettingsManagerBase", "Attempted to set currently uneditable setting: " + setting);
		} else {
			editSession.beginEdit();
			editSession.editor.putBoolean(setting.subkey, value);
			// Uncached, so the next read resolves the written value
			editSession.pending.put(setting, false);
			editSession.flush();
		}
	}

	public final SettingInfo<S> getBooleanSetting(S setting) {
		if(setting.getType() != SettingType.BOOLEAN || setting.isSubkeyed()) {
			Log.e("SettingsManagerBase", "Setting " + setting + " is either subkeyed or not BOOLEAN");
			return null;
		}

		String key = setting.name();
		SettingInfo<S> value = cache.get(key);
		if(value == null) {
			// The default is read once from resources at creation and kept in the info.
			value = new SettingInfo<>(setting, key, readBooleanResource(setting, null));
			cache.put(key, value);
		}
		return value;
	}

	public final SettingInfo<S> getBooleanSubkey(S setting, String subkey) {
		// Null subkey means the plain setting; Registry keys without "|" arrive here that way.
		if(subkey == null) return getBooleanSetting(setting);
		else if(setting.getType() != SettingType.BOOLEAN || !setting.isSubkeyed()) {
			Log.e("SettingsManagerBase", "Setting " + setting + " is either not subkeyed or not BOOLEAN");
			return null;
		}

		String key = keyName(setting, subkey);
		SettingInfo<S> value = cache.get(key);
		if(value == null) {
			value = new SettingInfo<>(setting, key, readBooleanResource(setting, subkey));
			cache.put(key, value);
		}
		return value;
	}

	public final SettingInfo<S> getBooleanByName(String key) {
		if(key == null) return null;
		// Registry passes its preference keys straight into this lookup.
		SettingInfo<S> setting = cache.get(key);
		if(setting == null) {
			Pair<S, String> kv = splitKey(key);
			if(kv != null) {
				setting = getBooleanSubkey(kv.first, kv.second);
			}
		}
		return setting;
	}

/* ---------------------------------------------------------------------------------------------------- */

	public final SettingInfo<S> getFloatSetting(S setting) {
		if(setting.getType() != SettingType.FLOAT || setting.isSubkeyed()) {
			Log.e("SettingsManagerBase", "Setting " + setting + " is either subkeyed or not FLOAT");
			return null;
		}

		String key = setting.name();
		SettingInfo<S> value = cache.get(key);
		if(value == null) {
			// The float default is fixed when the info is first created.
			value = new SettingInfo<>(setting, key, readFloatResource(setting));
			cache.put(key, value);
		}
		return value;
	}

/* ---------------------------------------------------------------------------------------------------- */

	public final int getInt2(SettingInfo<S> info) {
		SharedPreferences prefs = this.prefs;
		if(info == null || info.key.getType() != SettingType.INT) {
			Log.e("SettingsManagerBase", "Bad call to getInt(): " + info);
			return 0;
		}
		String key = info.subkey;
		// The int default is kept in the same long field as other numeric defaults and narrowed
		// here.
		int value = (int) info.longValue;
		if(!initialized) checkVersion();

		SharedPreferences.Editor edit = null;
		{
			try {
				// On a mistyped stored entry, value keeps the default because getInt threw before
				// assigning.
				value = prefs.getInt(key, value);
			} catch(ClassCastException e) {
				edit = prefs.edit().remove(key);
			}
		}
		// Called only for its side effect of resolving editability; int reads have no subclass
		// resolution step.
		getEditable2(info);

		// Int reads are marked cached straight away.
		if(!info.isCached) {
			info.isCached = true;
		}

		// Flush after caching check if necessary
		if(edit != null) {
			edit.apply();
		}
		return value;
	}
	@SuppressWarnings({"unused", "WeakerAccess"})
	public final int getInt(S setting) {
		return getInt2(getIntSetting(setting));
	}
	public final void setInt(SettingInfo<S> setting, int value) {
		if(setting == null || setting.key.getType() != SettingType.INT) {
			Log.e("SettingsManagerBase", "Bad call to setInt(): " + setting);
		} else if(!getEditable2(setting)) {
			Log.w("SettingsManagerBase", "Attempted to set currently uneditable setting: " + setting);
		} else {
			editSession.beginEdit();
			editSession.editor.putInt(setting.subkey, value);
			// Unlike setBoolean, the info is marked cached after the write because int reads do no
			// resolution.
			editSession.pending.put(setting, true);
			editSession.flush();
		}
	}

	public final SettingInfo<S> getIntSetting(S setting) {
		if(setting.getType() != SettingType.INT || setting.isSubkeyed()) {
			Log.e("SettingsManagerBase", "Setting " + setting + " is either subkeyed or not INT");
			return null;
		}

		String key = setting.name();
		SettingInfo<S> value = cache.get(key);
		if(value == null) {
			// Passes a null subkey, so overrides of readIntResource see the plain setting.
			value = new SettingInfo<>(setting, key, readIntResource(setting, null));
			cache.put(key, value);
		}
		return value;
	}

	public final SettingInfo<S> getIntSubkey(S setting, String subkey) {
		if(subkey == null) return getIntSetting(setting);
		else if(setting.getType() != SettingType.INT || !setting.isSubkeyed()) {
			Log.e("SettingsManagerBase", "Setting " + setting + " is either not subkeyed or not INT");
			return null;
		}

		String key = keyName(setting, subkey);
		SettingInfo<S> value = cache.get(key);
		if(value == null) {
			// The subkey reaches readIntResource, though the base version ignores it.
			value = new SettingInfo<>(setting, key, readIntResource(setting, subkey));
			cache.put(key, value);
		}
		return value;
	}

	public final SettingInfo<S> getIntByName(String key) {
		if(key == null) return null;
		SettingInfo<S> setting = cache.get(key);
		if(setting == null) {
			Pair<S, String> kv = splitKey(key);
			if(kv != null) {
				setting = getIntSubkey(kv.first, kv.second);
			}
		}
		return setting;
	}

/* ---------------------------------------------------------------------------------------------------- */

	public final SettingInfo<S> getLongSetting(S setting) {
		if(setting.getType() != SettingType.LONG || setting.isSubkeyed()) {
			Log.e("SettingsManagerBase", "Setting " + setting + " is either subkeyed or not LONG");
			return null;
		}

		String key = setting.name();
		SettingInfo<S> value = cache.get(key);
		if(value == null) {
			// May throw NumberFormatException here if a string resource is not a valid number.
			value = new SettingInfo<>(setting, key, readLongResource(setting));
			cache.put(key, value);
		}
		return value;
	}

	public final SettingInfo<S> getSerialSetting(S setting) {
		if(setting.getType() != SettingType.SERIAL || setting.isSubkeyed()) {
			Log.e("SettingsManagerBase", "Setting " + setting + " is either subkeyed or not SERIAL");
			return null;
		}

		String key = setting.name();
		SettingInfo<S> value = cache.get(key);
		if(value == null) {
			// The default is whatever DebugLog gives for the setting's declared value type.
			value = new SettingInfo<>(setting, key, DebugLog.defaultOf(setting.getValueType()));
			cache.put(key, value);
		}
		return value;
	}

	public final SettingInfo<S> getSerialSubkey(S setting, String subkey) {
		if(subkey == null) return getSerialSetting(setting);
		else if(setting.getType() != SettingType.SERIAL || !setting.isSubkeyed()) {
			Log.e("SettingsManagerBase", "Setting " + setting + " is either not subkeyed or not SERIAL");
			return null;
		}

		String key = keyName(setting, subkey);
		SettingInfo<S> value = cache.get(key);
		if(value == null) {
			value = new SettingInfo<>(setting, key, DebugLog.defaultOf(setting.getValueType()));
			cache.put(key, value);
		}
		return value;
	}

	public final SettingInfo<S> getSerialByName(String key) {
		if(key == null) return null;
		SettingInfo<S> setting = cache.get(key);
		if(setting == null) {
			Pair<S, String> kv = splitKey(key);
			if(kv != null) {
				setting = getSerialSubkey(kv.first, kv.second);
			}
		}
		return setting;
	}

/* ---------------------------------------------------------------------------------------------------- */

	@SuppressWarnings("unchecked")
	public final <C extends ValueType<C>> C getSerial2(SettingInfo<S> info, Class<C> valueType) {
		SharedPreferences prefs = this.prefs;
		// The requested class must be exactly the declared value type; any mismatch returns a
		// fresh type default without touching storage.
		if(info == null || info.key.getType() != SettingType.SERIAL || valueType != info.key.getValueType()) {
			Log.e("SettingsManagerBase", "Bad call to getSerial(): " + info);
			return DebugLog.defaultOf(valueType);
		}
		C def = (C) info.defaultValue;
		if(!initialized) checkVersion();

		SharedPreferences.Editor edit = null;
		C value;
		{
			try {
				// A ClassCastException from a non-string stored value queues its removal and falls
				// back to the default.
				value = readSerial(prefs, info, def);
			} catch(ClassCastException e) {
				edit = prefs.edit().remove(info.subkey);
				value = def;
			}
		}
		// Resolves editability only for its side effects; the result is not used here.
		getEditable2(info);

		if(!info.isCached) {
			if(value != null && value.getClass() != info.key.getValueType()) {
				Log.e("SettingsManagerBase", info + " expects values of type " + info.key.getValueType()
					+ " but the checkValue() function returned a SerialConfig of type: " + value.getClass());
				info.isCached = true;
			} else if(!Objects.equals(value, value)) {
				if(edit == null) edit = prefs.edit();
				putSerial(edit, info, value);
			} else {
				info.isCached = true;
			}
		}

		// Applies any queued removal or rewrite before returning.
		if(edit != null) {
			edit.apply();
		}

		C nonNull;
		// Whenever the value is not an instance of the requested class, including null, it is
		// logged and the default is cast and returned instead.
		if(valueType.isInstance(value)) { nonNull = valueType.cast(value); }
		else {
			Log.e("SettingsManagerBase", "Checked getter value for " + info + " should always be an instance of the serial config class: " + value);
			nonNull = valueType.cast(def);
		}
		return nonNull;
	}
	@SuppressWarnings("unused")
	public final <C extends ValueType<C>> C getSerial(S setting, Class<C> type) {
		// Uses the non-subkeyed SERIAL info, so subkeyed settings log and get a type default.
		return getSerial2(getSerialSetting(setting), type);
	}
}
