package com.norratro.androidndk.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules by which the game's JSON becomes the feed dialog's parameters (FacebookUtils.createParameterBundleReport). */
@RunWith(RobolectricTestRunner.class)
public class FacebookUtilsTest {

    private final Bundle params = new Bundle();

    private int report(String json) {
        params.clear();
        return FacebookUtils.createParameterBundleReport(params, json);
    }

    @Test
    public void onlyVersion1IsAccepted() {
        assertEquals(0, report("{\"version\":\"1\",\"link\":\"http://example.com\"}"));
        assertEquals(-5, report("{\"version\":\"2\",\"link\":\"http://example.com\"}"));
        assertEquals(-5, report("{\"link\":\"http://example.com\"}"));
        assertEquals(-5, report("not json"));
    }

    @Test
    public void keepsTheFeedFieldsAndDropsTheMessageAndUnknownKeys() throws Exception {
        assertEquals(0, report("{\"version\":\"1\",\"privacy\":\"EVERYONE\",\"message\":\"hi\",\"link\":\"http://example.com\","
                + "\"name\":\"n\",\"caption\":\"c\",\"description\":\"d\",\"to\":\"9\"}"));

        assertEquals("EVERYONE", new JSONObject(params.getString("privacy")).getString("value"));
        assertEquals("http://example.com", params.getString("link"));
        assertEquals("n", params.getString("name"));
        assertEquals("c", params.getString("caption"));
        assertEquals("d", params.getString("description"));
        assertFalse(params.containsKey("message"));
        assertFalse(params.containsKey("to"));
        assertFalse(params.containsKey("version"));
    }

    @Test
    public void withoutALinkTheNameCaptionAndDescriptionAreDropped() {
        assertEquals(0, report("{\"version\":\"1\",\"name\":\"n\",\"caption\":\"c\",\"description\":\"d\"}"));
        assertTrue(params.isEmpty());

        assertEquals(-5, report("{\"version\":\"1\",\"link\":\"\"}"));
    }

    @Test
    public void thePictureMustBeAnHttpUrl() {
        assertEquals(0, report("{\"version\":\"1\",\"picture\":\"http://example.com/p.png\"}"));
        assertEquals("http://example.com/p.png", params.getString("picture"));

        assertEquals(-5, report("{\"version\":\"1\",\"picture\":\"https://example.com/p.png\"}"));
        assertEquals(-5, report("{\"version\":\"1\",\"picture\":\"p.png\"}"));
    }
}
