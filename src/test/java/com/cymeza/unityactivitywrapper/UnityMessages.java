/*
 * Reads back the messages the stub UnityPlayer logged under its tag in Robolectric's ShadowLog, so
 * tests can check what reached the game. Each read first idles the main looper so that posted work
 * has logged. clear also idles before wiping, so pending posts can't log into the next test.
 */
package com.cymeza.unityactivitywrapper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The messages that the Unity stand-in received, as "gameObject.method: message". */
final class UnityMessages {
    private UnityMessages() {}

    static List<String> received() {
        ShadowLooper.idleMainLooper();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits up to five seconds for answers that come from other threads. */
    static List<String> awaitCount(int count) throws InterruptedException {
        List<String> messages = received();
        // After 50 tries of 100 ms it returns what it has, which may be fewer than count, and does
        // not fail.
        for (int i = 0; i < 50 && messages.size() < count; i++) {
            Thread.sleep(100);
            messages = received();
        }
        return messages;
    }

    static void clear() {
        ShadowLooper.idleMainLooper();
        ShadowLog.clear();
    }
}
