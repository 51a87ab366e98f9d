package com.norratro.ticket;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/** Keeps what a WebView posts (Robolectric's own shadow drops it). */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {

    private String postedUrl;
    private String postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = new String(postData, StandardCharsets.UTF_8);
    }

    public String getPostedUrl() {
        return postedUrl;
    }

    public String getPostedData() {
        return postedData;
    }
}
