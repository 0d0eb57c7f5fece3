/*
 * Timer task that polls UnityPlayerWrapper for soft-keyboard visibility. After each change, it has
 * the wrapper recompute the keyboard height on the next 10 runs. Each run updates the height
 * before checking visibility, so recomputation starts on the run after the change is seen.
 */
package com.cymeza.unityactivitywrapper;

import java.util.TimerTask;

public class KeyboardTimerTask extends TimerTask {
    public static final String TAG = "KeyboardTimerTask";

    private UnityPlayerWrapper _unityPlayerWrapper;

    private boolean _lastKeyboardVisible = false;

    private int _updateCounter = 0;

    public KeyboardTimerTask(UnityPlayerWrapper unityPlayerWrapper) {
        _unityPlayerWrapper = unityPlayerWrapper;
    }

    @Override
    public void run() {
        UpdateKeyboardHeight();
        UpdateVisibleFlag();
    }

    private void UpdateKeyboardHeight() {
        if (_updateCounter <= 0)
            return;
        --_updateCounter;
        _unityPlayerWrapper.UpdateKeyboardHeight();
    }

    private void UpdateVisibleFlag() {
        boolean isVisible = _unityPlayerWrapper.isKeyboardVisible();
        if (isVisible == _lastKeyboardVisible)
            return;
        _lastKeyboardVisible = !_lastKeyboardVisible;
        // Each change restarts the countdown. A change seen while 4 updates remain resets it to
        // 10.
        _updateCounter = 10;
    }
}
