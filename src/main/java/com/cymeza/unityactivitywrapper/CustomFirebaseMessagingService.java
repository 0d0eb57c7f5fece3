/*
 * Turns incoming Firebase data messages that carry a non-empty "title" and "body" into a local
 * notification that opens UnityPlayerActivityWrapper. Messages without a data map, or with either
 * field missing or empty, go to the base class instead. Before display, each {key} placeholder in
 * the title and body is filled from values saved through SetParameter in the "cfms-prefs" shared
 * preferences, or else from the message's "default_<key>" field. SetParameter needs
 * UnityPlayer.currentActivity to be set, because it reaches the preferences through that activity.
 */
package com.cymeza.unityactivitywrapper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {
    public static final String TAG = "CustomFCMService";

    public static final String CFMS_PREFS = "cfms-prefs";

    /**
     * Stores a placeholder value for later notifications. commit writes synchronously, so the
     * value is on disk before this returns and the next message can read it.
     */
    public static void SetParameter(String key, String value) {
        SharedPreferences.Editor editor = UnityPlayer.currentActivity.getSharedPreferences(CFMS_PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.v(TAG, "onMessageReceived");

        Map<String, String> data = remoteMessage.getData();
        if (data == null) {
            super.onMessageReceived(remoteMessage);
            return;
        }

        String title = data.get("title");
        String body = data.get("body");
        // Both fields are required. Otherwise the message takes the default Firebase handling and
        // no custom notification is built.
        if (title == null || body == null || title.isEmpty() || body.isEmpty()) {
            super.onMessageReceived(remoteMessage);
            return;
        }

        title = processVariables(title, data);
        body = processVariables(body, data);

        Intent intent = new Intent(this, UnityPlayerActivityWrapper.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // and refresh its extras. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channel;
        // Icon and channel come from the standard Firebase manifest meta-data. The icon stays 0
        // when the key is absent.
        int icon = 0;
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo app = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            icon = bundle.getInt("com.google.firebase.messaging.default_notification_icon", 0);
            channel = bundle.getString("com.google.firebase.messaging.default_notification_channel_id");
        } catch (PackageManager.NameNotFoundException e) {
            Log.v(TAG, "Firebase icon/channel meta-data not found: " + e.getMessage());
            // With no package info, the notification is built on an empty channel id.
            channel = "";
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification uses the fixed id 99, so a new message replaces the one still shown
        // rather than stacking.
        notificationManager.notify(99, notificationBuilder.build());
    }

    private String processVariables(String text, Map<String, String> data) {
        // Matches a brace pair with at least one non-'}' character inside, for example "{name}".
        // "{}" does not match.
        Pattern regex = Pattern.compile("(\\{[^\\}]+\\})");
        List<MatchResult> results = new ArrayList<MatchResult>();
        Matcher m = regex.matcher(text);
        while (m.find()) {
            results.add(m.toMatchResult());
        }

        // Replacing from the last match backwards keeps the start and end offsets of earlier
        // matches valid as lengths change. For "Hi {a}, {b}" with a="Al" and b="Bo", {b} at 8..11
        // becomes "Hi {a}, Bo", then {a} at 3..6 gives "Hi Al, Bo".
        for (int i = results.size() - 1; i >= 0; --i) {
            MatchResult mr = results.get(i);
            String mkey = mr.group();
            mkey = mkey.substring(1, mkey.length() - 1);
            String value = getVariable(data, mkey);
            // A placeholder with no non-empty value is left in the text unchanged, braces
            // included.
            if ((value != null) && !value.isEmpty()) {
                String prefix = text.substring(0, mr.start());
                String suffix = text.substring(mr.end());
                text = prefix + value + suffix;
            }
        }
        return text;
    }

    /**
     * A non-empty saved preference wins. An empty or missing one falls back to data
     * "default_"+key, which may be null.
     */
    private String getVariable(Map<String, String> data, String key) {
        String value = null;
        SharedPreferences sp = getSharedPreferences(CFMS_PREFS, Context.MODE_PRIVATE);
        if (sp.contains(key))
            value = sp.getString(key, "");
        if ((value == null) || value.isEmpty())
            value = data.get("default_" + key);
        return value;
    }
}
