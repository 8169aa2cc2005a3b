/*
 * Handles two broadcasts. When a package is added, it rebroadcasts the saved token so the new app
 * can receive it. When the token action arrives, it stores the token extra through
 * SSOHelper.saveToken.
 */
package com.wellato.sso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SSOTokenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("sso","intent action is " +  intent.getAction());
        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            Log.d("sso","New app installed, broadcasting token");
            String token = SSOHelper.getToken("");
            // Nothing is sent when the file is missing (null) or empty, for example after
            // deleteToken.
            if (token == null || token.equals("")) {
                Log.d("sso","token not broadcasted since it is empty or null");
                return;
            }
            SSOHelper.sendBroadcast(context,token);
            Log.d("sso","broadcasted token");
            return;
        }
        if (intent.getAction().equals("com.wellato.ssobroadcast")) {
            // A missing extra gives null, and saveToken then returns false without touching the
            // file.
            String token = intent.getStringExtra("token");
            SSOHelper.saveToken(token);
        }
    }
}
