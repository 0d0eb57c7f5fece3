/*
 * Unity activity that exposes CFMS_SetParameter, so Unity code can store notification placeholder
 * values for CustomFirebaseMessagingService.
 */
package com.cymeza.unityactivitywrapper;

import com.google.firebase.MessagingUnityPlayerActivity;

public class CustomUnityPlayerActivityWrapper extends MessagingUnityPlayerActivity {

    public void CFMS_SetParameter(String key, String value) {
        CustomFirebaseMessagingService.SetParameter(key, value);
    }
}
