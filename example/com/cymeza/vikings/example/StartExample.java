/*
 * Runs as a one-test JUnit class started from a plain main method. The test finds the app's
 * launcher activity through the package manager, starts it through the full Robolectric lifecycle,
 * and then calls the same static and instance entry points the game's scripts use. Finally it
 * prints every message logged under the Unity player's tag. Work queued on the main looper runs
 * only when idleMainLooper is called, so the log is read after that call.
 */
package com.cymeza.vikings.example;

import android.content.Context;
import android.content.Intent;

import alrerel.arrjj.localnotificationsplugin.LocalNotificationManager;

import com.cymeza.unityactivitywrapper.PlayAgeSignalsBridge;
import com.cymeza.unityactivitywrapper.UnityPlayerActivityWrapper;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a launcher would, under Robolectric (Android's stand-in here) with the Unity
 * stand-in, makes a few of the calls that the game's scripts make, and prints what the game
 * would receive. Run it with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartExample {

    /**
     * Runs the test through JUnitCore so the class can start without a test runner. The trace of
     * each failure is printed, and the exit code is 0 only when every test passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the launch intent. asSubclass throws ClassCastException if
        // that class is not a UnityPlayerActivityWrapper, so the run fails here rather than at a
        // later cast.
        Class<? extends UnityPlayerActivityWrapper> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(UnityPlayerActivityWrapper.class);
        // setup() drives the activity through create, start, resume and visible, so the player
        // view exists when getPlayer is read below.
        UnityPlayerActivityWrapper activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Launched " + activity.getClass().getName()
                + ", content view " + activity.getPlayer().getClass().getSimpleName());

        activity.CFMS_SetParameter("name", "Ragnar");
        // An empty channel name is accepted; the notification tests show that the channel then
        // takes the app label.
        LocalNotificationManager.CreateNotificationChannel("");
        // The trailing arguments are the delay in seconds, the sound name, the icon name and the
        // badge number. The call returns the lowest free id, which is 1 on an empty store.
        int id = LocalNotificationManager.SheduleNotification("Raid", "Ships are ready", 60, "", "", 1);
        System.out.println("Scheduled local notification " + id);
        // The age signals answer comes from these values; the bridge tests show that -1 for an age
        // is reported as null.
        PlayAgeSignalsBridge.setupFakeResult("VERIFIED", 18, -1, "install-1");
        PlayAgeSignalsBridge.checkAgeSignals("AgeSignals", "OnSuccess", "OnError");
        activity.showKeyboard(0);
        activity.showBrowser();
        // Runs what the calls above posted to the main looper, so their effects are logged before
        // the log is read.
        ShadowLooper.idleMainLooper();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("Unity received " + item.msg);
        }
    }
}
