/*
 * Supplies a text context menu inflated from R.menu.edittext that handles only the paste item.
 * Paste sends the clipboard text to the Unity object KeyboardWrapper through its PasteEvent
 * method. When the action mode ends, UnityPlayerActivityWrapper.mTextContextMenu is cleared so
 * that shared reference does not outlive the menu.
 */
package com.cymeza.unityactivitywrapper;

import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.unity3d.player.UnityPlayer;

public class TextActionModeCallback implements ActionMode.Callback {
    
    public static final String TAG = "TextActionModeCallback";    

    public TextActionModeCallback() {
    }
    
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        Log.w(TAG, "onCreateActionMode: mode=" + mode + ", menu=" + menu);
        final int menuId = R.menu.edittext;        
        Log.w(TAG, "onCreateActionMode: menuId=" + menuId);
        final MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(menuId, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Log.w(TAG, "onDestroyActionMode");
        UnityPlayerActivityWrapper.mTextContextMenu = null;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        Log.w(TAG, "onPrepareActionMode");
        // Returning false tells the framework the menu was not changed here.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        final int pasteId = android.R.id.paste;
        Log.w(TAG, "onActionItemClicked: id=" + item.getItemId() + ", pasteId=" + pasteId);
        // Any item other than paste returns false, leaving it to default handling.
        if (item.getItemId() != pasteId) {
            return false;
        }
        final String text = UnityPlayerActivityWrapper.getClipboardString();
        Log.w(TAG, "onActionItemClicked.paste length=" + (text == null ? 0 : text.length()));
        UnityPlayer.UnitySendMessage("KeyboardWrapper", "PasteEvent", text);        
        // Finishing the mode after a paste leads to onDestroyActionMode, which clears the shared
        // menu reference.
        mode.finish();
        return true;
    }
}
