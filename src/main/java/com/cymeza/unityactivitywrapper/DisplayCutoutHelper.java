/*
 * Captures the real display size. When the manifest flag "com.cymeza.allowDisplayCutout" is true
 * and the API level is at least 28, it also lets the window draw into the short-edge display
 * cutout and tracks the top and bottom safe insets. All setup runs in the constructor. Inset
 * values arrive later through the decor view's insets listener, which stores them and notifies the
 * CutoutListener. Until the first insets pass, or when the mode is off, the cutout getters return
 * 0. The listener can be set after construction, and invokeCutoutChanged pushes the current values
 * to it on demand.
 */
package com.cymeza.unityactivitywrapper;

import android.app.Activity;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

public class DisplayCutoutHelper {
    public static final String TAG = "DisplayCutoutHelper";

    public interface CutoutListener {
        void CutoutChanged(int top, int bottom);
    }

    /**
     * Safe insets in pixels, written only by the insets listener.
     */
    private int _topCutout = 0;
    private int _bottomCutout = 0;
    private int _realDisplayWidth;
    private int _realDisplayHeight;
    private boolean _cutoutEnabled = false;
    private CutoutListener _cutoutListener;

    public boolean getCutoutEnabled() {
        return _cutoutEnabled;
    }

    public int getTopCutout() {
        return _topCutout;
    }

    public int getBottomCutout() {
        return _bottomCutout;
    }

    public int getRealDisplayWidth() {
        return _realDisplayWidth;
    }

    public int getRealDisplayHeight() {
        return _realDisplayHeight;
    }

    public void setCutoutListener(CutoutListener listener) {
        _cutoutListener = listener;
    }

    public DisplayCutoutHelper(final Activity activity) {
        Log.v(TAG, "DisplayCutoutHelper init: SDK=" + Build.VERSION.SDK_INT);

        Point point = new Point();
        // getRealSize measures the full panel, including areas covered by system bars.
        activity.getWindowManager().getDefaultDisplay().getRealSize(point);
        _realDisplayWidth = point.x;
        _realDisplayHeight = point.y;

        boolean cutoutEnabled = false;
        try {
            PackageManager pm = activity.getPackageManager();
            PackageItemInfo appInfo = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            // getBoolean yields false for an absent key. Any exception, such as missing meta-data,
            // also leaves the mode disabled.
            cutoutEnabled = metaData.getBoolean("com.cymeza.allowDisplayCutout");
        } catch (Exception e) { /* ignore */ }

        if (!cutoutEnabled) {
            Log.v(TAG, "Skip display cutout mode. Not enabled in manifest.");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            _cutoutEnabled = false;
            Log.v(TAG, "Skip display cutout mode. Display cutout API not supported.");
            return;
        }

        Window window = activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // SHORT_EDGES lets content extend into a cutout on the short edges of the screen in both
        // orientations.
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        View decorView = window.getDecorView();

        // Track safe insets reported by the display cutout
        decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                try {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    // getDisplayCutout returns null on screens without a cutout. The resulting
                    // exception is caught, so the old values stay and the listener is not called.
                    _topCutout = cutout.getSafeInsetTop();
                    _bottomCutout = cutout.getSafeInsetBottom();
                    invokeCutoutChanged();
                } catch (Exception e) {
                    Log.v(TAG, "Display cutout API not available.");
                }
                // Insets are returned unconsumed, so normal inset handling still runs.
                return insets;
            }
        });

        _cutoutEnabled = true;
        Log.v(TAG, "Display cutout mode enabled.");
    }

    /**
     * Sends the stored values to the listener if one is set. Otherwise it only logs.
     */
    public void invokeCutoutChanged() {
        Log.v(TAG, "Cutout changed: top = " + _topCutout + " bottom = " + _bottomCutout);
        if (_cutoutListener != null) {
            _cutoutListener.CutoutChanged(_topCutout, _bottomCutout);
        }
    }
}
