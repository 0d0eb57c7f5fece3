/*
 * Stand-in for the injected module uk.lgl.Main, which can't be had: it only logs that it was
 * started.
 */
package uk.lgl;

import android.content.Context;
import android.util.Log;

public class Main {
    public static void StartWithoutPermission(Context context) {
        Log.i("Main", "StartWithoutPermission: " + context.getPackageName());
    }
}
