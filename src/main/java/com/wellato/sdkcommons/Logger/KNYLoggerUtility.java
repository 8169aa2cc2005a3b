/*
 * Wraps android.util.Log behind one shared instance. logError and logDebug write under the fixed
 * KNYLogger tag. log uses the caller's tag and always writes at debug, whatever level it is given.
 */
package com.wellato.sdkcommons.Logger;

import android.util.Log;

/**
 * The app's logger, through android.util.Log.
 */
public class KNYLoggerUtility {

    private static final String TAG = "KNYLogger";

    private static final KNYLoggerUtility sharedInstance = new KNYLoggerUtility();

    public static KNYLoggerUtility getSharedInstance() {
        return sharedInstance;
    }

    public void log(int level, String tag, String message) {
        Log.d(tag, message);
    }

    public void logError(String message) {
        Log.e(TAG, message);
    }

    public void logDebug(String message) {
        Log.d(TAG, message);
    }
}
