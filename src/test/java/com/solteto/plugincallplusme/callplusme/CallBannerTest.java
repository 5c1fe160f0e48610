/*
 * Checks the banner that CallPlusMeService shows during calls. Phone state broadcasts go through
 * the app, and runStartedServices then runs the service they start. The banner is found as a
 * CPFloatView among the windows the shadow window manager records, and each control is clicked and
 * checked against the requests the test server received. Cases cover ringing, answered, rejected
 * and outgoing calls, an answer that arrives after the call ended, repeated states, an
 * unregistered app and a disabled answer. Every test starts registered and allowed to draw
 * overlays.
 */
package com.solteto.plugincallplusme.callplusme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solteto.plugincallplusme.AppHost;
import com.solteto.plugincallplusme.R;
import com.solteto.plugincallplusme.authentication.AppStateUtils;
import com.solteto.plugincallplusme.downloads.PostCallDataManager;
import com.solteto.plugincallplusme.settings.CPSettingsActivity;
import com.solteto.plugincallplusme.util.CPPreferenceStore;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class CallBannerTest extends AppHost {

    @Before
    public void registeredWithOverlay() {
        registered();
        ShadowSettings.setCanDrawOverlays(true);
    }

    private void phone(String state) throws Exception {
        // phoneState alone leaves the service intents queued; the late-answer test relies on that
        // to run them by hand.
        phoneState(state);
        runStartedServices();
    }

    /** The phone's broadcast of a call state, before the service that it starts runs. */
    private void phoneState(String state) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        // The ringing test finds this number in the banner request's query.
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "9123456789");
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the app's receivers.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        // Views added through the WindowManager are recorded by its shadow, so overlays show up
        // here.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The banner over the call, or null; after a call the floating icon may show beside it. */
    private CPFloatView banner() {
        // Returns the first CPFloatView, which skips the floating icon window that may also be
        // present.
        for (View window : windows()) {
            if (window instanceof CPFloatView) {
                return (CPFloatView) window;
            }
        }
        return null;
    }

    /** A ringing call, with the banner shown once the server has answered. */
    private CPFloatView ring() throws Exception {
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // The banner is added only after the server's answer arrives on the main thread, hence the
        // wait.
        waitFor("banner", () -> banner() != null);
        return banner();
    }

    private void click(View banner, int id) {
        banner.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void ringingCallShowsTheBannerOfTheNumber() throws Exception {
        CPFloatView banner = ring();
        assertTrue(server.received("banner").get(0).query.contains("number=9123456789"));
        assertEquals("Sunrise Travels: book your holiday today",
                ((TextView) banner.findViewById(R.id.text_message)).getText().toString());
        assertEquals("Fresh fruit delivered in an hour",
                ((TextView) banner.findViewById(R.id.text_app_name)).getText().toString());
        assertEquals(View.VISIBLE, banner.findViewById(R.id.btn_opt_in).getVisibility());
        assertEquals(View.VISIBLE, banner.findViewById(R.id.image_sms).getVisibility());
        // The shown banner's id and type are stored in preferences for the reports that follow.
        assertEquals("77", prefs.getStringPref(CPPreferenceStore.PREF_KEY_BANNER_ID, ""));
        assertEquals("advertisement", prefs.getStringPref(CPPreferenceStore.PREF_KEY_BANNER_TYPE, ""));
    }

    @Test
    public void bannerControlsReachTheServer() throws Exception {
        CPFloatView banner = ring();

        click(banner, R.id.image_sms);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.text_submit).performClick();
        // An empty number only raises this toast and keeps the dialog open, so no sms request is
        // sent yet.
        assertEquals("Plese enter phone number", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edit_input)).setText("9876543210");
        dialog.findViewById(R.id.text_submit).performClick();
        waitFor("SMS", received("sms", 1));
        assertTrue(server.received("sms").get(0).body.contains("\"phone\":\"9876543210\""));

        // With an account on the device, the e-mail action posts that address.
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.example"));
        click(banner, R.id.image_email);
        waitFor("e-mail", received("email", 1));
        assertTrue(server.received("email").get(0).body.contains("reader@example.com"));

        click(banner, R.id.text_1hr);
        waitFor("call back", received("callback", 1));
        // Options are in minutes: 60 here, and the list pairs 240, 60 and 480 with 4, 1 and 8
        // hours.
        assertTrue(server.received("callback").get(0).body.contains("\"callback_option\":\"60\""));

        // three picks in a row from the list each post their option
        click(banner, R.id.image_arrow);
        SpinnerReselect spinner = (SpinnerReselect) banner.findViewById(R.id.spinner_call_me_later);
        String[][] picks = {{"240", "4 hours"}, {"60", "1 hour"}, {"480", "8 hours"}};
        // The 1hr button made callback request 1, so pick i waits for i + 2 requests and checks
        // index i + 1. For example, i = 0 sets position 2, expects 2 requests, and finds "240" in
        // the second.
        int[] positions = {2, 1, 3};
        for (int i = 0; i < positions.length; i++) {
            spinner.setSelection(positions[i]);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            waitFor("call back from the list", received("callback", i + 2));
            assertTrue(server.received("callback").get(i + 1).body.contains("\"callback_option\":\"" + picks[i][0] + "\""));
            assertEquals("You will get a call back in " + picks[i][1], ShadowToast.getTextOfLatestToast());
        }

        click(banner, R.id.btn_opt_in);
        waitFor("banner click", received("advertisement/impression", 1));
        assertTrue(server.received("advertisement/impression").get(0).body.contains("\"impression_status\":\"click\""));
        // One click sets this flag and disables the opt-in button, so a second click is
        // impossible.
        assertTrue(prefs.getBoolPref(CPPreferenceStore.PREF_KEY_BANNER_ITEM_CLICKED, false));
        assertFalse(banner.findViewById(R.id.btn_opt_in).isEnabled());

        click(banner, R.id.button_close);
        assertNull(banner());
        // Closing removes the banner window and posts a second impression that carries the display
        // duration.
        waitFor("display time", received("advertisement/impression", 2));
        assertTrue(server.received("advertisement/impression").get(1).body.contains("\"duration\""));
    }

    @Test
    public void callEndReportsAndHandsOn() throws Exception {
        // answered call, action chosen during the call: reported, opened, then the floating icon
        CPFloatView banner = ring();
        // OFFHOOK after RINGING marks the call as answered; the click then happens during the
        // call.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        click(banner, R.id.btn_opt_in);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertNull(banner());
        waitFor("disposition", received("disposition", 1));
        String disposition = server.received("disposition").get(0).body;
        // An answered call reports call_status 4, together with request_id 501 from the banner
        // answer.
        assertTrue(disposition, disposition.contains("\"call_status\":\"4\"") && disposition.contains("\"request_id\":\"501\""));
        Intent browser = shadowOf(app).getNextStartedActivity();
        // The offer page opens only after the call ends, and the click flag is cleared once it has
        // been used.
        assertEquals("https://fruit.example/offer", browser.getDataString());
        assertFalse(prefs.getBoolPref(CPPreferenceStore.PREF_KEY_BANNER_ITEM_CLICKED, true));
        assertTrue(startedServices.contains(PostCallDataManager.class.getName()));

        // rejected call with the stop-banners toggle set: the settings screen
        banner = ring();
        // No idle follows this click; the IDLE broadcast below delivers it.
        banner.findViewById(R.id.image_toggle).performClick();
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        waitFor("second disposition", received("disposition", 2));
        // A call that rang and then went idle without OFFHOOK reports call_status 3.
        assertTrue(server.received("disposition").get(1).body.contains("\"call_status\":\"3\""));
        assertEquals(CPSettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // the click and both display times
        waitFor("display times", received("advertisement/impression", 3));
    }

    @Test
    public void callEndedBeforeItsAnswerShowsNoBanner() throws Exception {
        // the call rings and is rejected before the main thread has the server's answer
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // Both broadcasts are sent before any service runs, so the ringing and idle intents wait
        // in order in the queue.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // The service is built and driven here rather than through runStartedServices, so both
        // start commands run before the banner answer reaches the main thread.
        CallPlusMeService service = Robolectric.buildService(CallPlusMeService.class).create().get();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The answer arrives after the call has already ended; it must show no banner and send no
        // disposition.
        waitFor("banner answer", received("banner", 1));
        settle();
        assertNull(banner());
        assertTrue(server.received("disposition").isEmpty());

        // A later normal call still shows its banner and reports its end.
        ring();
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertNull(banner());
        waitFor("disposition", received("disposition", 1));
    }

    /** Lets answers that are under way arrive. */
    private void settle() throws Exception {
        // 20 rounds of 50 ms give about one second, idling the main looper each time so that
        // pending answers are delivered.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void outgoingCallAndRepeatedStates() throws Exception {
        // OFFHOOK with no RINGING first is an outgoing call, and it still fetches and shows a
        // banner.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        waitFor("banner", () -> banner() != null);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        waitFor("disposition", received("disposition", 1));
        settle();
        // Repeated OFFHOOK and IDLE states cause no second banner request and no second
        // disposition.
        assertEquals(1, server.received("banner").size());
        assertEquals(1, server.received("disposition").size());
        assertTrue(server.received("disposition").get(0).body.contains("\"call_status\":\"4\""));
    }

    @Test
    public void unregisteredAppShowsNoBanner() throws Exception {
        // With the enable flag off, the broadcast starts no service at all.
        prefs.setBoolPref(CPPreferenceStore.PREF_KEY_ENABLE_CALL_PLUS_ME, false);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(startedServices.isEmpty());
    }

    @Test
    public void disabledAnswerDeactivatesTheApp() throws Exception {
        // An empty shared folder makes this app active before the call.
        new AppStateUtils().checkAppStatus(app);
        // An answer with disabled set shuts the app down and marks it inactive instead of showing
        // a banner.
        server.answer("banner", "{\"error\":true,\"disabled\":true}");
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        waitFor("deactivation", () -> prefs.getBoolPref(CPPreferenceStore.PREF_KEY_APP_SHUTDOWN, false));
        assertFalse(prefs.getBoolPref(CPPreferenceStore.PREF_KEY_APP_STATUS, true));
        assertNull(banner());

        // the call ends while inactive; once active again, the next call shows its banner
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        new AppStateUtils().checkAppStatus(app);
        // Reactivating and restoring the normal banner answer from its file lets the next ring
        // show a banner again.
        server.answer("banner", new String(Files.readAllBytes(Paths.get("stubs/data/banner.json")), "UTF-8"));
        ring();
    }
}
