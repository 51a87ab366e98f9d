package com.norratro.utils.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.webkit.CookieManager;

import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ServiceManager.getInstance().set(ServiceManager.TICKET_JAPAN);
        RegionManager.getInstance().set(RegionManager.AP, RegionManager.JAPAN);
        ResourceLoader.init(context);
        CookieManager.getInstance().removeAllCookie();
    }

    /** The login session cookie of the login server is handed on to the store's URL. */
    @Test
    public void sessionCookieFollowsTheLoginServer() {
        String store = ServiceUrls.getStoreUrl() + "game/";
        assertEquals("", ResourceLoader.resolve(context, store, true, true));

        CookieManager.getInstance().setCookie(ServiceManager.getInstance().getServerAddress(),
                "ryoma_app_store_session_key=s1");
        CookieManager.getInstance().setCookie(ServiceManager.getInstance().getServerAddress(),
                "ryoma_app_store_session_key_hash=h1");

        assertEquals("ryoma_app_store_session_key=s1", ResourceLoader.resolve(context, store, true, true));
        assertEquals("ryoma_app_store_session_key=s1", CookieManager.getInstance().getCookie(store));
        assertEquals("h1", ResourceLoader.getSessionHash(context, ServiceManager.getInstance().getServerAddress(), true, true));
    }

    /** A session Set-Cookie is kept as local_lsik, which other processes send; other cookies are not. */
    @Test
    public void sessionSetCookieIsSavedForOtherProcesses() {
        ResourceLoader.saveCookie(context, "lang=ja; path=/");
        assertEquals("", PreferenceStore.getString(context, "local_lsik", "nvme0oda4tyu3gjs"));

        ResourceLoader.saveCookie(context, "ryoma_app_store_session_key=s2; path=/; Secure");
        assertEquals("ryoma_app_store_session_key=s2", PreferenceStore.getString(context, "local_lsik", "nvme0oda4tyu3gjs"));
    }
}
