/*
 * Exercises the wrapper activity's in-app browser overlay. showBrowser adds a RelativeLayout,
 * holding a WebView and a progress bar, to the activity's content view. Later calls navigate,
 * resize, go back or hide the overlay, and Unity is told under NativeBrowerControl. The WebView's
 * client callbacks are called directly through Robolectric shadows to check what reaches Unity and
 * the page. The shadowed FileChooserParams supplies parseResult, which the file chooser path needs
 * when an activity result arrives.
 */
package com.cymeza.unityactivitywrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserTest.ShadowFileChooserParams.class)
public class BrowserTest {
    /** The WebView engine's reading of a chooser result, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Returns the picked URI only for RESULT_OK with data. Every other case gives null,
            // which the page receives as no file.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[] {data.getData()} : null;
        }
    }

    private UnityPlayerActivityWrapper activity;

    @Before
    public void showBrowser() throws Exception {
        // Each test starts with the browser already shown and an emptied message record, so the
        // show event is the first entry seen.
        activity = Robolectric.setupActivity(UnityPlayerActivityWrapper.class);
        UnityMessages.clear();
        activity.showBrowser();
    }

    private WebView webView() {
        return activity._webView;
    }

    @Test
    public void browserOverlayShowsNavigatesAndHides() throws Exception {
        assertEquals(Arrays.asList("NativeBrowerControl.BrowserShowedEvent: "), UnityMessages.received());
        ViewGroup content = activity.findViewById(android.R.id.content);
        RelativeLayout container = activity._browserContainer;
        assertSame(content, container.getParent());
        assertSame(webView(), container.getChildAt(0));
        // Before any resize the WebView is one pixel wide and pinned to the container's bottom.
        assertEquals(1, webView().getLayoutParams().width);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) webView().getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertTrue(webView().getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // The progress bar is the container's last child, so it draws over the WebView.
        assertSame(activity._webViewProgressBar, container.getChildAt(container.getChildCount() - 1));

        // A second show does nothing: no new event is sent and the same container stays.
        activity.showBrowser();
        assertEquals(1, UnityMessages.received().size());
        assertSame(container, activity._browserContainer);

        activity.navigateBrowser("https://example.com/");
        UnityMessages.received();
        assertEquals("https://example.com/", shadowOf(webView()).getLastLoadedUrl());
        // Returning false lets the WebView load the link itself, while the client still reports
        // the URL to Unity as NavigateUrlEvent.
        assertFalse(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "https://example.com/next"));
        assertEquals("NativeBrowerControl.NavigateUrlEvent: https://example.com/next",
                UnityMessages.received().get(1));

        // The keyboard is shown first to check that hiding the browser hides it too.
        activity.showKeyboard(0);
        activity.hideBrowser();
        UnityMessages.received();
        assertNull(activity._browserContainer);
        assertEquals(-1, content.indexOfChild(container));
        assertFalse(activity.isKeyboardVisible());
        UnityMessages.clear();
        // Once the browser is hidden, navigate and back do nothing and send nothing to Unity.
        activity.navigateBrowser("https://example.com/later");
        activity.goBrowserBack();
        assertEquals(Collections.emptyList(), UnityMessages.received());
    }

    @Test
    public void resizeSizesTheWebViewAndCentresTheBarOnItsTopEdge() {
        // The arguments are width, height and bottom margin, in pixels.
        activity.resizeBrowser(300, 600, 100);
        UnityMessages.received();
        RelativeLayout.LayoutParams web = (RelativeLayout.LayoutParams) webView().getLayoutParams();
        assertEquals(300, web.width);
        assertEquals(600, web.height);
        assertEquals(100, web.bottomMargin);
        RelativeLayout.LayoutParams bar = (RelativeLayout.LayoutParams) activity._webViewProgressBar.getLayoutParams();
        // The bar is 8 dp tall, rounded to pixels. Its bottom margin puts its centre on the
        // WebView's top edge; with density 1 that is 100 + 600 - 8/2 = 696.
        int barHeight = Math.round(8 * activity.getResources().getDisplayMetrics().density);
        assertEquals(barHeight, bar.height);
        assertEquals(100 + 600 - barHeight / 2, bar.bottomMargin);

        // Resizing updates the WebView's existing layout params in place, so the object set here
        // is still the attached one afterwards.
        RelativeLayout.LayoutParams set = new RelativeLayout.LayoutParams(1, 1);
        webView().setLayoutParams(set);
        activity.resizeBrowser(300, 600, 100);
        UnityMessages.received();
        assertSame(set, webView().getLayoutParams());
    }

    @Test
    public void goBackUsesHistoryElseTellsUnity() {
        // With no history, back is passed to Unity as GoBrowserBackEvent instead of navigating.
        activity.goBrowserBack();
        assertEquals("NativeBrowerControl.GoBrowserBackEvent: ", UnityMessages.received().get(1));

        shadowOf(webView()).pushEntryToHistory("https://example.com/a");
        shadowOf(webView()).pushEntryToHistory("https://example.com/b");
        UnityMessages.clear();
        // With history entries the WebView goes back itself and nothing is sent to Unity.
        activity.goBrowserBack();
        assertEquals(Collections.emptyList(), UnityMessages.received());
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
    }

    @Test
    public void progressShowsOnTheBarAndFadesOutAtHundred() {
        ProgressBar bar = activity._webViewProgressBar;
        // Progress below 100 only moves the bar. Reaching 100 starts a fade-out animation, and a
        // later lower value cancels it and restores full alpha.
        shadowOf(webView()).getWebChromeClient().onProgressChanged(webView(), 40);
        assertEquals(40, bar.getProgress());
        assertNull(bar.getAnimation());
        shadowOf(webView()).getWebChromeClient().onProgressChanged(webView(), 100);
        assertEquals(100, bar.getProgress());
        assertNotNull(bar.getAnimation());
        shadowOf(webView()).getWebChromeClient().onProgressChanged(webView(), 10);
        assertEquals(10, bar.getProgress());
        assertNull(bar.getAnimation());
        assertEquals(1.0f, bar.getAlpha(), 0f);

        // The alpha byte is forced to FF: 0x80FF0000 becomes 0xFFFF0000, and 0x00FF00, which has
        // no alpha, becomes 0xFF00FF00.
        activity.setBrowserProgressBarColor(0x80FF0000);
        assertEquals(0xFFFF0000, activity._webViewProgressBarColor);
        activity.setBrowserProgressBarColor(0x00FF00);
        assertEquals(0xFF00FF00, activity._webViewProgressBarColor);
    }

    @Test
    public void fileChooserResultReachesThePageOnce() {
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        // Returning true tells the WebView that the chooser is handled; an ACTION_GET_CONTENT
        // intent is then started for result.
        assertTrue(shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());

        Uri file = Uri.parse("content://files/1");
        // The callback is answered once and then dropped, so the second identical result does not
        // reach the page.
        activity.onActivityResult(UnityPlayerActivityWrapper.REQUEST_SELECT_FILE, Activity.RESULT_OK, new Intent().setData(file));
        activity.onActivityResult(UnityPlayerActivityWrapper.REQUEST_SELECT_FILE, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[] {file}, answers.get(0));

        shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), callback, null);
        // A cancelled pick still answers the callback, with null.
        activity.onActivityResult(UnityPlayerActivityWrapper.REQUEST_SELECT_FILE, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));
    }

    @Test
    public void deniedStoragePermissionAnswersThePageWithNoFile() {
        List<Uri[]> answers = new ArrayList<>();
        shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), answers::add, null);
        // The wrapper's request code for the storage permission that the chooser asks below API 33
        activity.onRequestPermissionsResult(322223, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denied permission answers the pending callback at once, with null.
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }
}
