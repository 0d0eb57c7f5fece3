/*
 * Tests the keyboard path between Android's input method and Unity. showKeyboard focuses the
 * player view and shows the soft input. The player's onCreateInputConnection returns a connection
 * that turns commits, deletions, composing text and editing keys into KeyboardWrapper messages,
 * and the hide calls undo this. The tests also cover clipboard reads, the floating paste menu and
 * the timer that polls the keyboard. CustomInputConnection.byteMode is static and survives between
 * tests, so it is reset after each one.
 */
package com.cymeza.unityactivitywrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TextInputTest {
    private UnityPlayerActivityWrapper activity;
    private UnityPlayerWrapper player;
    private ShadowInputMethodManager imm;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(UnityPlayerActivityWrapper.class);
        player = (UnityPlayerWrapper) activity.getPlayer();
        imm = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        UnityMessages.clear();
    }

    @After
    public void resetStatics() {
        CustomInputConnection.byteMode = false;
    }

    /**
     * Shows the keyboard of the given type, drops the messages that causes, and returns a fresh
     * connection, so a test sees only the messages from its own input.
     */
    private InputConnection showKeyboard(int type) {
        activity.showKeyboard(type);
        UnityMessages.clear();
        return player.onCreateInputConnection(new EditorInfo());
    }

    @Test
    public void keyboardShowsAndImeInputReachesUnity() {
        activity.showKeyboard(1);
        UnityMessages.received();
        assertTrue(activity.isKeyboardVisible());
        assertTrue(imm.isSoftInputVisible());
        assertTrue(player.isFocused());
        // While the keyboard shows, the player's first child is not focusable; hiding the keyboard
        // restores that, as checked below.
        assertFalse(player.getChildAt(0).isFocusable());

        EditorInfo info = new EditorInfo();
        InputConnection connection = player.onCreateInputConnection(info);
        // The connection's input type is read from InputTypes at the index passed to showKeyboard.
        assertEquals(UnityPlayerWrapper.InputTypes[1], info.inputType);

        // A one-character commit is sent as a KeyEvent with its char code (a is 97), while longer
        // text goes whole as a CharsEvent.
        connection.commitText("a", 1);
        connection.commitText("hé", 1);
        // Deleting 3 before and 1 after gives BackspaceEvent: 1 and DeleteEvent: 1, so the counts
        // sent are not 3 and 1.
        connection.deleteSurroundingText(3, 1);
        connection.setComposingText("ab", 1);
        assertEquals(Arrays.asList(
                "KeyboardWrapper.KeyEvent: 97",
                "KeyboardWrapper.CharsEvent: hé",
                "KeyboardWrapper.BackspaceEvent: 1",
                "KeyboardWrapper.DeleteEvent: 1",
                "KeyboardWrapper.ComposingTextEvent: ab"), UnityMessages.received());
    }

    @Test
    public void setKeyboardInputTypeAnswersTheOldTypeAndTheNextConnectionUsesTheNewOne() {
        int old = UnityPlayerWrapper.InputTypes[2];
        try {
            // Returns the type it replaced and writes the new one into the static InputTypes
            // shared by all tests, hence the restore in finally.
            assertEquals(old, UnityPlayerActivityWrapper.setKeyboardInputType(2, 0x21));
            activity.showKeyboard(2);
            UnityMessages.received();
            EditorInfo info = new EditorInfo();
            player.onCreateInputConnection(info);
            assertEquals(0x21, info.inputType);
        } finally {
            UnityPlayerWrapper.InputTypes[2] = old;
        }
    }

    @Test
    public void byteModeSendsHexUtf8() {
        InputConnection connection = showKeyboard(0);
        activity.setKeyboardByteMode(true);
        UnityMessages.received();
        connection.commitText("hé", 1);
        // In byte mode the text is sent as the hex of its UTF-8 bytes: h is 68 and é is c3 a9.
        assertEquals(Arrays.asList("KeyboardWrapper.CharsEvent: 68c3a9"), UnityMessages.received());
    }

    @Test
    public void editingKeysBecomeTheirEventsAndKeyUpIsIgnored() {
        InputConnection connection = showKeyboard(0);
        // Each key is sent down and then up. Only the down event produces a message, and the DPad
        // events carry 0.
        for (int code : new int[] {KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_FORWARD_DEL,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT}) {
            connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        assertEquals(Arrays.asList(
                "KeyboardWrapper.BackspaceEvent: 1",
                "KeyboardWrapper.DeleteEvent: 1",
                "KeyboardWrapper.DPadLeftEvent: 0",
                "KeyboardWrapper.DPadRightEvent: 0"), UnityMessages.received());
    }

    @Test
    public void selectionChangeFinishesCompositionAndSwallowsTheNextKey() {
        InputConnection connection = showKeyboard(0);
        connection.setComposingText("ab", 1);
        // A selection change finishes the composition without sending it again. It also drops the
        // next key down: A is swallowed and B arrives as 98.
        activity.selectionChangedKeyboard();
        assertEquals(Arrays.asList("KeyboardWrapper.ComposingTextEvent: ab"), UnityMessages.received());

        UnityMessages.clear();
        activity.selectionChangedKeyboard();
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        assertEquals(Arrays.asList("KeyboardWrapper.KeyEvent: 98"), UnityMessages.received());
    }

    @Test
    public void hideKeyboardHidesOnceWhileForceHideAlwaysHides() {
        showKeyboard(0);
        // Hiding makes the player unfocusable and gives focusability back to its child.
        activity.hideKeyboard();
        UnityMessages.received();
        assertFalse(activity.isKeyboardVisible());
        assertFalse(imm.isSoftInputVisible());
        assertFalse(player.isFocusable());
        assertTrue(player.getChildAt(0).isFocusable());

        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft input is shown again without going through showKeyboard. hideKeyboard then does
        // nothing, because the wrapper already counts the keyboard as hidden, while
        // forceHideKeyboard hides it regardless.
        manager.showSoftInput(player, 0);
        activity.hideKeyboard();
        UnityMessages.received();
        assertTrue(imm.isSoftInputVisible());

        activity.forceHideKeyboard();
        UnityMessages.received();
        assertFalse(imm.isSoftInputVisible());
    }

    @Test
    public void backReleasedWhileTheKeyboardShowsHidesIt() {
        showKeyboard(0);
        // Back acts only on release. The down event is not consumed, the up event hides the
        // keyboard and is consumed, and a further up with the keyboard hidden is not consumed.
        assertFalse(player.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isKeyboardVisible());
        assertTrue(player.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isKeyboardVisible());
        assertFalse(player.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void keyboardHeightIsTheRootBelowTheVisibleFrame() {
        View root = player.getRootView();
        // Extending the root 300 px past the visible frame makes the computed keyboard height 300.
        root.layout(0, 0, root.getWidth(), root.getHeight() + 300);
        activity.updateKeyboardHeight();
        assertEquals(300, activity.getKeyboardHeight());
    }

    @Test
    public void clipboardTextGoesToUnityAsPasteEvent() {
        // With nothing on the clipboard the getter returns an empty string, not null.
        assertEquals("", UnityPlayerActivityWrapper.getClipboardString());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "copied"));
        assertEquals("copied", UnityPlayerActivityWrapper.getClipboardString());

        // The request sends the clipboard text to Unity as a PasteEvent instead of returning it.
        UnityPlayerActivityWrapper.requestClipboardString();
        assertEquals(Arrays.asList("KeyboardWrapper.PasteEvent: copied"), UnityMessages.received());
    }

    @Test
    public void floatingTextMenuPastesAndCloses() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "pasted"));
        activity.showTextContextMenu(10, 20);
        UnityMessages.received();
        // The open menu is held in a static field, and a second show while it is open keeps the
        // same ActionMode.
        ActionMode menu = UnityPlayerActivityWrapper.mTextContextMenu;
        assertEquals(ActionMode.TYPE_FLOATING, menu.getType());
        activity.showTextContextMenu(30, 40);
        UnityMessages.received();
        assertSame(menu, UnityPlayerActivityWrapper.mTextContextMenu);

        // Choosing paste sends the clipboard text to Unity, closes the menu and clears the field.
        assertTrue(menu.getMenu().performIdentifierAction(android.R.id.paste, 0));
        assertEquals(Arrays.asList("KeyboardWrapper.PasteEvent: pasted"), UnityMessages.received());
        assertNull(UnityPlayerActivityWrapper.mTextContextMenu);
    }

    @Test
    public void hideTextContextMenuClosesItAndANewOneCanOpen() throws Exception {
        activity.showTextContextMenu(10, 20);
        UnityMessages.received();
        ActionMode first = UnityPlayerActivityWrapper.mTextContextMenu;
        activity.hideTextContextMenu();
        UnityMessages.received();
        assertNull(UnityPlayerActivityWrapper.mTextContextMenu);

        activity.showTextContextMenu(10, 20);
        UnityMessages.received();
        assertNotNull(UnityPlayerActivityWrapper.mTextContextMenu);
        assertNotSame(first, UnityPlayerActivityWrapper.mTextContextMenu);
        // Hiding from a thread other than the main one, twice in a row, still ends with the menu
        // closed and the field cleared.
        Thread script = new Thread(() -> {
            activity.hideTextContextMenu();
            activity.hideTextContextMenu();
        });
        script.start();
        script.join();
        UnityMessages.received();
        assertNull(UnityPlayerActivityWrapper.mTextContextMenu);
    }

    /**
     * java.util.Timer names its threads Timer-<n>, so live threads with that prefix are running
     * timers.
     */
    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && thread.isAlive()) timers.add(thread);
        }
        return timers;
    }

    @Test
    public void oneKeyboardTimerPollsUntilThePlayerIsDetached() throws Exception {
        player.removeAllViews();
        Set<Thread> before = timerThreads();
        // Show, hide and show again must together start only one new timer thread.
        activity.showKeyboard(0);
        activity.hideKeyboard();
        activity.showKeyboard(0);
        Set<Thread> started = timerThreads();
        started.removeAll(before);
        assertEquals(1, started.size());

        ((ViewGroup) player.getParent()).removeView(player);
        Thread timer = started.iterator().next();
        timer.join(5000);
        assertFalse(timer.isAlive());
    }

    @Test
    public void floatingMenuIsAnchoredAtThePointGiven() {
        Rect rect = new Rect();
        // The content rect is the zero-size rectangle at the given point, which is where the
        // floating menu is anchored.
        new TextActionModeCallback2(10, 20).onGetContentRect(null, player, rect);
        assertEquals(new Rect(10, 20, 10, 20), rect);
    }
}
