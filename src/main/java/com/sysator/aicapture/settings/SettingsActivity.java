/*
 * Settings screen whose no-argument constructor hands SettingsPage.MAIN to the base. start opens
 * it with the given page stored under the "root_page" extra.
 */
package com.sysator.aicapture.settings;

import android.content.Context;
import android.content.Intent;

import settings.SettingsPage;
import app.settings2.SettingsActivityBase;

public class SettingsActivity extends SettingsActivityBase<SettingsPage> {

    public SettingsActivity() {
        super(SettingsPage.MAIN);
    }

    public static void start(Context context, SettingsPage rootPage) {
        final Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("root_page", rootPage);
        context.startActivity(intent);
    }
}
