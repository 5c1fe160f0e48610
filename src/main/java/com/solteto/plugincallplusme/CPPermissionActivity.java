/*
 * Gathers the SDK's permissions in two stages and then hands over to registration. onCreate
 * requests whichever of the four runtime permissions are not yet granted. The permission result
 * leads to the overlay check, and the return from the overlay settings screen leads to
 * startInstallation. Each stage moves on whatever the user answered, so every path ends in
 * startInstallation. That method copies the auth token and device-update flag from the launching
 * intent into a CallPlusInstallation service intent and finishes the activity.
 */
package com.solteto.plugincallplusme;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.solteto.plugincallplusme.initialization.CallPlusInstallation;
import com.solteto.plugincallplusme.util.AppUtils;
import com.solteto.plugincallplusme.util.IntentUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the runtime permissions and the overlay permission that the SDK needs, then starts
 * the registration and finishes.
 */
@TargetApi(Build.VERSION_CODES.M)
public class CPPermissionActivity extends Activity {
    /**
     * Request codes for the two stages; the result callbacks below do not look at them.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_OVERLAY = 2;
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only ungranted permissions are requested; when all four are granted the runtime dialog
        // is skipped and the overlay check runs at once.
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            requestOverlayPermission();
        } else {
            requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs whether or not any permission was granted, so a denial does not stop registration.
        requestOverlayPermission();
    }

    private void requestOverlayPermission() {
        if (AppUtils.canDrawWindow(this)) {
            startInstallation();
        } else {
            // Opens the system overlay screen for this package; coming back from it arrives in
            // onActivityResult.
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), REQUEST_OVERLAY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        startInstallation();
    }

    private void startInstallation() {
        Intent intent = new Intent(this, CallPlusInstallation.class);
        // A missing token extra is passed on as null, and a missing update flag as false.
        intent.putExtra(IntentUtil.INTENT_AUTH_TOKEN, getIntent().getStringExtra(IntentUtil.INTENT_AUTH_TOKEN));
        intent.putExtra(IntentUtil.INTENT_DEVICE_UPDATE, getIntent().getBooleanExtra(IntentUtil.INTENT_DEVICE_UPDATE, false));
        intent.putExtra(IntentUtil.INTENT_PACKAGE_NAME, getPackageName());
        startService(intent);
        // The activity ends once the service has been started, so it leaves no screen behind.
        finish();
    }
}
