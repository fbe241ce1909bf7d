/*
 * Application class that stores itself in the shared context holder as soon as it is constructed,
 * so code that runs before onCreate can already reach it.
 */
package com.sysator.aicapture.application;

import android.app.Application;
import android.util.Log;

import app.context.AppContextHolder;

import settings.CaptureSettingsManager;

public class AICapture extends Application {

    public AICapture() {
        Log.i("AICapture", "Starting AI Capture application");
        AppContextHolder.Holder.INSTANCE.application = this;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Touching the holder creates the settings singleton at startup.
        CaptureSettingsManager settings = CaptureSettingsManager.Holder.INSTANCE;
    }
}
