/*
 * Tests SSOHelper's token store and its com.wellato.ssobroadcast broadcast under Robolectric. Each
 * insert or delete is followed by idling the main looper, so work posted there finishes before the
 * token is read. A package-added broadcast should make the app resend the stored token, and send
 * nothing when no token is stored. A token broadcast should reach only packages granted
 * com.wellato.permission.SSO_TOKEN, checked with receivers registered in two fake installed
 * packages.
 */
package com.wellato.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SSOHelperTest {

    private final Application application = RuntimeEnvironment.getApplication();

    private List<String> tokensBroadcastAfterPackageAdded() {
        // Clears earlier broadcasts so that only those caused by this call are collected.
        shadowOf(application).clearBroadcastIntents();
        // Robolectric registers manifest receivers by their actions alone, so the package: data that
        // Android adds would keep this broadcast from them.
        application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
        shadowOf(Looper.getMainLooper()).idle();
        // Every intent the app sends is recorded. Filtering on the SSO action and reading the
        // "token" extra lists the tokens that were rebroadcast.
        return shadowOf(application).getBroadcastIntents().stream()
                .filter(intent -> "com.wellato.ssobroadcast".equals(intent.getAction()))
                .map(intent -> intent.getStringExtra("token"))
                .collect(Collectors.toList());
    }

    @Test
    public void insertedTokenIsSavedAndDeleted() {
        SSOHelper.insertToken("token-1", "device");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token-1", SSOHelper.getToken("device"));

        SSOHelper.deleteToken("device");
        shadowOf(Looper.getMainLooper()).idle();
        // After deletion, getToken is expected to return an empty string, not null.
        assertEquals("", SSOHelper.getToken("device"));
    }

    @Test
    public void packageAddedRebroadcastsStoredTokenOnly() {
        // Nothing is stored yet in this test, so no rebroadcast is expected.
        assertTrue(tokensBroadcastAfterPackageAdded().isEmpty());

        SSOHelper.insertToken("token-2", "device");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("token-2"), tokensBroadcastAfterPackageAdded());
    }

    private List<String> tokensReceivedByApp(String packageName, String... permissions) throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.requestedPermissions = permissions;
        // Every requested permission is marked granted. With none requested, the arrays are empty
        // and the package holds no permission.
        app.requestedPermissionsFlags = new int[permissions.length];
        Arrays.fill(app.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(application.getPackageManager()).installPackage(app);
        List<String> tokens = new ArrayList<>();
        // The receiver is registered through the package's own context, so delivery is expected to
        // depend on that package's permissions.
        application.createPackageContext(packageName, 0).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokens.add(intent.getStringExtra("token"));
            }
        }, new IntentFilter("com.wellato.ssobroadcast"));
        return tokens;
    }

    @Test
    public void tokenReachesOnlyAppsHoldingThePermission() throws Exception {
        List<String> partner = tokensReceivedByApp("com.wellato.partner", "com.wellato.permission.SSO_TOKEN");
        List<String> other = tokensReceivedByApp("com.example.other");

        SSOHelper.insertToken("token-3", "device");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("token-3"), partner);
        // The package without the permission must receive nothing.
        assertTrue(other.isEmpty());
    }
}
