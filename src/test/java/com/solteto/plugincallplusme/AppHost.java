package com.solteto.plugincallplusme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.StubAdServer;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.solteto.plugincallplusme.authentication.AppStateUtils;
import com.solteto.plugincallplusme.common.Constants;
import com.solteto.plugincallplusme.util.CPPreferenceStore;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What Android does for the app under Robolectric: runs the services it starts and delivers
 * answers of the stand-in server. Each test starts with fresh preferences and shared folder.
 */
public abstract class AppHost {
    protected Application app;
    protected StubAdServer server;
    protected CPPreferenceStore prefs;
    /** The folder that AppStateUtils shares between the apps of a device. */
    protected File sharedFolder;
    /** Class names of the services that the app started, in order. */
    protected final List<String> startedServices = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 0;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static state lives as long as Robolectric's class loader, longer than one test.
        Field instance = CPPreferenceStore.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        prefs = CPPreferenceStore.getInstance(app);
        Field directory = AppStateUtils.class.getDeclaredField("CP_DIRECTORY");
        directory.setAccessible(true);
        sharedFolder = new File((String) directory.get(null));
        File[] files = sharedFolder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        sharedFolder.delete();
        sharedFolder.getParentFile().mkdirs();
        server = new StubAdServer(new File("stubs/data"));
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** The state that a successful registration leaves. */
    protected void registered() {
        prefs.setStringPref(CPPreferenceStore.PREF_KEY_APP_TOKEN, "stub-app-token-1");
        prefs.setStringPref(CPPreferenceStore.PREF_KEY_CP_VERSION, Constants.CP_VERSION);
        prefs.setBoolPref(CPPreferenceStore.PREF_KEY_ENABLE_CALL_PLUS_ME, true);
        prefs.setBoolPref(CPPreferenceStore.PREF_KEY_APP_RETRY_POLICY, false);
        prefs.setBoolPref(CPPreferenceStore.PREF_KEY_APP_STATUS, true);
    }

    /** Runs each service that the app has started, as Android would. */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            startedServices.add(name);
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    protected Service service(Class<? extends Service> serviceClass) {
        return services.get(serviceClass.getName()).get();
    }

    /** Lets the main thread and started services run until the condition holds, 20 s at most. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.call());
    }

    /** True once the service has finished its work and stopped itself. */
    protected Callable<Boolean> stopped(final Class<? extends Service> serviceClass) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ServiceController<? extends Service> controller = services.get(serviceClass.getName());
                return controller != null && shadowOf(controller.get()).isStoppedBySelf();
            }
        };
    }

    protected Callable<Boolean> received(final String endpoint, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.received(endpoint).size() >= count;
            }
        };
    }
}
