/*
 * Checks what AppUnInstallationReceiver does with package broadcasts. packageEvent builds the
 * intent Android would send, passes it straight to the receiver's onReceive, then runs any service
 * the receiver started. After a stored banner click, an install of the same package inside the
 * time window sends one install impression and clears the click; another package or an old click
 * sends nothing. A full removal of the app that held the shared folder's file makes this app
 * active again.
 */
package com.solteto.plugincallplusme.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;

import com.solteto.plugincallplusme.AppHost;
import com.solteto.plugincallplusme.installation.PackageInstallationTracker;
import com.solteto.plugincallplusme.util.CPPreferenceStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageEventsTest extends AppHost {

    /** The broadcast as Android sends it; Robolectric drops the receiver's data filter. */
    private void packageEvent(String action, String packageName, boolean dataRemoved) throws Exception {
        // The package name travels as the scheme-specific part of a "package:" URI, as in
        // Android's own package broadcasts.
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        intent.putExtra(Intent.EXTRA_UID, 10123);
        if (dataRemoved) {
            // On ACTION_PACKAGE_REMOVED, Android sets EXTRA_DATA_REMOVED true only for a full
            // uninstall, not for the removal step of an update.
            intent.putExtra(Intent.EXTRA_DATA_REMOVED, true);
        }
        new AppUnInstallationReceiver().onReceive(app, intent);
        // Running started services here lets PackageInstallationTracker, or any other service the
        // receiver starts, begin its work.
        runStartedServices();
    }

    @Test
    public void installAfterAClickIsReportedOnce() throws Exception {
        registered();
        // The click record joins banner id, package name, a source label and the click time in
        // milliseconds with '&'; the report is expected to carry banner_id 12.
        prefs.setStringPref(CPPreferenceStore.PREF_KEY_APP_DOWNLOAD_INSTALL_CLICK,
                "12&com.example.tamilnews&floating_icon&" + System.currentTimeMillis());
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.tamilnews", false);
        waitFor("install report", received("advertisement/impression", 1));
        String report = server.received("advertisement/impression").get(0).body;
        assertTrue(report, report.contains("\"impression_status\":\"install\"") && report.contains("\"banner_id\":\"12\""));
        // The null default makes this pass only when an empty string is stored, not when the key
        // has been removed.
        assertEquals("", prefs.getStringPref(CPPreferenceStore.PREF_KEY_APP_DOWNLOAD_INSTALL_CLICK, null));

        // the click is spent: a second install of the package reports nothing
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.tamilnews", false);
        waitFor("tracker", stopped(PackageInstallationTracker.class));
        // The 300 ms pause gives a late second request time to arrive before the count is checked.
        Thread.sleep(300);
        assertEquals(1, server.received("advertisement/impression").size());
    }

    @Test
    public void lateOrOtherInstallIsNotReported() throws Exception {
        registered();
        // The click is 9 × 60 × 1000 = 540000 ms old, which the tracker treats as too late to
        // report.
        String click = "12&com.example.tamilnews&floating_icon&" + (System.currentTimeMillis() - 9 * 60 * 1000);
        prefs.setStringPref(CPPreferenceStore.PREF_KEY_APP_DOWNLOAD_INSTALL_CLICK, click);
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.other", false);
        waitFor("tracker", stopped(PackageInstallationTracker.class));
        // An install of a different package leaves the stored click untouched.
        assertEquals(click, prefs.getStringPref(CPPreferenceStore.PREF_KEY_APP_DOWNLOAD_INSTALL_CLICK, ""));

        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.tamilnews", false);
        // The matching package still spends the old click, clearing it to empty, yet sends no
        // report.
        waitFor("click consumed", () -> prefs.getStringPref(CPPreferenceStore.PREF_KEY_APP_DOWNLOAD_INSTALL_CLICK, "").isEmpty());
        Thread.sleep(300);
        assertTrue(server.received("advertisement/impression").isEmpty());
    }

    @Test
    public void uninstallOfTheActiveAppHandsTheStateOver() throws Exception {
        registered();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.otherapp";
        shadowOf(app.getPackageManager()).installPackage(other);
        // the other app's SDK holds the shared folder's file
        sharedFolder.mkdir();
        // The file name is the Base64 of the other app's package name. With that package
        // installed, checkAppStatus marks this app inactive.
        new File(sharedFolder, Base64.encodeToString("com.example.otherapp".getBytes("UTF-8"), Base64.DEFAULT)).createNewFile();
        new AppStateUtils().checkAppStatus(app);
        assertFalse(prefs.getBoolPref(CPPreferenceStore.PREF_KEY_APP_STATUS, true));

        // The package must be gone from the package manager before the broadcast, or the hand-over
        // would still find the other app installed.
        shadowOf(app.getPackageManager()).deletePackage("com.example.otherapp");
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, "com.example.otherapp", true);
        waitFor("this app active", () -> prefs.getBoolPref(CPPreferenceStore.PREF_KEY_APP_STATUS, false));
    }
}
