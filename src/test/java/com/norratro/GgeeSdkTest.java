package com.norratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norratro.facebook.FacebookApiError;
import com.norratro.facebook.FacebookManager;
import com.norratro.service.RegionManager;
import com.norratro.service.ServiceUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GgeeSdkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** As MyApplication.onCreate starts the SDK. */
    public static void createInstance(Application app, int serviceId) {
        int config = app.getResources().getIdentifier("ggee_config", "xml", app.getPackageName());
        int icon = app.getResources().getIdentifier("icon", "drawable", app.getPackageName());
        GgeeSdk.createInstance(app, config, app.getString(app.getResources().getIdentifier("app_name", "string",
                app.getPackageName())), icon, "com.norratro.ios.nativerpg", serviceId);
    }

    /** The game's service (1) runs on production with the app id of ggee_config. */
    @Test
    public void createInstanceSetsUpTheSdkFromTheConfig() {
        createInstance(app, 1);
        GgeeSdk sdk = GgeeSdk.getInstance();

        assertEquals(0, sdk.getServerId());
        assertEquals(0, RegionManager.getInstance().getServerEnvironmentId());
        assertEquals("com.norratro.ios.nativerpg", sdk.getClassName());
        assertEquals(server.getUrl() + "/", ServiceUrls.getStoreUrl());
        assertTrue(FacebookManager.getInstance().getInterface() instanceof FacebookApiError);
        assertEquals(R.layout.ggee_purchase_wait, sdk.getResourceId("R.layout.ggee_purchase_wait"));
    }

    /** A service whose ggee_config section sets Development goes to the sandbox servers. */
    @Test
    public void developmentFlagSelectsTheSandbox() {
        createInstance(app, 0);

        assertEquals(1, GgeeSdk.getInstance().getServerId());
        assertEquals(1, RegionManager.getInstance().getServerEnvironmentId());
    }

}
