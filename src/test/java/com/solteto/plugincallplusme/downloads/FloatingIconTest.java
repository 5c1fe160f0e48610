/*
 * Drives the after-call floating icon and the suggested-apps screen under Robolectric, using the
 * test server and preferences inherited from AppHost. Each test starts PostCallDataManager as a
 * service, waits until the shadow window manager holds a view, and uses that view as the
 * AppFloatIcon. A click on the icon opens either CPAppDownloadActivity with the suggestion list or
 * an advertisement URL. The tests then check what the app reports to the server, how the icon and
 * screen close on a timeout or a call broadcast, and how bad answers or missing data are handled.
 */
package com.solteto.plugincallplusme.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.solteto.plugincallplusme.AppHost;
import com.solteto.plugincallplusme.R;
import com.solteto.plugincallplusme.util.CPPreferenceStore;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingIconTest extends AppHost {

    /**
     * Runs before every test: the app is registered first, then overlay drawing is granted through
     * ShadowSettings so the service may add its icon as a window.
     */
    @Before
    public void registeredWithOverlay() {
        registered();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * The icon lives in the window manager rather than in an activity, so the tests read the
     * shadow's view list; an empty list is how they tell that the icon has closed.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** PostCallDataManager started as the banner service starts it, once its icon shows. */
    private AppFloatIcon showIcon() throws Exception {
        app.startService(new Intent(app, PostCallDataManager.class));
        // The service must answer from the server before the icon appears, so this polls instead
        // of asserting at once.
        waitFor("floating icon", () -> !windows().isEmpty());
        // Index 0 is taken as the icon, which holds only while the icon is the sole window.
        return (AppFloatIcon) windows().get(0);
    }

    @Test
    public void appListIconLeadsToTheSuggestedApps() throws Exception {
        // Installing the first suggested package before the icon shows makes the app drop it, so
        // the icon names the next app and the list it hands on keeps one entry.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.tamilsongs";
        shadowOf(app.getPackageManager()).installPackage(installed);
        AppFloatIcon icon = showIcon();
        // the installed first app is left out
        assertEquals("Tamil News", ((TextView) icon.findViewById(R.id.text_app_name)).getText().toString());

        // The click removes the icon window and starts the list screen, which is then read from
        // the shadow's started activities.
        icon.performClick();
        assertTrue(windows().isEmpty());
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(CPAppDownloadActivity.class.getName(), list.getComponent().getClassName());
        // The suggestions travel as a parcelable list under the "APP LIST" extra; its size is 1
        // because the installed package was removed.
        assertEquals(1, list.getParcelableArrayListExtra("APP LIST").size());
    }

    @Test
    public void advertisementIconOpensThePageAndReportsTheClick() throws Exception {
        // This answer's data is an object with redirect_url and advertisement_icon instead of a
        // list of apps; server.url points the icon at the same server, so the image request can be
        // answered.
        server.answer("suggestions", "{\"error\":false,\"data\":{\"redirect_url\":\"https://fruit.example/offer\","
                + "\"advertisement_icon\":\"" + server.url("banner.png") + "\"}}");
        // The banner id and type are taken from preferences, not from the answer; type
        // "advertisement" makes the click open the redirect URL, and the report must carry
        // banner_id "77".
        prefs.setStringPref(CPPreferenceStore.PREF_KEY_BANNER_ID, "77");
        prefs.setStringPref(CPPreferenceStore.PREF_KEY_BANNER_TYPE, "advertisement");
        showIcon().performClick();

        assertEquals("https://fruit.example/offer", shadowOf(app).getNextStartedActivity().getDataString());
        // The click report is sent asynchronously, so the test waits for one request to the
        // impression endpoint before it reads the body.
        waitFor("click report", received("advertisement/impression", 1));
        String report = server.received("advertisement/impression").get(0).body;
        // The body is passed as the failure message, so a failed check prints what was actually
        // sent.
        assertTrue(report, report.contains("\"impression_status\":\"click\"") && report.contains("\"banner_id\":\"77\""));
    }

    @Test
    public void iconClosesAfterTwentySecondsOrOnACall() throws Exception {
        showIcon();
        // Advancing the main looper 20 seconds runs the delayed close, which removes the icon and
        // makes the service stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service(PostCallDataManager.class)).isStoppedBySelf());

        // A second start shows a new icon; the INTENT_CALL_NOTIFY local broadcast closes it before
        // any timeout once the looper is idled to deliver it.
        showIcon();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("INTENT_CALL_NOTIFY"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void failedRequestStopsTheService() throws Exception {
        // An answer that is not JSON makes the request fail, so the service stops without ever
        // adding a window.
        server.answer("suggestions", "not json");
        app.startService(new Intent(app, PostCallDataManager.class));
        waitFor("stop", stopped(PostCallDataManager.class));
        assertTrue(windows().isEmpty());
    }

    @Test
    public void suggestedAppsPagerReportsViewsAndClicks() throws Exception {
        // With nothing installed, both suggested apps stay in the list, tamilsongs first and
        // tamilnews second.
        showIcon().performClick();
        Intent list = shadowOf(app).getNextStartedActivity();
        // Only create() runs here, so the swipe hint can be checked before start, resume and
        // visible hide it.
        ActivityController<CPAppDownloadActivity> controller = Robolectric.buildActivity(CPAppDownloadActivity.class, list).create();
        CPAppDownloadActivity activity = controller.get();
        // the swipe hint shows, then goes when its animation ends
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_swipe).getVisibility());
        controller.start().resume().visible();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_swipe).getVisibility());
        // Each page that is shown reports an app/view for its package: the first page on resume,
        // the second after setCurrentItem(1).
        waitFor("first view", received("app/view", 1));
        assertTrue(server.received("app/view").get(0).body.contains("\"app_package\":\"com.example.tamilsongs\""));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewSwitcher);
        pager.setCurrentItem(1);
        waitFor("second view", received("app/view", 2));
        assertTrue(server.received("app/view").get(1).body.contains("\"app_package\":\"com.example.tamilnews\""));

        // Pages are tagged with their package name, which is how findViewWithTag picks out a page.
        View page = pager.findViewWithTag("com.example.tamilnews");
        // A tap opens the Play store URI for the page's package, stores a click record in
        // preferences and posts app/click.
        page.performClick();
        assertEquals("market://details?id=com.example.tamilnews", shadowOf(app).getNextStartedActivity().getDataString());
        // The stored value is a set of fields joined by "&", and only its leading part is
        // compared.
        assertTrue(prefs.getStringPref(CPPreferenceStore.PREF_KEY_APP_DOWNLOAD_INSTALL_CLICK, "").startsWith("12&com.example.tamilnews&floating_icon&"));
        waitFor("click", received("app/click", 1));

        // The same call broadcast that closes the icon also finishes the list screen.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("INTENT_CALL_NOTIFY"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageWithUnreadableColoursOrNoAppStaysUp() throws Exception {
        // The one suggestion gives its message colour without the leading '#' that
        // Color.parseColor requires, and the page must still show its message text.
        server.answer("suggestions", "{\"error\":false,\"data\":[{\"app_id\":13,\"app_name\":\"Tamil Radio\","
                + "\"package_name\":\"com.example.tamilradio\",\"app_msg\":\"Radio all day\","
                + "\"app_msg_color\":\"FFFFFF\",\"app_bg_color\":\"yellow\"}]}");
        showIcon().performClick();
        CPAppDownloadActivity activity = Robolectric.buildActivity(CPAppDownloadActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        View page = activity.findViewById(R.id.viewSwitcher).findViewWithTag("com.example.tamilradio");
        assertEquals("Radio all day", ((TextView) page.findViewById(R.id.text_app_message)).getText().toString());

        // a page whose app argument is missing ignores a tap
        AppDownloadPageFragment noApp = AppDownloadPageFragment.create(null, null);
        // create(null, null) builds a page with no app arguments; commitNow adds it at once, so
        // its view exists before the tap.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, noApp).commitNow();
        noApp.getView().performClick();
        // A null next activity shows that the tap started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noAppsShowsTheMessage() {
        // The intent carries no "APP LIST" extra, so the screen shows the empty message and the
        // pager gets no adapter.
        CPAppDownloadActivity activity = Robolectric.buildActivity(CPAppDownloadActivity.class,
                new Intent(app, CPAppDownloadActivity.class)).setup().get();
        assertEquals("No applications found", ((TextView) activity.findViewById(R.id.text_error_message)).getText().toString());
        assertNull(((ViewPager) activity.findViewById(R.id.viewSwitcher)).getAdapter());
    }
}
