/*
 * Tests the static bridges that answer Unity asynchronously: age signals, store country, Play
 * services availability and display cutout insets. Answers arrive as messages of the form
 * object.method: payload. Some answers come later than the call, so the helpers wait with
 * awaitCount instead of reading at once. Values set through setupFakeResult or setupFakeError stay
 * in static state, so they are cleared after each test.
 */
package com.cymeza.unityactivitywrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Insets;
import android.graphics.Point;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayBridgesTest {
    private UnityPlayerActivityWrapper activity;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(UnityPlayerActivityWrapper.class);
        UnityMessages.clear();
    }

    @After
    public void clearFake() {
        PlayAgeSignalsBridge.clearFakeManager();
    }

    /**
     * Clears earlier messages, then blocks until the single answer has arrived and returns it.
     */
    private static String ageSignalsAnswer() throws InterruptedException {
        UnityMessages.clear();
        PlayAgeSignalsBridge.checkAgeSignals("AgeSignals", "OnResult", "OnError");
        return UnityMessages.awaitCount(1).get(0);
    }

    /**
     * Parses the JSON after the OnError prefix and requires it to carry a message.
     */
    private static JSONObject ageSignalsError() throws Exception {
        String answer = ageSignalsAnswer();
        assertTrue(answer, answer.startsWith("AgeSignals.OnError: "));
        JSONObject error = new JSONObject(answer.substring("AgeSignals.OnError: ".length()));
        assertTrue(error.has("message"));
        return error;
    }

    @Test
    public void ageSignalsFakeResultReachesSuccessMethod() throws Exception {
        PlayAgeSignalsBridge.setupFakeResult("SUPERVISED", 13, 15, "install-7");
        // The success method receives the JSON of all five fields, in this order.
        assertEquals("AgeSignals.OnResult: {\"userStatus\":\"SUPERVISED\",\"ageLower\":13,\"ageUpper\":15,"
                + "\"installId\":\"install-7\",\"mostRecentApprovalDateMs\":-1}", ageSignalsAnswer());

        // An empty status, ages of -1 and a null install id all come out as JSON null.
        PlayAgeSignalsBridge.setupFakeResult("", -1, -1, null);
        assertEquals("AgeSignals.OnResult: {\"userStatus\":null,\"ageLower\":null,\"ageUpper\":null,"
                + "\"installId\":null,\"mostRecentApprovalDateMs\":-1}", ageSignalsAnswer());
    }

    @Test
    public void ageSignalsErrorsComeByName() throws Exception {
        PlayAgeSignalsBridge.setupFakeError("NETWORK_ERROR");
        assertEquals("NETWORK_ERROR", ageSignalsError().getString("errorCode"));
        // An error name that matches no known code is reported as INTERNAL_ERROR.
        PlayAgeSignalsBridge.setupFakeError("NO_SUCH_ERROR");
        assertEquals("INTERNAL_ERROR", ageSignalsError().getString("errorCode"));

        PlayAgeSignalsBridge.clearFakeManager();
        // With the set values cleared, the answer under the test runtime is PLAY_STORE_NOT_FOUND.
        assertEquals("PLAY_STORE_NOT_FOUND", ageSignalsError().getString("errorCode"));
    }

    @Test
    public void storeCountryReportsTheBillingSetupFailure() throws Exception {
        StorefrontBridge.getStoreCountry("Store", "OnCountry", "OnError");
        // Billing setup fails under the test runtime, and the failure reaches the error method
        // with its code and message.
        assertEquals(Arrays.asList("Store.OnError: SETUP_FAILED_3: Billing service unavailable on device."),
                UnityMessages.awaitCount(1));
    }

    @Test
    public void playServicesAvailabilityReachesTheListener() throws Exception {
        List<Boolean> heard = new ArrayList<>();
        // The helper reports availability to the listener through the main looper, hence the idle;
        // under the test runtime the value is false.
        new GoogleServicesHelper(activity, heard::add);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(false), heard);
    }

    @Test
    public void displayCutoutSafeInsetsReachTheListener() {
        DisplayCutoutHelper helper = activity.getDisplayCutoutHelper();
        assertTrue(helper.getCutoutEnabled());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        Point real = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(real);
        assertEquals(real, new Point(helper.getRealDisplayWidth(), helper.getRealDisplayHeight()));

        List<String> heard = new ArrayList<>();
        helper.setCutoutListener((top, bottom) -> heard.add(top + "," + bottom));
        // The cutout is 80 px at the top and 40 at the bottom. The second dispatch, without a
        // cutout, does not call the listener again.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 40), null, null, null, null);
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(
                new WindowInsets.Builder().setDisplayCutout(cutout).build());
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(Collections.singletonList("80,40"), heard);
        assertEquals(80, helper.getTopCutout());
        assertEquals(40, helper.getBottomCutout());
    }
}
