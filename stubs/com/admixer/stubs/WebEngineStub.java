/*
 * Stand-in for the WebView engine (a renderer, not rebuilt here): under Robolectric a page never
 * finishes by itself, so each page the library loads reports onPageStarted/onPageFinished to its
 * client, as the engine would. Given with @Config(shadows = WebEngineStub.class).
 */
package com.admixer.stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebEngineStub extends ShadowWebView {

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // The client callbacks fire here at once, before the page is handed on. A real WebView
        // reports them later, as loading proceeds.
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
