package com.solvavo.android;

import android.content.SharedPreferences;

/**
 * The app's shared preferences, set when the application is created.
 */
public final class AppPreferences {

    public static SharedPreferences instance;
}
