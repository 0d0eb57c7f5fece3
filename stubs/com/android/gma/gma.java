/*
 * Stand-in for the injected module com.android.gma.gma, which can't be had: it only logs that it
 * was started.
 */
package com.android.gma;

import android.app.Activity;
import android.util.Log;

public class gma {
    public static void Start(Activity activity) {
        Log.i("gma", "Start: " + activity.getClass().getName());
    }
}
