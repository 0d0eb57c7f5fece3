/*
 * Extends the Unity player view so it can act as a text editor for the soft keyboard. showKeyboard
 * picks an input type and moves focusability from the first child surface to this view. It then
 * shows the input method and starts keyboard-height tracking. hideKeyboard and forceHideKeyboard
 * reverse the focus swap and hide the keyboard. Typed input goes through the CustomInputConnection
 * created in onCreateInputConnection. keyboardVisible gates hiding, Back-key handling and
 * selection changes.
 */
package com.cymeza.unityactivitywrapper;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.Timer;

public class UnityPlayerWrapper extends UnityPlayer {
	public static final String TAG = "UnityPlayerWrapper";
	private int contentHeight = 0;
	private int keyboardHeight = 0;
	private boolean keyboardVisible = false;
  
  private Timer _timer;
  private boolean subscribed;

  private int keyboardType = -1;
  
  /**
   * Indexed by the keyboardType given to showKeyboard: 0 text, 1 number, 2 text password, 3 number
   * password. Valid types therefore run from 0 to 3.
   */
  public static int[] InputTypes =
  {
	InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 
	InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
	InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
	InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
  };

  public UnityPlayerWrapper(ContextWrapper context) {
    super(context);
  }
  
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    Log.w(TAG, "onCreateInputConnection: keyboardType=" + keyboardType);
    // Clears the editor attributes so the input method gets no hint, label or action. A selection
    // of -1 means no known cursor position.
    outAttrs.actionLabel = null;
	outAttrs.hintText = null;
    outAttrs.initialCapsMode = 0;
    outAttrs.initialSelStart = -1;
    outAttrs.initialSelEnd = -1;
    outAttrs.label = null;
    outAttrs.imeOptions = 0;
    // showKeyboard must already have set a type from 0 to 3, because the array index is used
    // as-is.
    outAttrs.inputType = InputTypes[keyboardType];
    return new CustomInputConnection(this, false);
  } 

  /**
   * Returning true lets the input method attach to this view.
   */
  public boolean onCheckIsTextEditor() {
  	Log.w(TAG, "onCheckIsTextEditor");
    return true;
  }

  public void showKeyboard(int newKeyboardType) {
    // A changed type needs restartInput so the input method calls onCreateInputConnection again
    // and picks up the new InputTypes entry. The same type skips the restart.
    boolean needRestart = (keyboardType != newKeyboardType);
    keyboardType = newKeyboardType;
    Log.w(TAG, "showKeyboard: keyboardType=" + keyboardType);        
    // Polls KeyboardTimerTask every 200 ms, one timer until the view is detached, and recomputes
    // the keyboard height on each layout pass. subscribed is set only once a surface view exists.
    if (_timer == null) {
      _timer = new Timer();
      _timer.schedule(new KeyboardTimerTask(this), 0L, 200L);
    }
    if (!subscribed) {
      View mView = GetSurface();
      if (mView != null) {
        subscribed = true;
        mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            UpdateKeyboardHeight();
          }
        });
      }
    }    
    keyboardVisible = true;
    // Focus moves to this view before showSoftInput, because the keyboard is shown for the focused
    // view.
    toggleFocusable(true);
    requestFocus();
    InputMethodManager imm = (InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    if (needRestart) {
      imm.restartInput(this);
    }
  }
  
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (_timer != null) {
      // Clearing the field lets a later showKeyboard start a new timer.
      _timer.cancel();
      _timer = null;
    }
  }

  public void UpdateKeyboardHeight() {
    Rect localRect = new Rect();
    getWindowVisibleDisplayFrame(localRect);
    View rootView = getRootView();
    // Scales the root height to the visible frame's width, then subtracts the visible height. For
    // example, a 1080x2400 root with a 1080x1500 visible frame gives 2400*1080/1080 - 1500 = 900.
    // Multiplying before dividing keeps integer precision.
    keyboardHeight = rootView.getHeight() * localRect.width() / rootView.getWidth() - localRect.height();
  }

  public void hideKeyboard() {
  	// Returns early when the keyboard is not shown, so repeated calls do nothing.
  	// forceHideKeyboard skips this check.
  	if (!keyboardVisible) {
  		return;
  	}
  	keyboardVisible = false;
  	Log.w(TAG, "hideKeyboard: keyboardType=" + keyboardType);    
	toggleFocusable(false);
  	InputMethodManager imm = (InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
  	// HIDE_IMPLICIT_ONLY leaves a keyboard the user opened explicitly on screen. forceHideKeyboard
  	// passes 0 and so hides that case too.
  	imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
  }

  public void forceHideKeyboard() {
    keyboardVisible = false;
    Log.w(TAG, "forceHideKeyboard: keyboardType=" + keyboardType);        
	toggleFocusable(false);
    InputMethodManager imm = (InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(getWindowToken(), 0);
  }

  public void selectionChangedKeyboard() {    
    // Ends composition on the shared CustomInputConnection.Instance, but only while the keyboard
    // is shown and an instance exists.
    if (keyboardVisible) {
      if (CustomInputConnection.Instance != null) {
        CustomInputConnection.Instance.forceFinishComposingText();
      }
    }    
  }

  public void setKeyboardByteMode(boolean enableByteMode) {
	  // This is a static field on CustomInputConnection, not state of this view.
	  CustomInputConnection.byteMode = enableByteMode;
  }
  
  public boolean isKeyboardVisible() {
    return keyboardVisible;
  }

  public int getKeyboardHeight() {
    return keyboardHeight;
  }

  private void toggleFocusable(boolean focusable) {
    setFocusable(focusable);
    setFocusableInTouchMode(focusable);
    View mView = GetSurface();
    if (mView == null) return;
    // Focusability is swapped: while the keyboard is up this view takes focus and the surface
    // gives it up, and hiding reverses both. With no child, only this view changes.
    mView.setFocusable(!focusable);
    mView.setFocusableInTouchMode(!focusable);
  }

  private View GetSurface() {
    // The first child is treated as the render surface. This returns null before any child is
    // added.
    return getChildCount() == 0 ? null : getChildAt(0);
  }
  
  public boolean dispatchKeyEventPreIme(KeyEvent event) {
    // Only the Back key release while the keyboard is shown is consumed, and it hides the
    // keyboard. The key press and all other keys go to the default dispatch.
    final boolean handled = keyboardVisible && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
    if (!handled) {      
      return super.dispatchKeyEventPreIme(event);
    } else {
      hideKeyboard();
      return true;
    }
  }

  public void hidePreservedContent() {
    try {
      // Calls UnityPlayer's declared hidePreservedContent method by reflection. If the method is
      // missing or the call fails, the stack trace is printed and nothing else happens.
      final Method method = UnityPlayer.class.getDeclaredMethod("hidePreservedContent");
      method.setAccessible(true);
      method.invoke(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }  
}
