package com.norratro.sns;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.server.GameServer;
import stubs.server.JacketService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FooterManagerTest extends SnsTestSupport {

    /** FooterManager.startLoading as SNSView calls it; returns the loaded manager. */
    private static FooterManager load() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final CountDownLatch loaded = new CountDownLatch(1);
        FooterManager manager = FooterManager.getInstance(context);
        manager.startLoading(new FooterManager.LoadedListener() {
            public void onLoaded() {
                loaded.countDown();
            }
        });
        assertTrue("footer loaded", loaded.await(20, TimeUnit.SECONDS));
        return manager;
    }

    @Test
    public void footerIsDownloadedThenRevalidatedThenTakenFromTheAssetWhenTheServerFails() throws Exception {
        String footer = "/client/android/footer.zip";
        int before = server.received(footer).size();

        FooterManager manager = load();
        List<GameServer.Request> requests = server.received(footer);
        assertEquals(before + 1, requests.size());
        assertNull(requests.get(before).headers.get("If-None-Match"));
        assertEquals("320", requests.get(before).param("width"));
        assertEquals(server.getUrl() + "/jacket/1.0.0/view/mypage/", manager.getFooterItems().get(0).getName());
        assertEquals(4, manager.getFooterItems().size());
        assertEquals(5, manager.getMenuItems().size());
        assertEquals(server.getUrl() + "/jacket/1.0.0/view/", manager.getFooterTags().get(0));

        // the saved footer has expired: the server is asked with its ETag and answers 304
        manager = load();
        requests = server.received(footer);
        assertEquals(before + 2, requests.size());
        assertTrue(requests.get(before + 1).headers.get("If-None-Match").matches("\"[0-9a-f]+\""));
        assertEquals(server.getUrl() + "/jacket/1.0.0/view/mypage/", manager.getFooterItems().get(0).getName());

        // and the ETag is kept for the next time
        JacketService.setFooterDown(true);
        manager = load();
        requests = server.received(footer);
        assertEquals(requests.get(before + 1).headers.get("If-None-Match"), requests.get(before + 2).headers.get("If-None-Match"));
        assertEquals("the asset's footer", "https://jacket.service.example/jacket/1.0.0/view/mypage/",
                manager.getFooterItems().get(0).getName());
    }

}
