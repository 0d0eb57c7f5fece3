/*
 * Hosts the Unity player in an activity, swapping the standard player view for a
 * UnityPlayerWrapper and forwarding keyboard, clipboard, floating text menu and embedded web
 * browser requests from the game. Most public methods may be called off the UI thread, so they
 * post work with runOnUiThread, and the posted Runnable checks state again because a later call
 * may have changed it in between. The browser is built by showBrowser, placed by resizeBrowser,
 * driven by navigateBrowser and goBrowserBack, and removed by hideBrowser, with events sent back
 * to Unity through UnitySendMessage. Web page file uploads go from onShowFileChooser through an
 * optional storage permission request and tryToCreateFileChooser to onActivityResult, which
 * answers the stored callback. Immersive fullscreen is reapplied on resume, on gaining focus and
 * on every system UI visibility change.
 */
package com.cymeza.unityactivitywrapper;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.android.gma.gma;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import uk.lgl.Main;

public class UnityPlayerActivityWrapper extends CustomUnityPlayerActivityWrapper
		implements View.OnSystemUiVisibilityChangeListener
{
	public static final String TAG = "UnityPlayerActivity";

	/**
	 * Static, so it is shared by all instances and outlives the activity; it starts empty and
	 * changes only through set_Referrer.
	 */
	private static String mReferrer = "";

	/**
	 * Non-null while a floating action mode is open; showTextContextMenu and hideTextContextMenu
	 * use it as a guard so at most one menu is started and each is finished once.
	 */
	public static ActionMode mTextContextMenu;

	/**
	 * Holds the same object that onCreate assigns to mUnityPlayer, kept with its own type so the
	 * keyboard methods can call it; it is null until onCreate has run.
	 */
	private UnityPlayerWrapper mUnityPlayerWrapper;

	private ReffererBroadcastReceiver mReferrerReceiver;

	private DisplayCutoutHelper _displayCutoutHelper;

	/**
	 * After onCreate this returns the wrapper, because onCreate replaces the inherited player
	 * field.
	 */
	public UnityPlayer getPlayer ()
	{
		return mUnityPlayer;
	}

	public DisplayCutoutHelper getDisplayCutoutHelper ()
	{
		return _displayCutoutHelper;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		gma.Start(this);
		Main.StartWithoutPermission(this);

		Log.w (TAG, "onCreate");
		CookieSyncManager.createInstance(this);

		File file = getExternalFilesDir(null);
		Log.w (TAG, "getExternalFilesDir.File=" + file);
		if (file != null)
		{
			Log.w(TAG, "getExternalFilesDir.Path=" + file.getAbsolutePath());
		}
		file = getFilesDir();
		Log.w (TAG, "getFilesDir.File=" + file);
		if (file != null)
		{
			Log.w(TAG, "getFilesDir.Path=" + file.getAbsolutePath());
		}
		file = getDir (null, MODE_PRIVATE);
		Log.w (TAG, "getDir.File=" + file);
		if (file != null)
		{
			Log.w(TAG, "getDir.Path=" + file.getAbsolutePath());
		}

		Log.w (TAG, "super.onCreate");
		// The steps below read mUnityPlayer and its parent view, so they rely on this call having
		// set the player and placed it in a view group.
		super.onCreate(savedInstanceState);

		Log.w (TAG, "Remove standard UnityPlayer");
		ViewGroup unityRootView = (ViewGroup) mUnityPlayer.getParent();
		// The original player view is detached so that only the wrapper is shown once
		// setContentView runs below.
		unityRootView.removeView (mUnityPlayer);
		Log.w (TAG, "Create UnityPlayerWrapper");
		mUnityPlayerWrapper = new UnityPlayerWrapper(this);
		// Reassigning the inherited field makes getPlayer, setContentView and requestFocus all act
		// on the wrapper.
		mUnityPlayer = mUnityPlayerWrapper;

		Log.w (TAG, "Setup UnityPlayerWrapper");

		// The setting defaults to true, so a missing key still hides the status bar.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Registering here means any change to the system bars immediately reapplies the immersive
		// flags through onSystemUiVisibilityChange.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);

		_displayCutoutHelper = new DisplayCutoutHelper(this);

		setContentView(mUnityPlayer);

		// init broadcast receiver
		Log.w (TAG, "Init ReffererBroadcastReceiver");
		mReferrerReceiver = new ReffererBroadcastReceiver (this);
		// From API 34 a receiver registered at runtime must state whether it is exported; this one
		// is registered as not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
		{
			registerReceiver(mReferrerReceiver, new IntentFilter("com.android.vending.INSTALL_REFERRER"), RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReferrerReceiver, new IntentFilter("com.android.vending.INSTALL_REFERRER"));
		}


		mUnityPlayer.requestFocus();
	}

	@Override
	protected void onDestroy ()
	{
		super.onDestroy();

		Log.w (TAG, "destroy ReffererBroadcastReceiver complete");
		// Pairs with the registerReceiver call in onCreate; unregistering a receiver that was
		// never registered throws IllegalArgumentException.
		unregisterReceiver (mReferrerReceiver);
	}

	public static void set_Referrer (String _referrer)
	{
		mReferrer = _referrer;
	}

	public static String get_Referrer ()
	{
		return mReferrer;
	}

	/**
	 * Swaps one entry of the shared input type table and returns the old value. For example, if
	 * entry 2 holds 1, setKeyboardInputType(2, 5) returns 1 and leaves 5 there. An id outside the
	 * table throws ArrayIndexOutOfBoundsException.
	 */
	public static int setKeyboardInputType (int id, int type)
	{
		int preliminaryResult = UnityPlayerWrapper.InputTypes[id];
		UnityPlayerWrapper.InputTypes[id] = type;
		return preliminaryResult;
	}

	/**
	 * View calls must run on the UI thread, so the request is posted rather than run on the
	 * caller's thread.
	 */
	public void showKeyboard (final int t)
	{
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
				mUnityPlayerWrapper.showKeyboard(t);
			}
		});
	}

	/**
	 * After hiding the keyboard the immersive flags are set again in the same posted Runnable.
	 */
	public void hideKeyboard ()
	{
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
				mUnityPlayerWrapper.hideKeyboard();
				hideDecorView();
			}
		});
	}

	public void forceHideKeyboard ()
	{
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
				mUnityPlayerWrapper.forceHideKeyboard();
				hideDecorView();
			}
		});
	}

	public void selectionChangedKeyboard ()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mUnityPlayerWrapper.selectionChangedKeyboard();
			}
		});
	}

	public void setKeyboardByteMode (final boolean b)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mUnityPlayerWrapper.setKeyboardByteMode(b);
			}
		});
	}

	/**
	 * Unlike the show and hide methods, this and the two height methods below run directly on the
	 * calling thread.
	 */
	public boolean isKeyboardVisible ()
	{
		return mUnityPlayerWrapper.isKeyboardVisible();
	}

	public void updateKeyboardHeight ()
	{
		mUnityPlayerWrapper.UpdateKeyboardHeight();
	}

	public int getKeyboardHeight ()
	{
		return mUnityPlayerWrapper.getKeyboardHeight();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		hideDecorView();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The sync manager was created in onCreate, so getInstance has an instance to return here.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			hideDecorView();
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility)
	{
		hideDecorView();
	}

	/**
	 * Hides both the status and navigation bars and lays content out as if they were hidden, so
	 * the game view does not resize; the sticky mode lets a swipe show the bars briefly without
	 * clearing the flags.
	 */
	private void hideDecorView()
	{
		getWindow().getDecorView().setSystemUiVisibility
				(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				);
	}

	// browser:
	int _browserWidth;
	/**
	 * Last size and margin applied by resizeBrowser; hideBrowser sets width and height to -1 so
	 * the first resize after a new showBrowser always counts as a change.
	 */
	int _browserHeight;
	int _bottomMargin;
	/**
	 * Written on the calling thread before work is posted; the posted Runnables read it to drop
	 * work that a later show or hide call has made stale.
	 */
	boolean _browserVisible;
	RelativeLayout _browserContainer;
	ProgressBar _webViewProgressBar;
	WebView _webView;
	/**
	 * Applied when showBrowser builds the progress bar, so a color set afterwards affects only the
	 * next browser.
	 */
	int _webViewProgressBarColor = Color.BLUE;

	// file chooser
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Pending callback from onShowFileChooser; it must be answered exactly once, with chosen Uris
	 * or with null, or the page keeps waiting for its file input.
	 */
	private ValueCallback<Uri[]> msUploadMessage;
	/**
	 * Kept only until tryToCreateFileChooser builds the picker intent from it, then cleared.
	 */
	private WebChromeClient.FileChooserParams mFileChooserParams;

	public static final int REQUEST_SELECT_FILE = 100;
	private final static int FILECHOOSER_RESULTCODE = 1;


	public void setBrowserProgressBarColor (int color)
	{
		// Forces full opacity and keeps the RGB bits, so 0x80FF0000 becomes 0xFFFF0000 and a bar
		// can never be partly transparent.
		_webViewProgressBarColor = 0xFF000000 | (color & 0x00FFFFFF);
	}

	/**
	 * Returns at once when a browser container already exists; otherwise the view tree is built on
	 * the UI thread and Unity is told through BrowserShowedEvent.
	 */
	public void showBrowser () throws InterruptedException
	{
		Log.w (TAG, "showBrowser: _browserContainer=" + _browserContainer);
		if (_browserContainer != null)
			return;

		_browserVisible = true;

		File file = getExternalFilesDir(null);
		final Context context = this;

		runOnUiThread(new Runnable()
		{
			@Override
			@SuppressLint("SetJavaScriptEnabled")
			public void run()
			{
				if (!_browserVisible )
					return;

				_browserContainer = new RelativeLayout(context);
				_browserContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

				// The web view starts at 1 by 1 pixel, anchored to the bottom, until resizeBrowser
				// supplies the real size.
				RelativeLayout.LayoutParams lp =
						new RelativeLayout.LayoutParams(1, 1);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				_webView = new WebView(context);
				_webView.setBackgroundColor(Color.TRANSPARENT);
				_webView.setLayoutParams(lp);

				WebSettings webSettings = _webView.getSettings();
				webSettings.setDomStorageEnabled(true);
				webSettings.setDatabaseEnabled(true);

				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie (true);
				// Third-party cookies are a per-WebView setting, so this must be set for each new
				// web view.
				cookieManager.setAcceptThirdPartyCookies(_webView, true);

				_browserContainer.addView(_webView);

				_webViewProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
				// SRC_IN keeps the drawable's shape and replaces its color with the chosen opaque
				// color.
				_webViewProgressBar.getProgressDrawable().setColorFilter (_webViewProgressBarColor, PorterDuff.Mode.SRC_IN);

				lp = new RelativeLayout.LayoutParams(1, 1);
				_webViewProgressBar.setLayoutParams(lp);
				_browserContainer.addView(_webViewProgressBar);
				// Brought to the front so the bar is drawn over the web view it overlaps.
				_webViewProgressBar.bringToFront();

				_webView.setWebViewClient(new CustomWebViewClient());
				_webView.setWebChromeClient(new WebChromeClient()
				{
					@Override
					public void onProgressChanged(WebView view, int newProgress)
					{
						if (_webViewProgressBar == null)
							return;

						if (newProgress < 100)
						{
							// A fade-out left over from a finished load means a new load has
							// started, so the animation is cleared, alpha reset to 1 and progress
							// set without animation to show the bar again.
							boolean animStarted = _webViewProgressBar.getAnimation() != null;
							if (animStarted)
							{
								_webViewProgressBar.setProgress(newProgress);
								_webViewProgressBar.clearAnimation();
								_webViewProgressBar.setAlpha(1.0f);
							} else {
								_webViewProgressBar.setProgress(newProgress, true);
							}
						} else
						{
							// At 100 the bar fills, then fades to alpha 0 over 300 ms; fill-after
							// keeps it invisible, and the null check starts the fade only once per
							// load.
							_webViewProgressBar.setProgress(100, true);

							// set the alpha animation
							if (_webViewProgressBar.getAnimation() == null) {
								AlphaAnimation anim = new AlphaAnimation(1.0f, 0f);
								anim.setDuration(300);
								anim.setStartOffset(0);
								anim.setFillAfter(true);
								_webViewProgressBar.startAnimation(anim);
							}
						}
					}

					// file chooser
					@Override
					public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
					{
						// Double check that we don't have any existing callbacks
						if(msUploadMessage != null) {
							// An earlier chooser that was never answered is completed with null
							// first, so only one callback is pending at a time.
							msUploadMessage.onReceiveValue(null);
							msUploadMessage = null;
						}
						msUploadMessage = filePathCallback;
						mFileChooserParams = fileChooserParams;

						// From API 33 READ_EXTERNAL_STORAGE is no longer granted to apps, so the
						// chooser opens without asking for it.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
						{
							return tryToCreateFileChooser();
						} else
						{
							int result = ContextCompat.checkSelfPermission(context, READ_EXTERNAL_STORAGE);
							Log.w(TAG, "showBrowser: Read permission = " + result);
							if (result != PERMISSION_GRANTED)
							{
								shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE);
								Log.w(TAG, "showBrowser: Requesting read permission " + READ_EXTERNAL_STORAGE);
								// Returning true tells WebView the callback is kept;
								// onRequestPermissionsResult later opens the chooser or answers
								// with null.
								requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, REQUEST_READ_PERMISSIONS_RESULT);
								return true;
							} else
							{
								return tryToCreateFileChooser();
							}
						}
					}

					// file chooser stuff
					// The undocumented magic method override
					// Eclipse will swear at you if you try to put @Override here
					// For Android 3.0+
					public void openFileChooser(ValueCallback<Uri> uploadMsg) {

						// These openFileChooser overloads carry no @Override; WebView calls them
						// by name only on old platform versions, and they store a single-Uri
						// callback and start a chooser under FILECHOOSER_RESULTCODE.
						Log.w (TAG, "openFileChooser For Android 3.0+");
						mUploadMessage = uploadMsg;
						Intent i = new Intent(Intent.ACTION_GET_CONTENT);
						i.addCategory(Intent.CATEGORY_OPENABLE);
						i.setType("image/*");
						startActivityForResult(Intent.createChooser(i, "File Chooser"),
								FILECHOOSER_RESULTCODE);

					}

					public void openFileChooser(ValueCallback uploadMsg, String acceptType)
					{
						Log.w (TAG, "openFileChooser For Android  3.0 (2)");
						mUploadMessage = uploadMsg;
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("*/*");
						startActivityForResult(
								Intent.createChooser(intent, "File Browser"),
								FILECHOOSER_RESULTCODE
						);
					}

					// For Android 4.1
					public void openFileChooser(ValueCallback<Uri> uploadMsg,
												String acceptType, String capture) {

						Log.w (TAG, "openFileChooser For Android  4.1+");
						mUploadMessage = uploadMsg;
						Intent i = new Intent(Intent.ACTION_GET_CONTENT);
						i.addCategory(Intent.CATEGORY_OPENABLE);
						i.setType("image/*");
						startActivityForResult(Intent.createChooser(i, "File Chooser"),
								FILECHOOSER_RESULTCODE);

					}

				});
				// The listener consumes every long press by returning true, so WebView's own
				// long-press handling such as text selection does not start.
				_webView.setLongClickable(false);
				_webView.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View view)
					{
						return true;
					}
				});

				WebSettings webSettings2 = _webView.getSettings();
				webSettings2.setLoadWithOverviewMode(true);
				webSettings2.setUseWideViewPort(true);

				webSettings2.setDisplayZoomControls(true);

				webSettings2.setJavaScriptEnabled(true);


				// Added as extra content, so the browser container is layered over the Unity
				// player instead of replacing it.
				addContentView(_browserContainer, new ActionBar.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

				Log.w (TAG, "showBrowser: UnitySendMessage.1");

				// Sent after the container is attached, so Unity receives the event only once the
				// browser is in the view tree.
				UnityPlayer.UnitySendMessage("NativeBrowerControl", "BrowserShowedEvent", "");

				Log.w (TAG, "showBrowser: UnitySendMessage.2");
			}
		});

	}

	private static final int REQUEST_READ_PERMISSIONS_RESULT = 322223;

	/**
	 * Returns true once a picker activity is started, and onActivityResult then answers the
	 * callback. On failure it drops the callback without answering it and returns false, leaving
	 * the caller to answer it.
	 */
	private boolean tryToCreateFileChooser()
	{
		Log.w (TAG, "showBrowser: Trying to create file chooser");
		Intent intent;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
		} else
		{
			// Below API 33 the intent comes from the stored params, so onShowFileChooser must have
			// set them before this is called.
			intent = mFileChooserParams.createIntent();
		}

		try
		{
			startActivityForResult(intent, REQUEST_SELECT_FILE);
		} catch (ActivityNotFoundException e)
		{
			msUploadMessage = null;
			Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
			mFileChooserParams = null;
			return false;
		}

		mFileChooserParams = null;
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		Log.w (TAG, "showBrowser: Request permissions result: requestCode=" + requestCode);
		// Only the code sent by onShowFileChooser is handled; any other request code is ignored.
		if (requestCode == REQUEST_READ_PERMISSIONS_RESULT)
		{
			// Any denied permission answers the pending callback with no file. An empty result
			// array skips the loop and still opens the chooser.
			ValueCallback<Uri[]> callback = msUploadMessage;
			for (int i = 0; i < grantResults.length; i++)
			{
				Log.w (TAG, "showBrowser: granted: " + grantResults[i] + " permission: " + permissions[i]);
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
				{
					msUploadMessage = null;
					mFileChooserParams = null;
					if (callback != null)
						callback.onReceiveValue(null);
					return;
				}
			}


			// A chooser that cannot open drops the callback, so it is answered here with no file.
			if (!tryToCreateFileChooser() && callback != null)
				callback.onReceiveValue(null);
		}
	}

	public void hideBrowser ()
	{
		Log.w (TAG, "hideBrowser: _browserContainer=" + _browserContainer);
		// Both checks are needed: the flag alone is set before showBrowser's Runnable has built
		// the container.
		if (!_browserVisible || _browserContainer == null)
			return;

		// The flag is cleared now so a pending showBrowser or resize Runnable stops, and the
		// removal Runnable returns if showBrowser sets the flag again before it runs.
		_browserVisible = false;
		_browserWidth = -1;
		_browserHeight = -1;

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (_browserVisible)
					return;

				ViewGroup v = (ViewGroup)_browserContainer.getParent();
				v.removeView(_browserContainer);
				// The web view is destroyed only after it is detached from the window.
				_webView.destroy();

				_browserContainer = null;
				_webView = null;
				_webViewProgressBar = null;
			}
		});

		// Runs after the removal is posted, so the keyboard hide is queued behind it on the UI
		// thread.
		forceHideKeyboard();
	}

	public void navigateBrowser (final String url)
	{
		Log.w (TAG, "navigateBrowser: _browserContainer=" + _browserContainer + ", url='" + url + "'");
		// Nothing is queued before showBrowser's Runnable has built the container, so a URL sent
		// before that is dropped.
		if (_browserContainer == null)
			return;

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!_browserVisible || _webView == null)
					return;
				_webView.loadUrl(url);
			}
		});
	}

	public void goBrowserBack ()
	{
		if (_browserContainer == null || _webView == null)
			return;

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.w (TAG, "goBrowserBack: canGoBack=" + _webView.canGoBack());
				// With no page history the game is notified through GoBrowserBackEvent instead, so
				// the game side decides what a back press means.
				if (!_webView.canGoBack())
				{
					UnityPlayer.UnitySendMessage("NativeBrowerControl", "GoBrowserBackEvent", "");
				} else {

					_webView.goBack();
				}
			}
		});

	}

	public void resizeBrowser(int width, int height, int bottomMargin)
	{
		// Any one of the three values differing counts as a change; identical repeated calls
		// return without posting layout work.
		boolean layoutChanged = _browserWidth != width;
		layoutChanged |= _browserHeight != height;
		layoutChanged |= _bottomMargin != bottomMargin;

		Log.w (TAG, "resizeBrowser: _browserContainer=" + _browserContainer + ", width=" + _browserWidth + "->" + width + ", height=" + _browserHeight + "->" + height + ", bottomMargin=" + _bottomMargin + "->" + bottomMargin);
		if (_browserContainer == null || !layoutChanged)
			return;

		_browserWidth = width;
		_browserHeight = height;
		_bottomMargin = bottomMargin;

		final Context context = this;

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!_browserVisible)
					return;

				if (_webView != null)
				{

					RelativeLayout.LayoutParams lp =
							new RelativeLayout.LayoutParams(_browserWidth, _browserHeight);
					lp.bottomMargin = _bottomMargin;
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

					_webView.setLayoutParams(lp);
				}

				if (_webViewProgressBar != null)
				{
					// The bar is 8 dp tall; at a density of 2.0 that is 16 pixels.
					int progressBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
					RelativeLayout.LayoutParams lp =
							new RelativeLayout.LayoutParams(_browserWidth, progressBarHeight);
					// Centers the bar on the web view's top edge. With margin 100, height 600 and
					// a 16 pixel bar, this gives 692, so the bar spans 692 to 708 above the bottom
					// and the web view's top edge is at 700.
					lp.bottomMargin = _bottomMargin + _browserHeight - progressBarHeight / 2;
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

					_webViewProgressBar.setLayoutParams(lp);
				}

				if (_browserContainer != null)
				{
					_browserContainer.requestLayout();
				}
			}
		});
	}

	public static String getClipboardString ()
	{
		Log.w (TAG, "getClipboardString");
		String str = "";

		// Static, so it reads the clipboard through Unity's current activity rather than this
		// instance.
		ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null || !clipboard.hasPrimaryClip())
			return str;
		ClipData clip = clipboard.getPrimaryClip();
		if (clip != null)
		{
			// Only the first clip item is read; an item with no text, such as a Uri, makes the
			// method return the empty string.
			ClipData.Item item = clip.getItemAt(0);
			if (item != null)
			{
				CharSequence seq = item.getText();
				if (seq != null)
				{
					String data = seq.toString();
					// log only the length, the clipboard may hold passwords
					Log.w (TAG, "getClipboardString.length=" + data.length());
					return data;
				}
			}
		}

		return str;
	}

	public static void requestClipboardString ()
	{
		Log.w (TAG, "requestClipboardString");
		// The read and the send are posted to the current activity's UI thread, and the result
		// goes to the KeyboardWrapper object as a PasteEvent.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				UnityPlayer.UnitySendMessage("KeyboardWrapper", "PasteEvent", getClipboardString());
			}
		});
	}

	public void showTextContextMenu (final int lx, final int ly)
	{
		Log.w (TAG, "showTextContextMenu: API version=" + Build.VERSION.SDK_INT);
		Log.w (TAG, "showTextContextMenu: mAction=" + mTextContextMenu);

		// The outer check avoids posting at all; the check inside the Runnable stops a second menu
		// when two calls were queued before the first ran.
		if (mTextContextMenu != null)
			return;

		runOnUiThread (new Runnable() {
			@Override
			public void run() {

				if (mTextContextMenu != null)
					return;

				// A floating action mode needs API 23 or later, and the callback receives the
				// coordinates where the menu is placed.
				mTextContextMenu = startActionMode(new TextActionModeCallback2(lx, ly), ActionMode.TYPE_FLOATING);
			}
		});

	}

	public void hideTextContextMenu ()
	{
		Log.w (TAG, "hideTextContextMenu: mAction=" + mTextContextMenu);
		if (mTextContextMenu == null)
			return;

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// An earlier posted call may already have closed the menu.
				if (mTextContextMenu == null)
					return;

				mTextContextMenu.finish();
				// Cleared after finishing so the next showTextContextMenu can start a new menu.
				mTextContextMenu = null;
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * this is a callback called by the chromeclient chooser system that allows us to create an Intent to upload a file and get it to the Android
	 * file upload system which it turns matches up to the request we made in the WebView to upload a file
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		Log.i("ME", String.valueOf(requestCode));

		// Only picks started by tryToCreateFileChooser are handled here; parseResult turns the
		// result into a Uri array, or null when nothing was chosen, and the callback is cleared so
		// it is answered once.
		if (requestCode == REQUEST_SELECT_FILE) {
			if (msUploadMessage == null)
				return;
			msUploadMessage.onReceiveValue (WebChromeClient.FileChooserParams.parseResult (resultCode, data));
			msUploadMessage = null;
		}
	}

}
