/*
 * Gives network code three helpers: the application context from KonyMain, a tablet check based on
 * screen size, and a host-name pattern check. isTablet needs that context to be set first.
 */
package com.wellato.sdkcommons.Network;

import android.content.Context;
import android.content.res.Configuration;

import com.solvavo.android.KonyMain;

public class KNYNetworkHelper {

    // dot-separated labels of letters, digits and inner hyphens, optionally after "*."
    private static final String HOST_NAME_WITH_PREFIX =
            "(\\*\\.)?[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*";

    public static Context getApplicationContext() {
        return KonyMain.getAppContext();
    }

    public static boolean isTablet() {
        // Masking keeps only the size bits, so both LARGE and XLARGE count as tablets.
        int size = getApplicationContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isHostNameValidWithRegexPrefix(String hostName) {
        // String.matches needs the whole name to fit. "*.example.com" passes, "a-.b" fails on the
        // trailing hyphen, and a null name throws.
        return hostName.matches(HOST_NAME_WITH_PREFIX);
    }
}
