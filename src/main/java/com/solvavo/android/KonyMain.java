/*
 * Holds the static contexts that other code reads, and reports foreground state to PushManager.
 * The application sets appContext once at start. Each KonyMain records itself as actContext in
 * onCreate, so getActContext falls back to the application context only while no activity has been
 * created or the last one was destroyed. onResume sets the push app state to 1, and onPause sets
 * it back to 0.
 */
package com.solvavo.android;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import ny0k.PushManager;

public class KonyMain extends Activity {

    public static int mSDKVersion = Build.VERSION.SDK_INT;

    private static Context appContext;

    private static KonyMain actContext;

    static void setAppContext(Context context) {
        appContext = context;
        actContext = null;
        PushManager.setAppState(0);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The running KonyMain, else the application context.
     */
    public static Context getActContext() {
        return (actContext != null) ? actContext : appContext;
    }

    public static String getAppIconName() {
        return appContext.getResources().getResourceEntryName(appContext.getApplicationInfo().icon);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actContext = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        PushManager.setAppState(1);
    }

    @Override
    protected void onPause() {
        PushManager.setAppState(0);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A newer KonyMain may already have replaced actContext in its own onCreate, so only the
        // recorded instance clears it.
        if (actContext == this) {
            actContext = null;
        }
        super.onDestroy();
    }
}
