/*
 * Checks what the launcher entry produces. The launch intent names the wrapper activity, which on
 * setup makes a UnityPlayerWrapper the first child of the content view. It also goes full screen
 * with sticky immersive flags and registers an install-referrer receiver for its lifetime. The
 * second test sends that broadcast and reads the stored value back through the static getter.
 */
package com.cymeza.unityactivitywrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherActivityShowsWrapperFullScreenAndOwnsReferrerReceiver() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(UnityPlayerActivityWrapper.class.getName(), launch.getComponent().getClassName());

        ActivityController<UnityPlayerActivityWrapper> controller =
                Robolectric.buildActivity(UnityPlayerActivityWrapper.class, launch).setup();
        UnityPlayerActivityWrapper activity = controller.get();
        ShadowApplication application = Shadows.shadowOf(activity.getApplication());
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayerWrapper);
        assertSame(content.getChildAt(0), activity.getPlayer());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Exactly one receiver matches, so a single launch registers it only once.
        assertEquals(1, application.getReceiversForIntent(referrer).size());

        View decor = activity.getWindow().getDecorView();
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
        // The flags are cleared and then the visibility callback is called, to show that it
        // restores immersive mode; the same is checked for regaining window focus.
        decor.setSystemUiVisibility(0);
        activity.onSystemUiVisibilityChange(0);
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);

        // Destroying the activity unregisters the receiver, so no receiver is left for the intent.
        controller.pause().stop().destroy();
        assertEquals(0, application.getReceiversForIntent(referrer).size());
    }

    @Test
    public void installReferrerBroadcastReachesGetReferrer() {
        UnityPlayerActivityWrapper activity = Robolectric.setupActivity(UnityPlayerActivityWrapper.class);
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=test&utm_medium=banner"));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // static referrer is read.
        ShadowLooper.idleMainLooper();

        assertEquals("utm_source=test&utm_medium=banner", UnityPlayerActivityWrapper.get_Referrer());
    }
}
