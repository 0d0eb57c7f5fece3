/*
 * Asks Google Play services to make itself available, which may prompt the user to install or
 * update it, and reports the outcome once to an AvailabilityListener. The constructor schedules
 * the check on the UI thread. The completion result is posted through a Handler, so the listener
 * runs on the thread whose Looper that Handler uses.
 */
package com.cymeza.unityactivitywrapper;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GoogleServicesHelper {
    public static final String TAG = "GoogleServicesHelper";

    public interface AvailabilityListener {
        void AvailabilityHandler(boolean available);
    }

    private Activity _activity = null;
    /**
     * A Handler built without a Looper binds to the constructing thread's Looper. That thread must
     * have one, and the listener callback runs on it.
     */
    private Handler _handler = new Handler();
    private AvailabilityListener _listener = null;

    public GoogleServicesHelper(final Activity activity, AvailabilityListener listener) {
        _activity = activity;
        _listener = listener;
        // Run the availability check on the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CheckGooglePlayServices();
            }
        });
    }

    private void CheckGooglePlayServices() {
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(_activity)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(final Task<Void> task) {
                        // True only when services ended up ready. A failure or cancelled request
                        // reports false.
                        final boolean isAvailable = task.isSuccessful();
                        Log.v(TAG, "Google Play services available=" + isAvailable);
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                _listener.AvailabilityHandler(isAvailable);
                            }
                        });
                    }
                });
    }
}
