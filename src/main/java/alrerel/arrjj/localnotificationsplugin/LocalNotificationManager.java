/*
 * Schedules local notifications for a Unity game on Android and shows them when their alarms fire.
 * The Unity side calls the public static methods, which reach the app through
 * UnityPlayer.currentActivity. These methods keep their state in one private SharedPreferences
 * file: "config" holds a JSON array of pending ids, each id's decimal string is a key to that
 * notification's JSON options, and "triggeredNotifications" lists ids that have fired.
 * SheduleNotification stores the options and sets an RTC_WAKEUP alarm whose PendingIntent
 * broadcasts back to this receiver. onReceive then shows the notification and moves the id from
 * pending to triggered, or after a reboot re-arms the alarms that are still in the future. Most
 * write paths wipe the whole file when parsing or saving throws.
 */
package alrerel.arrjj.localnotificationsplugin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Android creates instances of this receiver for each broadcast; every other member is static, so
 * an instance holds no state.
 */
public class LocalNotificationManager extends BroadcastReceiver {
    // Input data
    static final String LOG_TAG                      = "Localnotifications";
    /**
     * Key of the int extra that carries the notification id in the alarm intent.
     */
    static final String INTENT_EXSTRAS               = "index";
    static final String PREFERENCES_NAME             = "notifications_preferences";
    /**
     * The alarm intent sets this action, and onReceive checks for it to tell firings apart from
     * boot broadcasts.
     */
    static final String ACTION_SHOW_NOTIFICATION     = "alrerel.arrjj.localnotificationsplugin.SHOW_NOTIFICATION";

    // Preferences
    static final String PREFS_CONFIG_NAME            = "config";
    /**
     * Ids are added here when they fire, and they leave only when ClearPrefs wipes the whole file.
     */
    static final String TRIGGERED_PREFS_CONFIG_NAME  = "triggeredNotifications";

    // Notification json opts
    static final String OBJ_OPTS_TITLE    = "title";
    static final String OBJ_OPTS_CONTENT  = "content";
    /**
     * Stored as an absolute wall-clock time in epoch milliseconds, not as the delay.
     */
    static final String OBJ_OPTS_FIRETIME = "fireTime";
    static final String OBJ_OPTS_SOUND    = "sound";
    static final String OBJ_OPTS_ICON    = "icon";
    /**
     * Zero is stored when no badge is wanted, and ShowNotification then skips setNumber.
     */
    static final String OBJ_BADGES_NUM    = "badgesNum";

    /**
     * Does nothing below API 26 or without a current activity. Otherwise it creates the default
     * channel or renames the existing one, and any exception is only logged.
     */
    public static void CreateNotificationChannel(String channelName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        Context current = UnityPlayer.currentActivity;
        if (current == null) return;

        try {
            // Fall back to the application name for a null or empty channel name
            if (channelName == null || channelName.length() < 1) {
                channelName = getApplicationName(current);
            }

            // Get channel id
            String channelId = current.getResources().getString(R.string.default_notification_channel_id);
            NotificationManager notificationManager = (NotificationManager) current.getSystemService(Context.NOTIFICATION_SERVICE);
            // Check if channel already exists
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            if (notificationChannel == null) {
                // The channel is created with high importance and vibration. Once the channel
                // exists, a later call here changes only its name.
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                // The pattern alternates off and on times in milliseconds, starting with a wait:
                // 300 off, 300 on, 300 off, 300 on.
                channel.setVibrationPattern(new long[]{ 300, 300, 300, 300 });
                notificationManager.createNotificationChannel(channel);
                Log.v(LOG_TAG,"Notification channel '" + channelId + "' created successfully");
            }
            else {
                // Update channel name: the manager hands out a copy, so the change is passed back
                notificationChannel.setName(channelName);
                // Passing an existing channel back to createNotificationChannel updates its name,
                // but keeps its importance and sound as they were.
                notificationManager.createNotificationChannel(notificationChannel);
                Log.v(LOG_TAG,"Notification channel '" + channelId + "' already exists");
            }
        } catch (Exception e) {
            Log.v(LOG_TAG,"Cannot create notification channel");
        }
    }

    /**
     * Cancels every pending alarm, then deletes the whole preference file, triggered ids included,
     * on both the success and the failure path. Finally it removes every notification already
     * shown by the app.
     */
    public static void CancelAllNotifications() {
        Log.i(LOG_TAG, "Notifications cleared");

        Context current = UnityPlayer.currentActivity;
        SharedPreferences prefs = current.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        try {
            JSONArray arr = GetArray(prefs, PREFS_CONFIG_NAME);
            AlarmManager alarmManager = (AlarmManager) current.getSystemService(Context.ALARM_SERVICE);
            Log.i(LOG_TAG, "Notifications arr length=" + arr.length());
            for(int i = 0; i < arr.length(); ++i) {
                int id = arr.getInt(i);
                // A rebuilt PendingIntent matches the scheduled one because it has the same
                // request code, component and action, and extras play no part in matching.
                // Cancelling it stops that alarm.
                alarmManager.cancel(GetPendingIntent(current, id));
            }
            ClearPrefs(prefs);
        } catch (Exception e) {
            ClearPrefs(prefs);
            e.printStackTrace();
        }
        NotificationManager notificationManager = (NotificationManager) current.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Drops the first matching id from the pending list and deletes its options. The alarm is
     * cancelled even if the id was not listed. The triggered list and any notification already on
     * screen are left as they are.
     */
    public static void CancelNotification(int id) {
        Log.i(LOG_TAG, "Notification canceled");

        Context current = UnityPlayer.currentActivity;
        SharedPreferences prefs = current.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        try {
            JSONArray arr = GetArray(prefs, PREFS_CONFIG_NAME);
            for(int i = 0; i < arr.length(); ++i) {
                int arr_id = arr.getInt(i);
                if (arr_id == id) {
                    arr = RemoveFromArray(arr, i);
                    break;
                }
            }
            Log.i(LOG_TAG, arr.toString());
            SharedPreferences.Editor editor = prefs.edit();
            // Putting a null string removes the key from SharedPreferences.
            editor.putString(String.valueOf(id), null);
            editor.putString(PREFS_CONFIG_NAME, arr.toString());
            editor.apply();
            editor.commit();
        }
        catch (Exception e) {
            // A parse failure wipes all stored notifications. The alarm cancel below still runs
            // afterwards.
            ClearPrefs(prefs);
            e.printStackTrace();
        }

        AlarmManager alarmManager = (AlarmManager)current.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(GetPendingIntent(current, id));
    }

    /**
     * Reads the label through its resource id. When the manifest label is a literal rather than a
     * resource, labelRes is 0 and getString throws Resources.NotFoundException.
     */
    public static String getApplicationName(Context context) {
        return context.getString(context.getApplicationInfo().labelRes);
    }

    /**
     * A missing key parses as "[]", which gives an empty array. Malformed text throws
     * JSONException, and a stored non-array value throws ClassCastException; callers catch both as
     * Exception.
     */
    private static JSONArray GetArray(SharedPreferences prefs, String name ) throws JSONException {
        String option = prefs.getString( name, "[]" );
        JSONTokener parser = new JSONTokener( option );
        return (JSONArray) parser.nextValue();
    }

    /**
     * Same as GetArray, but for one notification's options; a missing key yields an empty object.
     */
    private static JSONObject GetObject(SharedPreferences prefs, String name ) throws JSONException {
        String option = prefs.getString( name, "{}" );
        JSONTokener parser = new JSONTokener( option );
        return (JSONObject)parser.nextValue();
    }

    /**
     * Using the notification id as the request code gives each id its own PendingIntent.
     * FLAG_UPDATE_CURRENT refreshes the extras, FLAG_ONE_SHOT lets it be sent once, and API 31+
     * requires a mutability flag such as FLAG_IMMUTABLE.
     */
    private static PendingIntent GetPendingIntent(Context context, int id) {
        Intent intent = new Intent(context, LocalNotificationManager.class).setAction(ACTION_SHOW_NOTIFICATION).putExtra(INTENT_EXSTRAS, id);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Changes the given array in place and returns that same instance. JSONArray.remove needs API
     * 19.
     */
    private static JSONArray RemoveFromArray(JSONArray arr, int index) {
        arr.remove(index);
        return arr;
    }

    /**
     * Cancelling first makes sure only one alarm per id is pending. From API 19, set delivers
     * inexactly, so a notification may fire somewhat after fireTime.
     */
    private static void SheduleAlarmManagerIntent(Context context, int id, long fireTime) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = GetPendingIntent(context, id);
        // Rescheduling
        alarmManager.cancel(alarmIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, fireTime, alarmIntent);
    }

    /**
     * The delay is in seconds from now. Returns the new id, which is 1 or more, or -1 after a
     * failure has already cleared all preferences.
     */
    public static int SheduleNotification(String title, String content, int delay, String sound, String icon, int badgesNum) {
        Log.i(LOG_TAG, "Notification sheduled " + title + ", " + content + ", " + String.valueOf(delay) + ", " + sound + ", " + icon + ".");
        Context current = UnityPlayer.currentActivity;
        SharedPreferences prefs = current.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The cast to long before multiplying avoids int overflow: a delay of 3,000,000 s is
        // 3,000,000,000 ms, which is past the int maximum.
        long time = System.currentTimeMillis() + ((long)delay) * 1000;
        try {
            JSONArray arr = GetArray(prefs, PREFS_CONFIG_NAME);
            // Find the lowest free index, restarting the scan whenever the candidate is taken
            int index = 1;
            // Example with pending [1,3,2]: 1 is found, so index becomes 2 and the scan restarts.
            // 2 is found, index becomes 3, and it restarts again. 3 is found, index becomes 4, and
            // a full pass finds no match, so the result is 4. Ids freed by cancelling or firing
            // get reused.
            for(int i = 0; i < arr.length(); ++i) {
                int id = arr.getInt(i);
                if (id == index) { ++index; i = -1; }
            }
            arr.put(index);
            Log.i(LOG_TAG, arr.toString());
            // Save option to shared prefs
            JSONObject obj = new JSONObject();
            obj.put(OBJ_OPTS_TITLE, title);
            obj.put(OBJ_OPTS_CONTENT, content);
            obj.put(OBJ_OPTS_FIRETIME, time);
            obj.put(OBJ_BADGES_NUM, badgesNum);
            // A null sound or icon is left out. At fire time optString turns a missing key into
            // "", which ShowNotification treats as the default.
            if (sound != null) obj.put(OBJ_OPTS_SOUND, sound);
            if (icon != null) obj.put(OBJ_OPTS_ICON, icon);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(String.valueOf(index), obj.toString());
            editor.putString(PREFS_CONFIG_NAME, arr.toString());
            editor.apply();
            editor.commit();
            // The alarm is armed only after the options are saved, so the receiver can find them
            // when it fires.
            SheduleAlarmManagerIntent(current, index, time);
            Log.i(LOG_TAG, "Notification sheduled index:" + String.valueOf(index));
            return index;
        }
        catch (Exception e) {
            ClearPrefs(prefs);
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Reports whether the id is in the triggered list. Unlike the other methods, a parse error
     * here returns false and leaves the preferences untouched.
     */
    public static boolean IsNotificationTriggered(int id) {
        Context current = UnityPlayer.currentActivity;
        SharedPreferences prefs = current.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        try {
            // Get triggered arr from prefs
            JSONArray arr = GetArray(prefs, TRIGGERED_PREFS_CONFIG_NAME);
            for(int i = 0; i < arr.length(); ++i) {
                int arr_id = arr.getInt(i);
                if (arr_id == id) {
                    return true;
                }
            }
        } catch (Exception e) { Log.w(LOG_TAG, "EXCEPTION"); e.printStackTrace(); }
        return false;
    }

    /**
     * Removes every key in the file: the pending list, all options and the triggered list.
     */
    private static void ClearPrefs(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
        editor.commit();
    }

    // Show notification
    static void ShowNotification(Context context, int id, int badgesNum, String title, String content, String sound, String icon) {
        // Empty content shows nothing at all, which makes the ":)" fallback for the content text
        // below never apply.
        if (content == null || content.length() < 1) {
            Log.w(LOG_TAG, "Content null or empty");
            return;
        }

        Log.i(LOG_TAG, "Notification showed " + title + " " + content + " " + sound);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification opens the app's launch activity. Request code 0 is shared by
        // every notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())), PendingIntent.FLAG_IMMUTABLE);

        // If no icon
        int iconId = 0;
        // The icon is looked up by drawable name. getIdentifier returns 0 when no such resource
        // exists, and notify refuses icon 0, so an empty or unknown name takes app_icon.
        if (icon != null && icon.length() > 0) iconId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        if (iconId == 0) iconId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());

        // A custom sound names a res/raw resource without its extension, addressed through an
        // android.resource URI. With no sound given, the system default notification sound is
        // used.
        Uri soundUri = (sound != null && sound.length() > 0) ? Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = context.getResources().getString(R.string.default_notification_channel_id);
            // From API 26 the channel's sound plays, not the builder's, so a custom sound gets a
            // channel of its own, named like the default one.
            if (sound != null && sound.length() > 0) {
                NotificationChannel defaultChannel = notificationManager.getNotificationChannel(channelId);
                // The channel id is the default id plus "_" plus the sound name; for sound "bell"
                // it is the default id followed by "_bell". Recreating an existing channel does
                // not change its sound, so each sound name keeps the sound it was first created
                // with.
                NotificationChannel channel = new NotificationChannel(channelId + "_" + sound, defaultChannel != null ? defaultChannel.getName() : getApplicationName(context), NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{ 300, 300, 300, 300 });
                channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                notificationManager.createNotificationChannel(channel);
                channelId = channel.getId();
            }
            builder = new Notification.Builder(context, channelId);
        }
        else {
            // Below API 26 the builder itself carries the sound and the vibration set below.
            builder = new Notification.Builder(context);
        }

        builder.setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setSmallIcon(iconId)
                .setContentText((content != null && content.length() > 0) ? content : ":)")
                .setVibrate(new long[] { 300, 300, 300, 300 });

        if (title != null && title.length() > 0) builder.setContentTitle(title);
        // The number is attached only when it is nonzero, matching the badge value stored at
        // scheduling.
        if (badgesNum != 0) builder.setNumber(badgesNum);

        builder.setSound(soundUri);

        // Notifying with the notification id replaces an earlier notification with the same id
        // that is still shown.
        notificationManager.notify(id, builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(LOG_TAG, "Notification onReceive");
        String action = intent.getAction();

        // Alarms do not survive a reboot, so on BOOT_COMPLETED the stored list is the only record
        // from which to re-arm them.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Cleanup after reboot
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Get current time
            long currentTime = System.currentTimeMillis();
            try {
                SharedPreferences.Editor editor = prefs.edit();
                JSONArray arr = GetArray(prefs, PREFS_CONFIG_NAME);

                Log.i(LOG_TAG, arr.toString());
                // Remove shedules
                for (int i = 0; i < arr.length(); ++i) {
                    int id = arr.getInt(i);
                    String postId = String.valueOf(id);

                    // Ids without stored options are dropped. Decrementing i makes up for the
                    // shift, so with [2,5], removing index 0 leaves [5] and the next pass checks
                    // 5.
                    if (!prefs.contains(postId)) { arr = RemoveFromArray(arr, i); --i; }
                    else {
                        JSONObject obj = GetObject(prefs, postId);
                        // optLong gives 0 when fireTime is missing, so such an entry counts as
                        // past and is dropped.
                        long time = obj.optLong(OBJ_OPTS_FIRETIME);
                        // Notifications whose time passed while the device was off are discarded
                        // without being shown or marked as triggered.
                        if (time < currentTime) {
                            editor.putString(postId, null);
                            editor.apply();
                            arr = RemoveFromArray(arr, i);
                            --i;
                        }
                        else {
                            // Sheduling
                            SheduleAlarmManagerIntent(context, id, time);
                        }
                    }
                }
                Log.i(LOG_TAG, arr.toString());
                editor.putString(PREFS_CONFIG_NAME, arr.toString());
                editor.apply();
                editor.commit();
            } catch (Exception e) { Log.w(LOG_TAG, "EXCEPTION"); ClearPrefs(prefs); e.printStackTrace(); }
        }

        if (ACTION_SHOW_NOTIFICATION.equals(action)) {
            try {
                Log.i(LOG_TAG, "Notification fired");
                SharedPreferences.Editor editor = prefs.edit();
                // A missing extras bundle throws, and the catch then clears the preferences.
                // getInt returns 0 when the key is absent.
                int id = intent.getExtras().getInt(INTENT_EXSTRAS);
                String postId = String.valueOf(id);
                JSONArray arr = GetArray(prefs, PREFS_CONFIG_NAME);
                // Remove from config
                for (int i = 0; i < arr.length(); ++i) {
                    int arr_id = arr.getInt(i);
                    if (arr_id == id) { arr = RemoveFromArray(arr, i); break; }
                }
                // Save triggered notification
                boolean contains = false;
                JSONArray triggered_arr = GetArray(prefs, TRIGGERED_PREFS_CONFIG_NAME);
                for (int i = 0; i < triggered_arr.length(); ++i) {
                    int arr_id = triggered_arr.getInt(i);
                    if (arr_id == id) { contains = true; break; }
                }
                // The id is added only if it is absent, so repeated firings do not list it twice.
                if (!contains) triggered_arr.put(id);
                editor.putString(TRIGGERED_PREFS_CONFIG_NAME, triggered_arr.toString());
                // Get options from shared prefs if present
                if (prefs.contains(postId)) {
                    JSONObject obj = GetObject(prefs, postId);
                    // The opt getters turn missing keys into "" or 0, which ShowNotification maps
                    // to the defaults.
                    ShowNotification(context, id, obj.optInt(OBJ_BADGES_NUM), obj.optString(OBJ_OPTS_TITLE), obj.optString(OBJ_OPTS_CONTENT), obj.optString(OBJ_OPTS_SOUND), obj.optString(OBJ_OPTS_ICON));
                }
                // Remove from settings
                editor.putString(postId, null);
                Log.i(LOG_TAG, arr.toString());
                // The triggered list, the options removal and the pruned pending list go through
                // one editor, so they are saved together.
                editor.putString(PREFS_CONFIG_NAME, arr.toString());
                editor.apply();
                editor.commit();
            } catch (Exception e) { Log.w(LOG_TAG, "EXCEPTION"); ClearPrefs(prefs); e.printStackTrace(); }
        }
    }
}
