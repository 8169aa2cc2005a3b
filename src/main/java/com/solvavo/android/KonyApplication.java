/*
 * Sets up process-wide state when the application starts: it records the application context in
 * KonyMain, which also resets the push app state to 0, and loads the default shared preferences
 * into AppPreferences.instance.
 */
package com.solvavo.android;

import android.app.Application;
import android.preference.PreferenceManager;

import com.wellato.sdkcommons.Logger.KNYLoggerUtility;

public class KonyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        KonyMain.setAppContext(this);
        AppPreferences.instance = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public static KNYLoggerUtility getLogger() {
        return KNYLoggerUtility.getSharedInstance();
    }
}
