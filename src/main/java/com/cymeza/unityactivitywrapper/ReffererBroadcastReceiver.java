/*
 * Copies the "referrer" extra of each broadcast it receives into the wrapper's static referrer,
 * where get_Referrer reads it. A broadcast without the extra leaves the earlier value untouched.
 */
package com.cymeza.unityactivitywrapper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives com.android.vending.INSTALL_REFERRER while the activity that registered it lives, and
 * keeps the broadcast's "referrer" extra for UnityPlayerActivityWrapper.get_Referrer.
 */
public class ReffererBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "ReffererReceiver";

    /**
     * The activity is only logged, and no reference to it is kept.
     */
    public ReffererBroadcastReceiver(Activity activity) {
        Log.w(TAG, "created for " + activity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Log.w(TAG, "onReceive: referrer=" + referrer);
        if (referrer != null) {
            UnityPlayerActivityWrapper.set_Referrer(referrer);
        }
    }
}
