/*
 * Lists the location source choices for a setting. Each constant holds an optional named provider,
 * a priority value and a label resource. Each is stored under its constant name and parsed back by
 * name, and FINE is the default.
 */
package app.settings;

import android.content.Context;
import android.location.Criteria;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sysator.aicapture.R;

import app.options.SerialValue;
import app.settings2.ValueType;
import app.util2.EnumNameLookup;

/**
 * {@code LocationProvider} is the enumerated type of the location providers.
 */
public enum LocationProvider implements SerialValue<LocationProvider> {
    /**
     * COARSE and FINE carry a Criteria accuracy constant as their priority and have no provider
     * name.
     */
    COARSE(null, Criteria.ACCURACY_COARSE, R.string.pref_location_coarse),
    FINE(null, Criteria.ACCURACY_FINE, R.string.pref_location_fine),
    /**
     * POWER has neither a provider name nor an accuracy: its provider is null and its priority is
     * 0.
     */
    POWER(null, 0, R.string.pref_location_battery),
    /**
     * NETWORK and GPS name a LocationManager provider directly and have priority 0.
     */
    NETWORK(android.location.LocationManager.NETWORK_PROVIDER, 0, R.string.pref_location_network),
    GPS(android.location.LocationManager.GPS_PROVIDER, 0, R.string.pref_location_gps);

    public static final LocationProvider DEFAULT = FINE;

    public final String provider;
    public final int priority;
    public final int labelResId;

    LocationProvider(final String provider, final int priority, final int labelResId) {
        this.provider = provider;
        this.priority = priority;
        this.labelResId = labelResId;
    }

    @NonNull
    @Override
    public String getKey() {
        return name();
    }

    @Override
    public @NonNull String getLabel(@NonNull Context context) {
        return context.getString(labelResId);
    }

    @Override
    public int getIcon() {
        return 0;
    }

    @Override
    public @NonNull Enum<?> getDefault() { return DEFAULT; }

    @Override
    public @Nullable LocationProvider fromString(@Nullable String value) {
        // Both parse methods delegate to the same name lookup.
        return EnumNameLookup.findByName(LocationProvider.class, value);
    }

    @Override
    public @Nullable LocationProvider fromStringOrNull(@Nullable String value) {
        return EnumNameLookup.findByName(LocationProvider.class, value);
    }
}
