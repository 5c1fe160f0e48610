/*
 * Drives one full start of the host app under Robolectric and prints each step rather than
 * asserting it. It launches MainActivity, takes the permission screen that activity opens, grants
 * the four permissions and the overlay, and builds that screen so it starts the registration
 * service. It then waits through the inherited waitFor until that service stops itself. Last, it
 * prints every request the test server received and the registration values left in preferences.
 */
package com.solteto.plugincallplusme;

import static org.robolectric.Shadows.shadowOf;

import adserver.StubAdServer;
import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solteto.plugincallplusme.initialization.CallPlusInstallation;
import com.solteto.plugincallplusme.util.CPPreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import radian.infosystems.tamilvidukathai.MainActivity;

/**
 * The start command (see README): launches MainActivity under Robolectric with the stand-in
 * server running, and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppHost {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast takes the first child of the content frame as the WebView, so it throws if the
        // layout puts another view first.
        WebView page = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("MainActivity started, start page: " + shadowOf(page).getLastLoadedUrl());

        // getNextStartedActivity removes the intent from the queue, and the same intent is used
        // below to build the screen so the screen sees its extras.
        Intent permission = shadowOf(app).getNextStartedActivity();
        System.out.println("screen started: " + permission.getComponent().getClassName());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        System.out.println("the user grants the permissions and the overlay");
        Robolectric.buildActivity(CPPermissionActivity.class, permission).setup();
        // Peek, not get: the intent must stay queued for runStartedServices inside waitFor to
        // start the service.
        Intent registration = shadowOf(app).peekNextStartedService();
        System.out.println("service started: " + registration.getComponent().getClassName());

        waitFor("registration", stopped(CallPlusInstallation.class));
        for (StubAdServer.Received request : server.received()) {
            System.out.println("server received: " + request);
        }
        // Every default here differs from what registered() stores (true, false, false against
        // false, true, true), so an unset key prints differently from a finished registration.
        System.out.println("stored: app token " + prefs.getStringPref(CPPreferenceStore.PREF_KEY_APP_TOKEN, "")
                + ", CP version " + prefs.getStringPref(CPPreferenceStore.PREF_KEY_CP_VERSION, "")
                + ", retry policy " + prefs.getBoolPref(CPPreferenceStore.PREF_KEY_APP_RETRY_POLICY, true)
                + ", enabled " + prefs.getBoolPref(CPPreferenceStore.PREF_KEY_ENABLE_CALL_PLUS_ME, false)
                + ", active " + prefs.getBoolPref(CPPreferenceStore.PREF_KEY_APP_STATUS, false));
    }
}
