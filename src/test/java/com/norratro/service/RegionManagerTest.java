package com.norratro.service;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class RegionManagerTest {
    private final RegionManager rm = RegionManager.getInstance();
    private GameServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        rm.set(RegionManager.AP, RegionManager.JAPAN);
    }

    /** Each region and server environment picks its hosts, ports and region name. */
    @Test
    public void urlsPerRegionAndEnvironment() {
        rm.set(RegionManager.AP, RegionManager.JAPAN);
        assertEquals("https://ap.portal.example/", rm.getMarket(RegionManager.TYPE_URL_HTTPS));
        assertEquals("https://store.portal.example/", rm.getStore(RegionManager.TYPE_URL_HTTPS));
        assertEquals("http://jacket.service.example/", rm.getJacket(RegionManager.TYPE_URL_HTTP));
        assertEquals("https://api.service.example/", rm.getSocial(RegionManager.TYPE_URL_HTTPS));
        assertEquals("http://pf.service.example/", rm.getSocialGame(RegionManager.TYPE_URL_HTTP));
        assertEquals("http://pf-api.service.example/", rm.getSocialGameApi(RegionManager.TYPE_URL_HTTP));
        assertEquals("jacket.service.example", rm.getJacket(RegionManager.TYPE_DOMAIN));
        assertEquals("jp", rm.getRegionString());
        assertEquals("com.norratro.avatar", rm.getAvatarPackage());
        assertEquals(0, rm.getServerEnvironmentId());

        // staging global: its own ports, the jacket and social categories apart
        rm.set(RegionManager.SB, RegionManager.GLOBAL);
        assertEquals("https://stg-g-dl.service.example:30443/", rm.getMarket(RegionManager.TYPE_URL_HTTPS));
        assertEquals("http://stg-g-dl.service.example:30080/", rm.getStore(RegionManager.TYPE_URL_HTTP));
        assertEquals("https://stg-g.service.example:10443/", rm.getJacket(RegionManager.TYPE_URL_HTTPS));
        assertEquals("http://stg-g.service.example:10080/", rm.getSocial(RegionManager.TYPE_URL_HTTP));
        assertEquals("gg", rm.getRegionString());
        assertEquals(1, rm.getServerEnvironmentId());

        rm.set(RegionManager.AP, RegionManager.KOREA);
        assertEquals("https://k-jacket.service.example/", rm.getJacket(RegionManager.TYPE_URL_HTTPS));
        assertEquals("kr", rm.getRegionString());

        rm.set(RegionManager.AP, RegionManager.KOREA_KAKAO);
        assertEquals("https://a-ap.service.example/", rm.getMarket(RegionManager.TYPE_URL_HTTPS));
        assertEquals("kr_kakao", rm.getRegionString());

        // Asia: the a- hosts under its own region name, in both environments
        rm.set(RegionManager.AP, RegionManager.ASIA);
        assertEquals("https://a-store.service.example/", rm.getStore(RegionManager.TYPE_URL_HTTPS));
        assertEquals("ag", rm.getRegionString());
        rm.set(RegionManager.SB, RegionManager.ASIA);
        assertEquals("https://stg-a.service.example/", rm.getMarket(RegionManager.TYPE_URL_HTTPS));
        assertEquals("ag", rm.getRegionString());
        assertEquals(1, rm.getServerEnvironmentId());

        // an unknown region has no hosts
        rm.set(RegionManager.AP, 99);
        assertEquals("", rm.getMarket(RegionManager.TYPE_URL_HTTPS));
    }

    /** The server setting replaces scheme, host and port of every URL, keeping the path; domains stay. */
    @Test
    public void serverSettingReplacesSchemeHostAndPort() throws Exception {
        rm.set(RegionManager.SB, RegionManager.GLOBAL);
        server = GameServer.start();
        String base = server.getUrl() + "/";

        assertEquals(base, rm.getMarket(RegionManager.TYPE_URL_HTTPS));
        assertEquals(base, rm.getJacket(RegionManager.TYPE_URL_HTTP));
        assertEquals(base, rm.getSocialGame(RegionManager.TYPE_URL_HTTPS));
        assertEquals(base, rm.getSocialGameApi(RegionManager.TYPE_URL_HTTP));
        assertEquals(server.getUrl() + "/google-iab/1/paymenterror.html", rm.getPaymentErrorUrl());
        assertEquals(base + "jacket/1.0.0/view/jacket/redirectToSocial.html", ServiceUrls.getRedirectToSocialUrl());
        assertEquals("stg-g.service.example", rm.getJacket(RegionManager.TYPE_DOMAIN));

        server.stop();
        server = null;
        assertEquals("https://stg-g.service.example:10443/", rm.getJacket(RegionManager.TYPE_URL_HTTPS));
    }
}
