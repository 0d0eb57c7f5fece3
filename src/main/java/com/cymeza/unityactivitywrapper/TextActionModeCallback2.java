/*
 * Provides the same paste-only context menu as TextActionModeCallback. As a Callback2 it also
 * positions a floating action mode at the point given to the constructor. The menu comes from
 * R.menu.edittext, and paste sends the clipboard text to KeyboardWrapper.PasteEvent in Unity.
 * Destroying the mode clears UnityPlayerActivityWrapper.mTextContextMenu.
 */
package com.cymeza.unityactivitywrapper;

import android.graphics.Rect;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.unity3d.player.UnityPlayer;

public class TextActionModeCallback2 extends ActionMode.Callback2 {
  public static final String TAG = "TextActionModeCallback";

  /**
   * The anchor point, in the view's coordinates, is fixed for the lifetime of this callback.
   */
  private int _x;
  private int _y;

  public TextActionModeCallback2(int x, int y) {
    this._x = x;
    this._y = y;
  }

  @Override
  public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
    Log.w(TAG, "onGetContentRect: view=" + view + ", rect=" + outRect);
    Log.w(TAG, "onGetContentRect: width=" + view.getWidth() + ", height=" + view.getHeight());
    if (view != null) {
      // Left equals right and top equals bottom, so the toolbar anchors to a single point. For
      // example, (120, 300) gives Rect(120, 300, 120, 300).
      outRect.set(_x, _y, _x, _y);
      return;
    }
    outRect.set(0, 0, 0, 0);
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    Log.w(TAG, "onCreateActionMode: mode=" + mode + ", menu=" + menu);
    final int menuId = R.menu.edittext;
    Log.w(TAG, "onActionItemClicked: menuId=" + menuId);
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
    // Returning false reports that the menu was left unchanged.
    return false;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    final int pasteId = android.R.id.paste;
    Log.w(TAG, "onActionItemClicked: id=" + item.getItemId() + ", pasteId=" + pasteId);
    // Items other than paste return false and fall through to default handling.
    if (item.getItemId() != pasteId) {
      return false;
    }
    final String text = UnityPlayerActivityWrapper.getClipboardString();
    UnityPlayer.UnitySendMessage("KeyboardWrapper", "PasteEvent", text);
    // Finishing the mode triggers onDestroyActionMode, which clears the shared menu reference.
    mode.finish();
    return true;
  }
}
