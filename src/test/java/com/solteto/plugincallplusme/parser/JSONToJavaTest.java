/*
 * Checks JSONToJava.acquireResponse, which turns a server answer into the model class it is given,
 * for the banner, settings and registration models. The tests pin how the "error" flag shapes the
 * result: for settings and registration an error answer leaves the data unset even when data is
 * present. They also check that an app download offer for an already installed package is dropped.
 * Robolectric is needed because the parser takes a Context and the banner case reads the package
 * manager.
 */
package com.solteto.plugincallplusme.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.solteto.plugincallplusme.callplusme.CallPlusModel;
import com.solteto.plugincallplusme.initialization.AppModel;
import com.solteto.plugincallplusme.settings.SettingsData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSONToJavaTest {
    /**
     * The Robolectric application; its shadow package manager is what the installed-package check
     * sees.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private <T> T parse(String json, Class<T> type) throws Exception {
        // A new JSONToJava is made for each call, and the JSONObject constructor throws on text
        // that is not valid JSON.
        return new JSONToJava<T>().acquireResponse(context, new JSONObject(json), type);
    }

    @Test
    public void bannerAnswers() throws Exception {
        CallPlusModel disabled = parse("{\"error\":true,\"disabled\":true}", CallPlusModel.class);
        assertTrue(disabled.isError() && disabled.isDisabled());
        // "disabled" counts only when it is present: an error answer without it leaves isDisabled
        // false.
        assertFalse(parse("{\"error\":true}", CallPlusModel.class).isDisabled());

        // an app download of an installed package is not offered
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(context.getPackageManager()).installPackage(installed);
        // request_id 5 reaches the banner data, the app_download names the installed package and
        // so comes back null, and the answer has no advertisement key.
        CallPlusModel model = parse("{\"error\":false,\"data\":{\"mbp_banner\":{\"request_id\":5,\"sms\":1},"
                + "\"app_download\":{\"package_name\":\"com.example.installed\",\"banner_id\":3}}}", CallPlusModel.class);
        assertEquals(5, model.getData().getBannerData().getRequestId());
        assertNull(model.getData().getAppDownload());
        assertNull(model.getData().getAdvertisement());
    }

    @Test
    public void settingsAnswers() throws Exception {
        // With error true, both the settings list and the offer stay null, even though data holds
        // a settings array.
        SettingsData refused = parse("{\"error\":true,\"data\":{\"settings\":[{\"id\":1}]}}", SettingsData.class);
        assertNull(refused.getSettingsList());
        assertNull(refused.getOfferDetail());

        // With error false, each entry keeps its id and slug and the offer object maps
        // deactivateMessage.
        SettingsData settings = parse("{\"error\":false,\"data\":{\"settings\":[{\"id\":4,\"slug\":\"sms\",\"status\":\"1\"}],"
                + "\"offer\":{\"deactivateMessage\":\"off\",\"activateUrl\":\"http://a\"}}}", SettingsData.class);
        assertEquals("sms", settings.getSettingsList().get(0).getSlug());
        assertEquals(4, settings.getSettingsList().get(0).getId());
        assertEquals("off", settings.getOfferDetail().getDeactivateMessage());
    }

    @Test
    public void registrationAnswers() throws Exception {
        // An error registration still reports isError, but getData is null despite the token in
        // the answer.
        AppModel refused = parse("{\"error\":true,\"data\":{\"app_token\":\"t\"}}", AppModel.class);
        assertTrue(refused.isError());
        assertNull(refused.getData());

        // The queue holds two entries, one an empty object, and both are kept, so an empty entry
        // is not skipped.
        AppModel model = parse("{\"error\":false,\"data\":{\"app_token\":\"t\",\"app_status\":\"1\","
                + "\"app_in_queue\":[{\"package_name\":\"a\"},{}]}}", AppModel.class);
        assertEquals("t", model.getData().getAppToken());
        assertEquals(2, model.getData().getAppQueue().size());
    }
}
