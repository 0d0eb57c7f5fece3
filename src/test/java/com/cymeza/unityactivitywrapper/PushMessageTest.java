/*
 * Drives CustomFirebaseMessagingService with data-only messages built here. Values stored through
 * CFMS_SetParameter on the activity fill the {key} placeholders in the title and body. A
 * placeholder whose parameter is missing or empty takes the message's default_<key> value, and one
 * with neither stays as written. A message whose title or body is missing or empty posts no
 * notification.
 */
package com.cymeza.unityactivitywrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private CustomFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        UnityPlayerActivityWrapper activity = Robolectric.setupActivity(UnityPlayerActivityWrapper.class);
        activity.CFMS_SetParameter("name", "Ragnar");
        activity.CFMS_SetParameter("empty", "");
        service = Robolectric.setupService(CustomFirebaseMessagingService.class);
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static RemoteMessage message(String... keysAndValues) {
        // RemoteMessage needs a destination. Data is added in key, value pairs, so an odd number
        // of strings would throw ArrayIndexOutOfBoundsException.
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    @Test
    public void dataMessageShowsWithPlaceholdersFilled() {
        service.onMessageReceived(message("title", "Hail {name}", "body", "{empty} {guild} {boat} ready",
                "default_empty", "Ship", "default_guild", "Wolves"));

        // Push notifications are posted under the fixed id 99.
        Notification shown = notifications.getNotification(99);
        assertEquals("Hail Ragnar", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ship Wolves {boat} ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("default_channel", shown.getChannelId());
        assertEquals(com.cymeza.vikings.R.mipmap.app_icon, shown.getSmallIcon().getResId());
        // Tapping the notification opens the wrapper activity through an immutable PendingIntent.
        assertEquals(UnityPlayerActivityWrapper.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(shown.contentIntent).isImmutable());
    }

    @Test
    public void messageWithoutTitleOrBodyShowsNothingOfItsOwn() {
        service.onMessageReceived(message("body", "text"));
        service.onMessageReceived(message("title", "Hail", "body", ""));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
