/*
 * Stand-in for the Firebase Unity SDK's com.google.firebase.MessagingUnityPlayerActivity, which is
 * not served: the Unity player activity, as the plugin's activities extend it.
 */
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
