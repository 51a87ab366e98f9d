package com.norratro.utils.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;

import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceQueryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("440101234567890");
        ServiceManager.getInstance().set(ServiceManager.TICKET_JAPAN);
        ServiceManager.getInstance().setAppId("1955");
        RegionManager.getInstance().set(RegionManager.AP, RegionManager.JAPAN);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String crc32(String s) {
        CRC32 crc = new CRC32();
        crc.update(s.getBytes());
        return Long.toHexString(crc.getValue());
    }

    /**
     * The device query (language, network, service, time zone, version) and the hashed device ids go
     * with each platform request, with the GGEE user agent.
     */
    @Test
    public void requestCarriesTheDeviceQuery() {
        ServiceQuery.makeDefaultQuery(app);

        HttpConnector connector = new HttpConnector(0);
        connector.setContext(app);
        assertEquals(0, connector.open(ServiceUrls.getUserNoUrl(), 0, 2, 0));
        connector.connect();

        GameServer.Request request = server.received("/app/1.0.0/api/user.getUserNo").get(0);
        assertEquals("POST", request.method);
        assertEquals("en", request.param("lang"));
        assertEquals("440101", request.param("hni"));
        assertEquals("1", request.param("serviceId"));
        assertEquals("1", request.param("ticketAppVersion"));
        assertTrue(request.params.containsKey("zoneOffset"));
        assertEquals(crc32("440101234567890"), request.param("hs"));
        assertEquals(crc32(UniqueIdUtil.getUniqueID(app)), request.param("he"));
        String agent = request.headers.get("User-Agent");
        assertTrue(agent, agent.contains("he=" + crc32(UniqueIdUtil.getUniqueID(app)) + "; hs=" + crc32("440101234567890")));
        assertTrue(agent, agent.endsWith("GGEE/1.0(1; 1; 1; 1955)"));
    }

    /** Without a SIM the network and subscriber hashes fall back to zeros; a GET carries the query in its URL. */
    @Test
    public void withoutSimTheHashesAreZero() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(null);
        ServiceQuery.makeDefaultQuery(app);
        assertTrue(ServiceQuery.getQuery(), ServiceQuery.getQuery().contains("hni=000000&serviceId=1"));
        assertEquals("hs=00000000", ServiceQuery.getHashImsi());

        HttpConnector connector = new HttpConnector(0);
        connector.setContext(app);
        connector.open(ServiceUrls.getJacketUrl() + "jacket/1.0.0/rest/versionInfo/1/1955/1", 0, 0, 0);
        connector.connect();

        GameServer.Request request = server.received("/jacket/1.0.0/rest/versionInfo/1/1955/1").get(0);
        assertEquals("GET", request.method);
        assertEquals("00000000", request.param("hs"));
        assertEquals("000000", request.param("hni"));
    }
}
