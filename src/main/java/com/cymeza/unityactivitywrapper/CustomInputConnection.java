/*
 * Stands in for a text editor's input connection and forwards soft-keyboard activity to the Unity
 * object "KeyboardWrapper" through UnitySendMessage. Key presses become KeyEvent, BackspaceEvent,
 * DeleteEvent, DPad or CharsEvent messages. Composing updates become ComposingTextEvent, and
 * deleteSurroundingText maps to backspace or delete. The IME is shown no real text around the
 * cursor; only the current composing string is reported back. A static processNextKeys flag,
 * shared by all instances, lets forceFinishComposingText and closeConnection mute the next key
 * event and the empty composing event. Each new connection publishes itself as Instance.
 */
package com.cymeza.unityactivitywrapper;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputMethodManager;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;

public class CustomInputConnection extends BaseInputConnection {
    public static final String TAG = "CustomInputConnection";

    protected final InputMethodManager mIMM;
    protected final View mTargetView;

    public CustomInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
        Log.w(TAG, "CustomInputConnection.Ctor.v1");
        mTargetView = targetView;
        mIMM = (InputMethodManager) targetView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        Instance = this;
        // A new connection clears any mute left over from an earlier connection.
        processNextKeys = true;
    }

    /**
     * Last composing string from the IME. getExtractedText reports it, and any key event or forced
     * finish clears it.
     */
    private CharSequence _composing = "";

    /**
     * Most recently constructed connection.
     */
    public static CustomInputConnection Instance;

    /**
     * When false, the next sendKeyEvent is swallowed and flips this back to true.
     * finishComposingText also skips its empty ComposingTextEvent while it is false.
     */
    static boolean processNextKeys = false;

    /**
     * When true, CharsEvent carries the characters as hex-encoded UTF-8 instead of raw text.
     */
    public static boolean byteMode = false;

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        Log.w(TAG, "CustomInputConnection.sendKeyEvent: "
                + " processNextKeys=" + processNextKeys
                + ", shift=" + event.isShiftPressed()
                + ", capsLock=" + event.isCapsLockOn()
                + ", meta=" + event.isMetaPressed()
                + ", event=" + event.toString());
        _composing = "";
        Log.w(TAG, "CustomInputConnection.sendKeyEvent: result=true");
        // One-shot mute: only a single event is dropped after forceFinishComposingText.
        if (!processNextKeys) {
            processNextKeys = true;
            return true;
        }

        int keyCode = event.getKeyCode();
        boolean isKeyUp = event.getAction() != KeyEvent.ACTION_DOWN;
        // A multi-character event comes as KEYCODE_UNKNOWN and delivers its text through
        // getCharacters.
        if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
            // For real key codes, only ACTION_DOWN is forwarded. Up events are still consumed by
            // returning true.
            if (isKeyUp) {
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DEL) {
                Log.w(TAG, "CustomInputConnection.sendKeyEvent.BackspaceEvent: keyCode=" + keyCode);
                UnityPlayer.UnitySendMessage("KeyboardWrapper", "BackspaceEvent", "1");
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                Log.w(TAG, "CustomInputConnection.sendKeyEvent.DeleteEvent: keyCode=" + keyCode);
                UnityPlayer.UnitySendMessage("KeyboardWrapper", "DeleteEvent", "1");
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                Log.w(TAG, "CustomInputConnection.sendKeyEvent.DPadLeft: keyCode=" + keyCode);
                // Sends the auto-repeat count so Unity can tell a first press (0) from a held key.
                UnityPlayer.UnitySendMessage("KeyboardWrapper", "DPadLeftEvent", Integer.toString(event.getRepeatCount()));
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                Log.w(TAG, "CustomInputConnection.sendKeyEvent.DPadRight: keyCode=" + keyCode);
                UnityPlayer.UnitySendMessage("KeyboardWrapper", "DPadRightEvent", Integer.toString(event.getRepeatCount()));
                return true;
            }

            // The Unity side receives the code point in decimal, e.g. 'a' becomes "97". A key with
            // no character mapping yields "0".
            int unicodeChar = event.getUnicodeChar();
            String str = Integer.toString(unicodeChar);

            Log.w(TAG, "CustomInputConnection.sendKeyEvent.KeyEvent: keyCode=" + keyCode + ", str=" + str);
            UnityPlayer.UnitySendMessage("KeyboardWrapper", "KeyEvent", str);
            return true;
        } else {
            String chars = event.getCharacters();

            Log.w(TAG, "CustomInputConnection.sendKeyEvent.CharsEvent: length=" + chars.length()
                    + ", chars=" + chars);

            // Empty character events are consumed without sending anything.
            if (chars.length() == 0) {
                return true;
            }

            UnityPlayer.UnitySendMessage("KeyboardWrapper", "CharsEvent",
                    byteMode ? StringToByteString(chars) : chars);
            return true;
        }
    }

    /**
     * Writes each UTF-8 byte as two lowercase hex digits. "A" gives "41" and "é" gives "c3a9",
     * because %x formats a negative byte as its unsigned value. If encoding fails, the original
     * string is returned.
     */
    private static String StringToByteString(String str) {
        String res = "";
        try {
            byte[] utf8 = str.getBytes("UTF-8");
            for (int i = 0; i < utf8.length; ++i) {
                res += String.format("%02x", utf8[i]);
            }
        } catch (UnsupportedEncodingException e) {
            return str;
        }
        return res;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // The base class edits its own buffer first. Unity then gets one event per side, whatever
        // the length, so before=3 still sends a single BackspaceEvent "1".
        boolean r = super.deleteSurroundingText(beforeLength, afterLength);
        Log.w(TAG, "CustomInputConnection.deleteSurroundingText:"
                + " before=" + beforeLength
                + ", after=" + afterLength
                + ", r=" + r);

        if (beforeLength > 0) {
            UnityPlayer.UnitySendMessage("KeyboardWrapper", "BackspaceEvent", "1");
        }
        if (afterLength > 0) {
            UnityPlayer.UnitySendMessage("KeyboardWrapper", "DeleteEvent", "1");
        }
        return r;
    }

    private final String TemplateString = "";

    @Override
    public CharSequence getTextBeforeCursor(int length, int flags) {
        CharSequence result = "";
        // A prefix of TemplateString is returned only when the requested length is strictly
        // shorter than it. Otherwise the result is empty.
        if (length < TemplateString.length()) {
            result = TemplateString.subSequence(0, length);
        }
        Log.w(TAG, "CustomInputConnection.getTextBeforeCursor:"
                + " length=" + length
                + ", ret='" + result + "'");
        return result;
    }

    @Override
    public CharSequence getTextAfterCursor(int length, int flags) {
        Log.w(TAG, "CustomInputConnection.getTextAfterCursor:"
                + " length=" + length
                + ", flags=" + flags);
        return "";
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        Log.w(TAG, "CustomInputConnection.getExtractedText:"
                + " _composing='" + _composing + "', len=" + _composing.length());
        ExtractedText et = new ExtractedText();
        // The cursor is placed at the end of the composing text, so selectionStart equals
        // selectionEnd equals its length.
        et.text = _composing.length() > 0 ? _composing : "";
        et.selectionStart = et.selectionEnd = et.text.length();
        return et;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        Log.w(TAG, "CustomInputConnection.setComposingText:"
                + " text=" + text);

        // Unity receives the whole composing string on every update, not a delta.
        _composing = text;
        UnityPlayer.UnitySendMessage("KeyboardWrapper", "ComposingTextEvent", text.toString());
        return super.setComposingText(text, newCursorPosition);
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        Log.w(TAG, "CustomInputConnection.setComposingRegion:"
                + " start=" + start
                + ", end=" + end);
        return super.setComposingRegion(start, end);
    }

    /**
     * Ends composition without Unity seeing an empty ComposingTextEvent, then restarts input so
     * the IME starts a fresh session. The flag stays false until the next sendKeyEvent swallows
     * one event.
     */
    public void forceFinishComposingText() {
        Log.w(TAG, "CustomInputConnection.forceFinishComposingText:"
                + " processNextKeys=" + processNextKeys);
        processNextKeys = false;
        _composing = "";
        finishComposingText();
        mIMM.restartInput(mTargetView);
    }

    @Override
    public void closeConnection() {
        Log.w(TAG, "CustomInputConnection.closeConnection");
        // Mutes the empty ComposingTextEvent in case the base close finishes composing, then
        // unmutes once the close is done.
        processNextKeys = false;
        _composing = "";
        super.closeConnection();
        processNextKeys = true;
    }

    @Override
    public boolean finishComposingText() {
        Log.w(TAG, "CustomInputConnection.finishComposingText:"
                + " processNextKeys=" + processNextKeys);
        if (processNextKeys) {
            UnityPlayer.UnitySendMessage("KeyboardWrapper", "ComposingTextEvent", "");
        }
        return super.finishComposingText();
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        // Only logs. Committed text is not sent to Unity from here.
        boolean result = super.commitText(text, newCursorPosition);
        Log.w(TAG, "CustomInputConnection.commitText:"
                + " result=" + result
                + ", text=" + text);
        return result;
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        Log.w(TAG, "CustomInputConnection.commitCompletion: " + text.toString());
        return super.commitCompletion(text);
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        Log.w(TAG, "CustomInputConnection.commitCorrection: " + correctionInfo.toString());
        return super.commitCorrection(correctionInfo);
    }
}
