/*
 * Checks the registration path from app start to stored preferences. The startApp helper launches
 * MainActivity, takes the permission screen it opens, grants the four permissions and the overlay,
 * then builds that screen with the same intent. Most tests then wait until CallPlusInstallation
 * stops itself and inspect the register request and the stored token, version and flags. Other
 * cases cover an error answer followed by a retry, a stored version that differs from
 * Constants.CP_VERSION, the screen's own request-then-overlay sequence, skipped permissions, and
 * an inactive app that only rechecks its status.
 */
package com.solteto.plugincallplusme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.android.volley.NetworkDispatcher;
import com.solteto.plugincallplusme.common.Constants;
import com.solteto.plugincallplusme.initialization.CallPlusInstallation;
import com.solteto.plugincallplusme.util.CPPreferenceStore;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import radian.infosystems.tamilvidukathai.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppHost {

    /** Starts the app and grants what the permission screen asks for; returns its intent. */
    private Intent startApp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent permissionIntent = shadowOf(app).getNextStartedActivity();
        // The permission screen must be the first activity MainActivity starts, or the helper
        // fails here.
        assertEquals(CPPermissionActivity.class.getName(), permissionIntent.getComponent().getClassName());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        // Granting before setup means the screen sees the permissions already held when it runs.
        Robolectric.buildActivity(CPPermissionActivity.class, permissionIntent).setup();
        return permissionIntent;
    }

    @Test
    public void appStartRegistersAndActivates() throws Exception {
        Intent permissionIntent = startApp();
        // Preferences start empty, so this is a first registration; the default true means only an
        // explicit false passes.
        assertFalse(permissionIntent.getBooleanExtra("INTENT_DEVICE_UPDATE", true));
        waitFor("registration", stopped(CallPlusInstallation.class));

        // Only the first register request is checked, and only for the auth_token field in its
        // JSON body.
        assertTrue(server.received("register").get(0).body.contains("\"auth_token\":\"YOUR_CALLPLUSME_APP_KEY\""));
        assertEquals("stub-app-token-1", prefs.getStringPref(CPPreferenceStore.PREF_KEY_APP_TOKEN, ""));
        assertEquals(Constants.CP_VERSION, prefs.getStringPref(CPPreferenceStore.PREF_KEY_CP_VERSION, ""));
        assertTrue(prefs.getBoolPref(CPPreferenceStore.PREF_KEY_ENABLE_CALL_PLUS_ME, false));
        assertTrue(prefs.getBoolPref(CPPreferenceStore.PREF_KEY_APP_STATUS, false));
    }

    @Test
    public void errorAnswerKeepsRetrying() throws Exception {
        // Replaces the server's register answer for the requests that follow.
        server.answer("register", "{\"error\":true}");
        startApp();
        waitFor("registration", stopped(CallPlusInstallation.class));
        // With default true, this passes both when the flag was stored true and when it was never
        // written.
        assertTrue(prefs.getBoolPref(CPPreferenceStore.PREF_KEY_APP_RETRY_POLICY, true));
        assertFalse(prefs.getBoolPref(CPPreferenceStore.PREF_KEY_ENABLE_CALL_PLUS_ME, false));

        // the next start asks again
        server.answer("register", "{\"error\":false,\"data\":{\"app_token\":\"t2\",\"app_status\":\"1\"}}");
        startApp();
        // The wait keys on the new token "t2", which only the second answer can store.
        waitFor("second registration", () -> "t2".equals(prefs.getStringPref(CPPreferenceStore.PREF_KEY_APP_TOKEN, "")));

        // both went through one request queue, whose four network threads serve every request
        int networkThreads = 0;
        // Counts NetworkDispatcher threads across the whole JVM. A Volley RequestQueue starts four
        // by default, so a second queue would raise the count to 8.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            networkThreads += thread instanceof NetworkDispatcher ? 1 : 0;
        }
        assertEquals(4, networkThreads);
    }

    @Test
    public void newSdkVersionRegistersTheDeviceAgain() throws Exception {
        registered();
        // A stored version other than Constants.CP_VERSION makes the start a device update.
        prefs.setStringPref(CPPreferenceStore.PREF_KEY_CP_VERSION, "0.9");
        Intent permissionIntent = startApp();
        assertTrue(permissionIntent.getBooleanExtra("INTENT_DEVICE_UPDATE", false));
        waitFor("re-registration", stopped(CallPlusInstallation.class));
        assertEquals(Constants.CP_VERSION, prefs.getStringPref(CPPreferenceStore.PREF_KEY_CP_VERSION, ""));
        // The update reaches the server as the string "true" in the device_update field.
        assertTrue(server.received("register").get(0).body.contains("\"device_update\":\"true\""));
    }

    @Test
    public void permissionScreenAsksThenRegisters() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent permissionIntent = shadowOf(app).getNextStartedActivity();
        // No permissions are granted, so the screen requests all four on setup.
        CPPermissionActivity screen = Robolectric.buildActivity(CPPermissionActivity.class, permissionIntent).setup().get();
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        // Request code 1 with empty results: the screen still moves on to the overlay settings
        // page.
        screen.onRequestPermissionsResult(1, new String[0], new int[0]);
        Intent overlay = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // A cancelled overlay result still finishes the screen and queues the registration
        // service.
        shadowOf(screen).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        assertEquals(CallPlusInstallation.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void skippedPermissionsRegisterAtOnce() throws Exception {
        // With this flag, MainActivity opens no permission screen and registration starts straight
        // away.
        prefs.setBoolPref(CPPreferenceStore.PREF_KEY_SKIP_PERMISSIONS, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        waitFor("registration", stopped(CallPlusInstallation.class));
        assertEquals("stub-app-token-1", prefs.getStringPref(CPPreferenceStore.PREF_KEY_APP_TOKEN, ""));
    }

    @Test
    public void inactiveAppChecksItsStatusAtStart() throws Exception {
        registered();
        // Registered but marked inactive, the state another app holding the shared folder would
        // leave.
        prefs.setBoolPref(CPPreferenceStore.PREF_KEY_APP_STATUS, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        // no other app holds the shared folder's file, so this one becomes active
        assertTrue(prefs.getBoolPref(CPPreferenceStore.PREF_KEY_APP_STATUS, false));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // Becoming active needs no new register request.
        assertTrue(server.received("register").isEmpty());
    }
}
