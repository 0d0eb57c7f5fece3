/*
 * Stand-in for Unity's player view (com.unity3d.player.UnityPlayer). Unity's engine is not rebuilt
 * here: this view holds one SurfaceView as its render surface, answers an empty settings Bundle
 * (so the plugin's defaults apply), and writes each message meant for the game's scripts to the
 * log under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String TAG = "Unity";

    public static Activity currentActivity;

    private final Bundle mSettings = new Bundle();

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        addView(new SurfaceView(context));
    }

    public Bundle getSettings() {
        return mSettings;
    }

    /** Where the game's scripts would receive the message: logged as "gameObject.method: message". */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }

    void hidePreservedContent() {
        Log.i("UnityPlayer", "hidePreservedContent");
    }
}
