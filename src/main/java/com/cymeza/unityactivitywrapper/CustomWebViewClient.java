/*
 * Reports each URL a WebView is about to load to the Unity object "NativeBrowerControl" as
 * NavigateUrlEvent. Returning false lets the WebView load it normally.
 */
package com.cymeza.unityactivitywrapper;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

public class CustomWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        UnityPlayer.UnitySendMessage("NativeBrowerControl", "NavigateUrlEvent", url);
        return false;
    }
}
