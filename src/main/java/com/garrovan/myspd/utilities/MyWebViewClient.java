package com.garrovan.myspd.utilities;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import roboguice.util.Ln;

public class MyWebViewClient extends WebViewClient {

    private static final String BACKGROUND_URL = "http://background/";
    private static final String TRACK_URL = "http://track/";
    public boolean background = true;
    public boolean track = true;

    @Override
    public boolean shouldOverrideUrlLoading(WebView pView, String pUrl) {
        if (pUrl.startsWith(BACKGROUND_URL)) {
            String bgString = pUrl.substring(BACKGROUND_URL.length());
            // parseBoolean gives true only for "true" in any letter case; anything else, including
            // an empty suffix, sets false.
            background = Boolean.parseBoolean(bgString);
            Ln.d("background: %b", bgString);
        }
        if (pUrl.startsWith(TRACK_URL)) {
            String s = pUrl.substring(TRACK_URL.length());
            track = Boolean.parseBoolean(s);
            Ln.d("track: %b", s);
        }
        // Always true, so the WebView itself loads nothing, even for ordinary links.
        return true;
    }

}
