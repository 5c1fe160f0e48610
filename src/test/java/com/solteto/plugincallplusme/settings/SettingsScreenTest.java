/*
 * Exercises the settings screen CPSettingsActivity and the web page screen CPWebClientActivity
 * under Robolectric, with the test server from AppHost. Settings load from the server into
 * CPSettingsItem rows, with an offer message whose text and colour follow whether all toggles are
 * on. Done posts the settings to settings/save. Each exit tested here (done, cancel, back after a
 * failed load) starts PostCallDataManager. A ringing-call broadcast closes both screens.
 */
package com.solteto.plugincallplusme.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solteto.plugincallplusme.AppHost;
import com.solteto.plugincallplusme.R;
import com.solteto.plugincallplusme.downloads.PostCallDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest extends AppHost {

    /** The settings screen as the banner service starts it, after the server's answer. */
    private CPSettingsActivity openSettings() throws Exception {
        // FLAG_ACTIVITY_NEW_TASK is what Android requires when an activity is started from outside
        // an activity, so the intent matches that kind of start.
        Intent intent = new Intent(app, CPSettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final CPSettingsActivity activity = Robolectric.buildActivity(CPSettingsActivity.class, intent).setup().get();
        // A load ends either with the progress layout gone or with error text, so the wait accepts
        // both; without the second test a failed load would never satisfy it.
        waitFor("settings", () -> activity.findViewById(R.id.layout_progress).getVisibility() == View.GONE
                || ((TextView) activity.findViewById(R.id.text_error)).length() > 0);
        return activity;
    }

    private TextView offer(Activity activity) {
        return (TextView) activity.findViewById(R.id.text_offer_message);
    }

    @Test
    public void settingsFromTheServerArePostedOnDone() throws Exception {
        registered();
        CPSettingsActivity activity = openSettings();
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.layout_settings);
        // The server gives two rows: banners on and locked, since its toggle is disabled, and
        // suggestions off, so the offer asks in red for every setting to be turned on.
        assertEquals(2, rows.getChildCount());
        CPSettingsItem banners = (CPSettingsItem) rows.getChildAt(0);
        CPSettingsItem suggestions = (CPSettingsItem) rows.getChildAt(1);
        assertTrue(banners.isChecked());
        assertFalse(banners.findViewById(R.id.toggle).isEnabled());
        assertFalse(suggestions.isChecked());
        assertEquals("Turn every setting on to earn rewards", offer(activity).getText().toString());
        assertEquals(Color.RED, offer(activity).getCurrentTextColor());

        // Turning suggestions on makes all rows checked, which switches the offer text and sets
        // the colour to #0091EA.
        suggestions.findViewById(R.id.toggle).performClick();
        assertEquals("Keep every setting on to earn rewards", offer(activity).getText().toString());
        assertEquals(Color.parseColor("#0091EA"), offer(activity).getCurrentTextColor());

        // Done posts both settings as "1" under call_banner and app_suggestion; finishing follows
        // the asynchronous post, so the test waits for it before checking that the service was
        // started.
        activity.findViewById(R.id.text_submit).performClick();
        waitFor("saved settings", received("settings/save", 1));
        String saved = server.received("settings/save").get(0).body;
        assertTrue(saved, saved.contains("\"call_banner\":\"1\"") && saved.contains("\"app_suggestion\":\"1\""));
        waitFor("hand-off", activity::isFinishing);
        assertTrue(startedServices.contains(PostCallDataManager.class.getName()));
    }

    @Test
    public void cancelBackAndAFailedLoadMoveOn() throws Exception {
        // A settings answer that is not JSON makes the screen show the loading error, and cancel
        // still finishes and starts PostCallDataManager.
        server.answer("settings", "not json");
        CPSettingsActivity activity = openSettings();
        assertEquals("oops! error on page loading", ((TextView) activity.findViewById(R.id.text_error)).getText().toString());
        activity.findViewById(R.id.text_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(PostCallDataManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        activity = openSettings();
        // Back press leaves the same way as cancel, finishing the screen and starting the service.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(PostCallDataManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void offerLinkOpensTheWebPageScreen() throws Exception {
        // The earnings link starts the web screen, with the page address in the INTENT_URL extra
        // built on the server's address.
        CPSettingsActivity activity = openSettings();
        activity.findViewById(R.id.text_my_earning).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(CPWebClientActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.url("offer/earnings"), page.getStringExtra("INTENT_URL"));

        CPWebClientActivity web = Robolectric.buildActivity(CPWebClientActivity.class, page).setup().get();
        // The web screen loads the INTENT_URL extra into its WebView, read back through the
        // shadow's last loaded URL.
        assertEquals(server.url("offer/earnings"), shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        web.findViewById(R.id.text_cancel).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void ringingCallClosesTheAfterCallScreens() throws Exception {
        registered();
        Intent page = new Intent(app, CPWebClientActivity.class).putExtra("INTENT_URL", server.url("offer/activate"));
        CPWebClientActivity web = Robolectric.buildActivity(CPWebClientActivity.class, page).setup().get();
        CPSettingsActivity settings = openSettings();

        // The system phone-state broadcast with state RINGING is sent while both screens are open,
        // since the web screen was built first.
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        app.sendBroadcast(ringing);
        // Idling the main looper delivers the broadcast, and runStartedServices is called before
        // checking that both screens are finishing.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        assertTrue(web.isFinishing());
        assertTrue(settings.isFinishing());
    }
}
