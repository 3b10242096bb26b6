/*
 * Builds and positions the app's modal dialogs and anchored popup menus, and keeps a few flags in
 * the "im" preferences file. Every dialog comes from the central showDialog(Context, int, String),
 * which applies a full-screen theme, sizes the window for a given mode and shows it. Most helpers
 * then store the result in the shared static mDialog, look up their views and wire click handlers
 * that dismiss it and call into activities or services registered in ActivityManagerUtil. Popups
 * are held in static fields, so at most one of each kind is tracked at a time, and each show call
 * first dismisses the general popup. The static context records the last Activity that opened a
 * popup, and the dismiss methods check it before acting.
 */
package com.gardevik.gmpp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.gmpp.adapter.WebviewAdapter;
import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.service.DownloadApkService;
import com.gardevik.gmpp.service.EmployeeService;
import com.gardevik.gmpp.service.PushService;
import com.gardevik.gmpp.view.HomePageActivity;
import com.gardevik.gmpp.view.LoginActivity;
import com.gardevik.gmpp.view.MainMenuActivity;
import com.gardevik.gmpp.view.MainTabActivity;
import com.gardevik.gmpp.view.ModifiPassword;
import com.gardevik.gmpp.view.R;
import com.gardevik.gmpp.view.ShortcutBrowser;
import com.gardevik.gmpp.widget.BackgroundView;
import com.gardevik.gmpp.widget.DownloadImageView;
import com.gardevik.gmpp.widget.SlidingWidget;
import com.gardevik.gmpp.widget.WebPopView;
import com.gardevik.gmpp.widget.WebviewItem;

import java.util.ArrayList;

public class DialogUtil {
	/**
	 * The dialog most recently shown by the confirm-style helpers. Their click handlers read this
	 * field when the click happens, not when the dialog is built, so a later helper call that
	 * reassigns it changes which dialog those handlers dismiss.
	 */
	public static Dialog mDialog;
	private static PopupWindow mPopupWindow;
	private static PopupWindow mPopupWebViewList;
	private static PopupWindow mPopupWebBar;
	private static PopupWindow mPopupWebBrowser;
	/**
	 * The last Activity passed to showWebBrowser, showPopupWindow or showPopupWebviewList.
	 * dismissPopupWindow and dismissPopUpWebList act only while it is set and not finishing.
	 */
	private static Activity context;

	static PopupWindow popupButton;
	private static PopupWindow mPopupListArrow = null;

	public static PopupWindow getPopupWindow() {
		return mPopupWindow;
	}

	public static PopupWindow getPopUpWebList() {
		return mPopupWebViewList;
	}

	/**
	 * show custom dialogue
	 */
	public synchronized static Dialog showDialog(Context context,
			int Resourse, String mode) {

		// Synchronized on the class, so concurrent callers cannot interleave their writes to
		// mDialog. Every dialog starts as neither cancelable nor closable by an outside touch;
		// callers that want the back key turn cancelable on again afterward.
		mDialog = new Dialog(context, R.style.Theme_Light_FullScreenDialogAct);
		mDialog.setContentView(Resourse);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);

		if ("coversation".equals(mode) || "staff".equals(mode)) {

			Window w = mDialog.getWindow();
			WindowManager.LayoutParams lp = w.getAttributes();
			lp.width = Util.getScreenWidth();
			lp.x = 0;
			// Pins the dialog to the bottom edge using whatever height the window attributes
			// already have; nothing in this branch sets lp.height.
			lp.y = Util.getScreenHeight() - lp.height;

			w.setAttributes(lp);
		} else if ("about".equals(mode)) {
			Window w = mDialog.getWindow();
			WindowManager.LayoutParams lp = w.getAttributes();
			lp.width = Util.getScreenWidth() * 3 / 5;
			// The branches are exclusive. On an 800-high screen only the height changes: 480x800
			// gives width 288 and height 480. A 1080-wide screen of any other height gets only a
			// width of 1030, and its height is left as the layout gives it. Every other screen
			// gets a height of half plus 30.
			if (Util.getScreenHeight() == 800) {
				lp.height = Util.getScreenHeight() / 2 + 80;
			} else if(Util.getScreenWidth() >= 1080){
				lp.width = Util.getScreenWidth() - 50;
			}else {
				lp.height = Util.getScreenHeight() / 2 + 30;
			}
			w.setAttributes(lp);
		}else if ("editpassword".equals(mode)) {
			Window w = mDialog.getWindow();
			WindowManager.LayoutParams lp = w.getAttributes();
			lp.dimAmount = 0.5f;
			lp.width = Util.getScreenWidth() * 3 / 5;
			if(Util.getScreenHeight() == 800){
				lp.height = Util.getScreenHeight() / 2 + 80;
			}else {
				lp.height = Util.getScreenHeight() / 2 + 30;
			}
			
			// This test is on the height, unlike the width test in the about branch. A 720x1280
			// screen therefore ends at 670x670: 1280/2+30 for the height, and the width changes
			// from 432 to 720-50.
			if(Util.getScreenHeight() >= 1080){
				lp.width = Util.getScreenWidth() - 50;
			}
			
			w.setAttributes(lp);
			
		}else if("editsuccess".equals(mode)){
			Window w = mDialog.getWindow();
			WindowManager.LayoutParams lp = w.getAttributes();
			lp.dimAmount = 0.9f;
			w.setAttributes(lp);
		}

		// BadTokenException is thrown when the owning window can no longer host a dialog. It is
		// caught so that callers still get a dialog whose content view is set and can look up its
		// views.
		try {
			mDialog.show();
		} catch (BadTokenException e) {
			e.printStackTrace();
		}

		return mDialog;
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Both public saveState overloads and getState use the private "im" preferences file. commit()
	 * writes synchronously before returning.
	 */
	public static void saveState(Context context, String key, boolean value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"im", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void saveState(Context context, String key, String value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"im", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static boolean getState(Context context, String key) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"im", Context.MODE_PRIVATE);
		// Returns false for a key that was never stored.
		return sharedPreferences.getBoolean(key, false);
	}

	public static void confirmExit(final EmployeeService mEmployeeService, final Activity context) {

		// The layout's buttons are used against their ids: the confirming action goes on
		// loginconfirm_cancel and the dismissing one on loginconfirm_ok. The other two-button
		// helpers follow the same pairing.
		mDialog = showDialog(context, R.layout.logout_confirm, "");

		TextView msg = (TextView) mDialog
				.findViewById(R.id.loginconfirm_msg);

		msg.setText(context.getString(R.string.exit_confirm));

		Button okButton = (Button) mDialog
				.findViewById(R.id.loginconfirm_cancel);

		okButton.setText(context.getString(R.string.exit));

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Exit sequence: close the dialog, clear ActivityManagerUtil's data, stop and shut
				// down the download service if one is registered, then finish the activity. The
				// service is looked up after clearData, so whether it is found depends on what
				// clearData leaves in place.
				mDialog.dismiss();
				
				ActivityManagerUtil.clearData();

				DownloadApkService service = (DownloadApkService) ActivityManagerUtil
						.getObject("DownloadApkService");
				if (service != null) {
					service.stopDownload();
					service.stopSelf();
				}

				context.finish();
				mDialog = null;
			}

		});

		Button cancelButton = (Button) mDialog
				.findViewById(R.id.loginconfirm_ok);

		cancelButton.setText(context.getString(R.string.login_cancel));
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mDialog.dismiss();
				mDialog = null;
			}

		});
	}

	public static void showSwitchUserDialogue(final Activity context) {

		// Closes any open menu popup so it does not stay over the confirmation.
		dismissPopupWindow();

		mDialog = showDialog(context, R.layout.logout_confirm, "");

		TextView dialogTitle = (TextView) mDialog
				.findViewById(R.id.logoutconfirm_title);

		dialogTitle.setText(R.string.switch_user);

		TextView msg = (TextView) mDialog.findViewById(R.id.loginconfirm_msg);

		msg.setText(context.getString(R.string.switch_user_msg));

		Button okButton = (Button) mDialog
				.findViewById(R.id.loginconfirm_cancel);

		okButton.setText(context.getString(R.string.ok_choice));

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mDialog.dismiss();

				// The push service, the tab activity and the employee service are all fetched from
				// the registry before ActivityManagerUtil.clearData() runs later in this handler.
				// Unlike the push service, mainTabActivity and mEmployeeService are used without a
				// null check, so both must be registered.
				PushService pushService = ((PushService) ActivityManagerUtil
						.getObject("PushService"));

				if (pushService != null) {
					pushService.onDestroys();
				}

				MainTabActivity mainTabActivity = ((MainTabActivity) ActivityManagerUtil
						.getObject("MainTabActivity"));
				mainTabActivity.mNetRequest = false;

				// Reads the device's ANDROID_ID; the returned value is not kept.
				Settings.Secure.getString(context
						.getApplicationContext().getContentResolver(),
						Secure.ANDROID_ID);

				EmployeeService mEmployeeService = (EmployeeService) ActivityManagerUtil
						.getObject("EmployeeService");

				// The change-user request runs on its own thread, since Android rejects network
				// calls on the main thread. The local cleanup below does not wait for it to
				// finish.
				new Thread() {
					@Override
					public void run() {
						NetworkUtil.changeUserRequest();
					}
				}.start();

				mEmployeeService.deleteAllInfo(context);
 
				ActivityManagerUtil.clearData();

				mainTabActivity.cancelTimerGetToken();

				Intent intent = new Intent();
				intent.setClass(context, LoginActivity.class);
				// The "mode" extra tells LoginActivity which screen the user came from.
				intent.putExtra("mode", "ConversationActivity");
				context.startActivity(intent);

				context.finish();
				
			}

		});

		Button cancelButton = (Button) mDialog
				.findViewById(R.id.loginconfirm_ok);

		cancelButton.setText(context.getString(R.string.cancel_choice));

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mDialog.dismiss();
				mDialog = null;
			}

		});
	}

	public static void showUploadDialog(final Activity context, final String filePath) {

		dismissPopupWindow();

		mDialog = showDialog(context, R.layout.logout_confirm, "");

		TextView dialogTitle = (TextView) mDialog
				.findViewById(R.id.logoutconfirm_title);

		dialogTitle.setText("上传服务");

		TextView msg = (TextView) mDialog.findViewById(R.id.loginconfirm_msg);

		msg.setText("该文件已修改，是否确定要上传?");

		Button okButton = (Button) mDialog
				.findViewById(R.id.loginconfirm_cancel);

		okButton.setText("确定");

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mDialog.dismiss();

				// Only ShortcutBrowser and HomePageActivity can continue the upload. Any other
				// activity just has the dialog closed, with nothing uploaded. In both cases the
				// handler does not clear mDialog.
				if (context instanceof ShortcutBrowser) {
					((ShortcutBrowser) context).showUploadFileDialog(context, filePath, 0);
				}else if(context instanceof HomePageActivity){
					((HomePageActivity) context).showUploadFileDialog(context, filePath, 0);
				}
				
			}

		});

		Button cancelButton = (Button) mDialog
				.findViewById(R.id.loginconfirm_ok);

		cancelButton.setText("放弃");

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mDialog.dismiss();
				mDialog = null;
			}

		});
	}

	/**
	 * An overload that differs from the Context/int version only in its second parameter type. The
	 * call below passes a layout int, so it goes to the central builder. The returned dialog is
	 * held in a local, so mDialog is not replaced.
	 */
	public static void showDialog(final Activity context, String message,
			String button) {

		final Dialog dialog = showDialog(context, R.layout.login_dialog, "");

		TextView login_dialogmessage = (TextView) dialog
				.findViewById(R.id.login_dialogmessage);

		login_dialogmessage.setText(message);

		Button login_dialogbutton = (Button) dialog
				.findViewById(R.id.login_dialogbutton);
		login_dialogbutton.setText(button);
		
		login_dialogbutton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// Matches on the simple class name before casting, so only an instance whose class
				// is named exactly MainMenuActivity gets its isShowing flag reset.
				if ("MainMenuActivity".equals(context.getClass()
						.getSimpleName())) {
					((MainMenuActivity) context).isShowing = false;
				}

			}
		});

		// The dialog is built non-cancelable, so the back key does not fire this listener. It runs
		// only if cancel() is called in code.
		dialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if ("MainMenuActivity".equals(context.getClass()
						.getSimpleName())) {
					((MainMenuActivity) context).isShowing = false;
				}

			}
		});
	}
	
	
	public static void showEditPasswordDialog(final Activity context){
		final Dialog dialog = showDialog(context, R.layout.editpassword, "editpassword");
		
		// Unlike the base dialog, the back key may close this one, while touches outside it still
		// may not.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		
		LinearLayout editpassword_title_close = (LinearLayout) dialog.findViewById(R.id.editpassword_title_close);
		
		editpassword_title_close.setOnClickListener(new  OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Closing through the title area also calls onDestroy on ModifiPassword. Closing
				// with the back key skips that call.
				ModifiPassword.newInstance().onDestroy();
			}
		});
		
		WebView editpassword_webview = (WebView)dialog.findViewById(R.id.editpassword_webview);
		
		
		// Sizes the embedded page separately from the window, with matching screen cases. At
		// 720x1280 this gives 670x670 and passes 330 and 320. At 480x800 it gives 288x480 and
		// passes 139 and 225.
		int width = Util.getScreenWidth() * 3 /5;
		int height = Util.getScreenHeight()/ 2 + 30;
		if (Util.getScreenHeight() == 1280) {
			width = Util.getScreenWidth() - 50;
		} else if (Util.getScreenHeight() == 800) {
			height = Util.getScreenHeight() / 2 + 80;
		}else {
			height = Util.getScreenHeight() / 2 + 30;
		}
		ModifiPassword.newInstance().onCreate(context, editpassword_webview, dialog,width /2 - 5, height / 2 - 15);

	}
	

	public static void showAboutDialog(Activity context) {
		final Dialog dialog = showDialog(context, R.layout.about, "about");

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);

		TextView tv = (TextView) dialog.findViewById(R.id.about_version);
		// The version line comes from a constant, while the message below formats the
		// about_message string with the installed version name from NetworkUtil.
		tv.setText(Constants.version_about);

		LinearLayout about_title_close = (LinearLayout) dialog
				.findViewById(R.id.about_title_close);

		// 版本更新记录
		String s = String
				.format(context.getString(R.string.about_message),
						NetworkUtil.getVersionName(context));

		TextView tv1 = (TextView) dialog.findViewById(R.id.about_aboutmsgs);
		Log.d("", "log + " + s);
		tv1.setText(s);

		about_title_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public static void showForceQuitDialog(final Activity context, int flag) {
		// Drops the tab activity from the registry before the dialog is even shown, so it is gone
		// whichever way this ends.
		ActivityManagerUtil.remove("MainTabActivity");

		final Dialog dialog = showDialog(context, R.layout.login_dialog, "");

		dialog.setCancelable(false);

		TextView login_dialogmessage = (TextView) dialog
				.findViewById(R.id.login_dialogmessage);

		// A flag of 1 selects the forced-logout text and 2 the deleted-account text. Any other
		// value leaves the layout's default message.
		if (flag == 1) {
			login_dialogmessage.setText(context
					.getString(R.string.forceQuit));
		} else if (flag == 2) {
			login_dialogmessage.setText(context
					.getString(R.string.account_deleted));
		}

		Button login_dialogbutton = (Button) dialog
				.findViewById(R.id.login_dialogbutton);

		login_dialogbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Finishes the activities tracked by ActivityManagerUtil, then starts the login
				// screen. FLAG_ACTIVITY_NEW_TASK together with CLEAR_TOP has it start as the root
				// of a fresh stack, not on top of leftover screens.
				ActivityManagerUtil.finishActivity();

				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(context, LoginActivity.class);

				context.startActivity(intent);
				context.finish();
			}
		});
	}

	/**
	 * Private Activity overloads that share the "im" file with the Context versions. Calls in this
	 * class that pass an Activity, such as the auto-login switch, resolve to these because
	 * Activity is the more specific parameter type.
	 */
	private static void saveState(Activity context, String key, boolean value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"im", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();

		editor.putBoolean(key, value);

		editor.commit();
	}

	private static boolean getState(Activity context, String key) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"im", Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(key, false);
	}

	public static void showExitBrowser(final Activity context) {

		dismissPopupWindow();

		mDialog = showDialog(context, R.layout.logout_confirm, "");

		TextView msg = (TextView) mDialog
				.findViewById(R.id.loginconfirm_msg);

		msg.setText(context.getString(R.string.closewebrowser));

		Button okButton = (Button) mDialog
				.findViewById(R.id.loginconfirm_cancel);

		okButton.setText(context.getString(R.string.ok_choice));

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Switching the tab host back to tab 0 is what leaves the browser. The tab
				// activity must be registered under "MainTabActivity", or the cast call fails.
				mDialog.dismiss();

				((MainTabActivity) ActivityManagerUtil
						.getObject("MainTabActivity"))
						.setCurrentTab(0);

				mDialog = null;
			}

		});

		Button cancelButton = (Button) mDialog
				.findViewById(R.id.loginconfirm_ok);

		cancelButton.setText(context.getString(R.string.cancel_choice));
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mDialog.dismiss();
				mDialog = null;
			}

		});

	}

	public static void dismissPopupWebBrowser() {
		if (mPopupWebBrowser != null && mPopupWebBrowser.isShowing()) {
			mPopupWebBrowser.dismiss();
		}
		// Clears the reference even when the popup was not showing, so isWebBrowserPopupShown is
		// false afterwards.
		mPopupWebBrowser = null;
	}

	public static void showWebBrowser(final Activity context, View clickView,
			int layoutId, OnClickListener[] onclicklistener) {

		dismissPopupWindow();

		DialogUtil.context = context;

		View parentView = context.getLayoutInflater().inflate(layoutId,
				null);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		BackgroundView bg = (BackgroundView) parentView
				.findViewById(R.id.popbackgroundview);

		// The base size is half the width by an eighth of the height, or a quarter by a tenth on
		// pads. Each branch below then builds a new PopupWindow that replaces this one. The 1280
		// branch and the fallback also take 10 off the width, overriding the pad width too. At
		// 720x1280 the popup is 350x160 and the background is 340x140.
		int width = Util.getScreenWidth() / 2;
		int height = Util.getScreenHeight() / 8;

		if (Constants.DeviceType == Constants.DEVICE_TYPE_PAD) {
			width = Util.getScreenWidth() / 4;
			height = Util.getScreenHeight() / 10;
		}

		mPopupWebBrowser = new PopupWindow(parentView, width, height);
		lp.setMargins(5, 5, 5, 5);
		bg.setLayoutParams(lp);
		bg.setWidth(width - 10);
		bg.setHeight(height - 20);

		if (Util.getScreenHeight() >= 800
				&& Util.getScreenHeight() <= 960) {

			mPopupWebBrowser = new PopupWindow(parentView, width, height);
			lp.setMargins(5, 5, 5, 5);
			bg.setLayoutParams(lp);
			bg.setWidth(width - 10);
			bg.setHeight(height - 20);

		} else if (Util.getScreenHeight() == 1205) {

			mPopupWebBrowser = new PopupWindow(parentView, width, height);
			lp.setMargins(5, 5, 5, 5);
			bg.setLayoutParams(lp);
			bg.setWidth(width - 10);
			bg.setHeight(height - 20);

		} else if (Util.getScreenHeight() == 1280) {
			width = Util.getScreenWidth() / 2 - 10;
			mPopupWebBrowser = new PopupWindow(parentView, width, height);
			lp.setMargins(5, 5, 5, 5);
			bg.setLayoutParams(lp);
			bg.setWidth(width - 10);
			bg.setHeight(height - 20);

		} else {
			width = Util.getScreenWidth() / 2 - 10;
			mPopupWebBrowser = new PopupWindow(parentView, width, height);
			lp.setMargins(5, 5, 5, 5);
			bg.setLayoutParams(lp);
			bg.setWidth(width - 10);
			bg.setHeight(height - 20);

		}

		ImageButton backbutton = (ImageButton) parentView
				.findViewById(R.id.webbackbutton);

		ImageButton refleshbutton = (ImageButton) parentView
				.findViewById(R.id.webfleshbutton);

		ImageButton exitButton = (ImageButton) parentView
				.findViewById(R.id.webexitbutton);

		// Back runs the page's own goBack() script, and refresh reloads the WebView, in the
		// activity registered as "ShortcutBrowser". Both close this popup first.
		backbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissPopupWebBrowser();
				ShortcutBrowser browser = (ShortcutBrowser) ActivityManagerUtil
						.getObject("ShortcutBrowser");
				browser.mWebView.loadUrl("javascript:goBack()");
			}
		});

		refleshbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissPopupWebBrowser();
				ShortcutBrowser browser = (ShortcutBrowser) ActivityManagerUtil
						.getObject("ShortcutBrowser");
				browser.mWebView.reload();
			}
		});

		exitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Exit does not close this popup itself; showExitBrowser closes the general popup,
				// not this one.
				showExitBrowser(context);
			}
		});

		mPopupWebBrowser.setOutsideTouchable(true);

		// With BOTTOM gravity, y is the distance up from the screen's bottom edge. The cases are
		// tested in order, so a 1080x1920 screen misses the height matches and gets y 170, and
		// 720x1280 gets 115. Any other screen keeps height/20+35, for example 123 at 1760.
		int y = Util.getScreenHeight() / 20 + 35;
		int x = 0;

		if (Util.getScreenHeight() == 1024) {
			x = 0;
			y = Util.getScreenHeight() / 20 + 65;

		} else if (Util.getScreenHeight() == 1205) {
			x = 0;
			y = 70;
		} else if (Util.getScreenHeight() == 1280) {
			x = 0;
			y = 115;
		} else if (Util.getScreenHeight() >= 800
				&& Util.getScreenHeight() <= 960) {
			x = 0;

			y = 80;
		} else if (Util.getScreenWidth() >= 1080) {
			x = 0;
			y = 170;
		}

		// Puts the background's start point 17 pixels left of the popup's middle, for example 158
		// for a 350-wide popup.
		bg.setStartX(width / 2 - 17);
		// 一切就绪后，显示窗口
		mPopupWebBrowser.showAtLocation(clickView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, x, y);

	}

	public static boolean isWebBrowserPopupShown() {
		return mPopupWebBrowser != null && mPopupWebBrowser.isShowing();
	}

	/**
	 * 显示弹出层
	 */

	public static void showPopupWindow(final Activity context, int layoutId,
			View clickView, int[] viewIds, OnClickListener[] onClickListeners) {
		dismissPopupWindow();

		dismissPopupWebBrowser();

		DialogUtil.context = context;

		View parentView = context.getLayoutInflater().inflate(layoutId,
				null);

		// This 960/1280 size is overwritten because the chain below always builds another
		// PopupWindow. At 1280 the 1280 branch's size is the one used, and a 960 screen gets the
		// same size through the fallback.
		if (Util.getScreenHeight() == 960 ||Util.getScreenHeight() == 1280) {
			mPopupWindow = new PopupWindow(parentView, Util.getScreenWidth()
					/ 2 + Util.getScreenWidth() / 3, Util.getScreenHeight() / 3);
		}

		// A 480x800 screen takes the 800–900 branch: 240+160 = 400 wide and 266+57 = 323 high. A
		// 1080x1920 screen reaches the width test: 540+216 = 756 wide and 640+50 = 690 high.
		if (Util.getScreenHeight() >= 800
				&& Util.getScreenHeight() <= 900) {
			mPopupWindow = new PopupWindow(parentView, Util.getScreenWidth()
					/ 2 + Util.getScreenWidth() / 3, Util.getScreenHeight() / 3 + 57);

		} else if (Util.getScreenHeight() == 1024) {
			mPopupWindow = new PopupWindow(parentView, Util.getScreenWidth()
					/ 2, Util.getScreenHeight() / 3 - 40);

		} else if (Util.getScreenHeight() == 1205) {
			mPopupWindow = new PopupWindow(parentView, Util.getScreenWidth()
					/ 2, Util.getScreenHeight() / 3 - 80);
		} else if (Util.getScreenHeight() == 1280) {
			mPopupWindow = new PopupWindow(parentView, Util.getScreenWidth()
					/ 2 + Util.getScreenWidth() / 5, Util.getScreenHeight() / 3 + 50);
		} else if(Util.getScreenWidth() >= 1080){
			mPopupWindow = new PopupWindow(parentView, Util.getScreenWidth()
					/ 2 + Util.getScreenWidth() / 5, Util.getScreenHeight() / 3 + 50);
				} else {
			mPopupWindow = new PopupWindow(parentView, Util.getScreenWidth()
					/ 2 + Util.getScreenWidth() / 3, Util.getScreenHeight() / 3);
		}


		mPopupWindow.setOutsideTouchable(true);
		// 下面开始添加弹出菜单的背景图片，把实现好的BackgroundView添加到布局文件中
		LinearLayout popwin_moredialog_bg = (LinearLayout) parentView
				.findViewById(R.id.popwin_moredialog_bg);

		// The arrowed background is drawn only for layouts that contain this container. Its size
		// follows the same screen cases as the popup. At 800 high it is 400x286 with its start
		// point at x 350, and at 1080x1920 it is 756x670 with start point 716.
		if (popwin_moredialog_bg != null) {
			BackgroundView bg = new BackgroundView(context);
			bg.setWidth(Util.getScreenWidth() / 2 + Util.getScreenWidth() / 3);

			if (Util.getScreenHeight() == 960 ||Util.getScreenHeight() == 1280) {
				bg.setHeight(Util.getScreenHeight() / 3 - 30);
				bg.setStartX(Util.getScreenWidth() / 2 + Util.getScreenWidth()
						/ 3 - 50);
			}

			if (Util.getScreenHeight() == 800) {
				bg.setHeight(Util.getScreenHeight() / 3 + 20);
				bg.setStartX(Util.getScreenWidth() / 2 + Util.getScreenWidth()
						/ 3 - 50);
			} else if (Util.getScreenHeight() == 1024) {
				bg.setWidth(Util.getScreenWidth() / 2);
				bg.setHeight(Util.getScreenHeight() / 3 - 60);
				bg.setStartX(Util.getScreenWidth() / 2 - 50);
			} else if (Util.getScreenHeight() == 1205) {
				bg.setWidth(Util.getScreenWidth() / 2);
				bg.setHeight(Util.getScreenHeight() / 3 - 100);

				bg.setStartX(Util.getScreenWidth() / 2 - 50);
			} else if (Util.getScreenHeight() == 1280) {
				bg.setWidth(Util.getScreenWidth() / 2
						+ Util.getScreenWidth() / 5);
				bg.setHeight(Util.getScreenHeight() / 3);
				bg.setStartX(Util.getScreenWidth() / 2 + Util.getScreenWidth()
						/ 5 - 40);
			}else if(Util.getScreenWidth() >= 1080){
				bg.setWidth(Util.getScreenWidth() / 2
						+ Util.getScreenWidth() / 5);
				bg.setHeight(Util.getScreenHeight() / 3 + 30);
				bg.setStartX(Util.getScreenWidth() / 2 + Util.getScreenWidth()
						/ 5 - 40);
			}else {
				bg.setHeight(Util.getScreenHeight() / 3 - 30);
				bg.setStartX(Util.getScreenWidth() / 2 + Util.getScreenWidth()
						/ 3 - 50);
			}
			popwin_moredialog_bg.addView(bg);
		}

		// The "more" menu's switch starts from the stored auto-login flag, false if none is
		// stored. Every toggle is written back at once under the same key.
		if (layoutId == R.layout.popwin_moredialog) {
			SlidingWidget popwin_moredialog_autologin = (SlidingWidget) parentView
					.findViewById(R.id.popwin_moredialog_autologin);

			popwin_moredialog_autologin
					.setOnSelectedChangeListener(
							new SlidingWidget.OnSelectedChangeListener() {

								@Override
								public void onSelected(boolean opened) {
									saveState(context, "autologin", opened);
								}

							}, getState(context, "autologin"));
		}

		// 监听菜单的点击事件
		int length = viewIds.length;

		// Ids and listeners are paired by index. Each id must exist in the inflated layout, and
		// the listener array must be at least as long as the id array.
		for (int i = 0; i < length; i++) {
			View subView = parentView.findViewById(viewIds[i]);
			subView.setOnClickListener(onClickListeners[i]);
		}

		// The defaults are x 55 and y a quarter of the height, 200 on an 800-high screen. The 1024
		// check stands on its own, so its values hold because 1024 matches none of the later
		// cases. On 1080x1920, x is 960 and y is 172.
		int x = 55;
		int y = Util.getScreenHeight() / 4;

		if (Util.getScreenHeight() == 1024) {
			x = Util.getScreenHeight() / 2;
			y = Util.getScreenHeight() / 6 - 60;
		}
		
		if (Util.getScreenHeight() == 1280) {
			x = Util.getScreenHeight() / 2;
			y = Util.getScreenHeight() / 7 - 100;
		}
		else if (Util.getScreenHeight() == 1205) {
			x = 250;
			y = Util.getScreenHeight() / 10 - 45;
		} 
		else if(Util.getScreenWidth() >= 1080){
			x = Util.getScreenHeight() / 2;
			y = Util.getScreenHeight() / 10 - 20;
		}

		// 一切就绪后，显示窗口
		mPopupWindow.showAtLocation(clickView, Gravity.BOTTOM, x, y);

	}

	public static boolean isPopupWindowShown() {
		return mPopupWindow != null && mPopupWindow.isShowing();
	}

	public synchronized static void dismissPopupWindow() {
		// Does nothing while the recorded Activity is missing or finishing, and the reference is
		// then kept. It is set to null only after a real dismissal.
		if (mPopupWindow != null && mPopupWindow.isShowing() && context != null
				&& !context.isFinishing()) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

	public static void dismissPopUpWebList() {
		if (mPopupWebViewList != null && mPopupWebViewList.isShowing()
				&& context != null && !context.isFinishing()) {
			mPopupWebViewList.dismiss();
			mPopupWebViewList = null;
			// The arrow popup is dismissed together with the list, since the two are shown as one.
			if (mPopupListArrow != null && mPopupListArrow.isShowing()) {
				mPopupListArrow.dismiss();
			}
			mPopupListArrow = null;
		}
	}

	public static void showInterruptDownloadDialogue(final Activity context) {

		dismissPopupWindow();

		mDialog = showDialog(context, R.layout.logout_confirm, "");

		TextView title = (TextView) mDialog
				.findViewById(R.id.logoutconfirm_title);

		title.setText(context.getString(R.string.login_dialogtitle));

		TextView msg = (TextView) mDialog.findViewById(R.id.loginconfirm_msg);

		msg.setText(context.getString(R.string.download_cancel));

		Button okButton = (Button) mDialog
				.findViewById(R.id.loginconfirm_cancel);

		okButton.setText(context.getString(R.string.login_dialogbutton));

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mDialog.dismiss();

				((MainMenuActivity) context).stopDownload();
			}

		});

		Button cancelButton = (Button) mDialog
				.findViewById(R.id.loginconfirm_ok);

		cancelButton.setText(context.getString(R.string.login_cancel));

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}

		});

	}

	public static void showStartDownloadDialogue(final Activity context,
			final String name) {

		dismissPopupWindow();

		mDialog = showDialog(context, R.layout.logout_confirm, "");

		TextView msg = (TextView) mDialog.findViewById(R.id.loginconfirm_msg);

		String downloadHintMessage = String.format(
				context.getString(R.string.download_makesure),
				name);

		msg.setText(downloadHintMessage);

		Button okButton = (Button) mDialog
				.findViewById(R.id.loginconfirm_cancel);

		okButton.setText(context.getString(R.string.ok_choice));

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mDialog.dismiss();

				((MainMenuActivity) context).startDownload(name);
			}

		});

		Button cancelButton = (Button) mDialog
				.findViewById(R.id.loginconfirm_ok);

		cancelButton.setText(context.getString(R.string.cancel_choice));

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}

		});

	}

	public static void showDialogPhotos(final Activity context,
			String message, String button) {

		final Dialog dialog = showDialog(context, R.layout.login_dialog, "");
		dialog.setCancelable(false);

		TextView login_dialogmessage = (TextView) dialog
				.findViewById(R.id.login_dialogmessage);

		login_dialogmessage.setText(message);

		Button login_dialogbutton = (Button) dialog
				.findViewById(R.id.login_dialogbutton);
		login_dialogbutton.setText(button);

		login_dialogbutton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Closing this message also finishes the activity that showed it.
				context.finish();
			}
		});
	}

	public static void showDownloadingProgress(final Activity context) {

		dismissPopupWindow();

		mDialog = showDialog(context, R.layout.download, "");

		Button cancelButton = (Button) mDialog
				.findViewById(R.id.downloading_cancel);

		DownloadImageView downloadImageView = (DownloadImageView) mDialog
				.findViewById(R.id.download_process);

		((MainMenuActivity) context)
				.addDownloadAppListener(downloadImageView);

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				((MainMenuActivity) context).stopDownload();
			}

		});

	}

	/**
	 * Dismisses but keeps the reference, so mDialog still points at the closed dialog.
	 */
	public static void dismissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	public static void notifyed() {
		if (mDialog != null) {
			// notify() requires holding the dialog's monitor
			synchronized (mDialog) {
				// Object.notify must be called while holding the target's monitor, hence the
				// synchronized block. It wakes at most one thread waiting on the dialog and does
				// nothing when none is waiting.
				mDialog.notify();
			}
		}
	}

	public static boolean PopWebViewListShown() {
		return mPopupWebViewList != null && mPopupWebViewList.isShowing();
	}

	public static void showPopupWebviewList(final Activity context,
			ArrayList<WebviewItem> list, int layoutId) {

		dismissPopupWindow();

		// If the web bar is open, the tab activity starts its close timer for the bar before the
		// list appears. The cast requires the context to be a MainTabActivity, as does the adapter
		// below.
		if (mPopupWebBar != null && mPopupWebBar.isShowing()) {

			WebPopView wv = (WebPopView) mPopupWebBar.getContentView()
					.findViewById(R.id.webpopview_view);

			Button btn = (Button) mPopupWebBar.getContentView().findViewById(
					R.id.webpopview_btn);

			if (wv.isOpen) {

				((MainTabActivity) context).beginCloseTimer(wv, btn);

			}

		}

		DialogUtil.context = context;

		RelativeLayout parentView = (RelativeLayout) context
				.getLayoutInflater().inflate(layoutId, null);

		// Three quarters of the screen wide, with the height taken from the list content.
		mPopupWebViewList = new PopupWindow(parentView,
				Util.getScreenWidth() * 3 / 4,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		ListView listView = (ListView) parentView
				.findViewById(R.id.bottom_weblist);

		WebviewAdapter adapter = new WebviewAdapter((MainTabActivity) context,
				list, parentView);

		listView.setAdapter(adapter);

		int y;

		// Pads are recognized here by Constants.model equal to "PAD", not by DeviceType as in
		// showWebBrowser. The list sits 100dp above the bottom on a pad and 64dp elsewhere.
		if (Constants.model != null && Constants.model.equals("PAD")) {
			y = Util.dip2px(context, 100);
		} else {
			y = Util.dip2px(context, 64);
		}

		mPopupWebViewList.showAtLocation(parentView, Gravity.BOTTOM,
				Util.dip2px(context, 0),  y);

		ImageView iv = new ImageView(context);
		iv.setBackgroundResource(R.drawable.popwin_dialog_bg_arc);

		// A 9x7dp arrow placed 4dp lower than the list, 96dp against 100 or 60 against 64, so it
		// overlaps the list's bottom edge.
		mPopupListArrow = new PopupWindow(iv, Util.dip2px(context, 9),
				Util.dip2px(context, 7));

		if (Constants.model != null && Constants.model.equals("PAD")) {
			y = Util.dip2px(context, 96);
		} else {
			y = Util.dip2px(context, 60);
		}

		// Under the "is_free" state the arrow is centered horizontally. Otherwise it is moved
		// right by an eighth of the screen width, for example 90 pixels at 720 wide.
		if (((MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity"))
				.getBooleanState("is_free")) {
			mPopupListArrow.showAtLocation(iv, Gravity.BOTTOM, 0, y);
		} else { // 正常显示
			mPopupListArrow.showAtLocation(iv, Gravity.BOTTOM, Util.getScreenWidth() / 8, y);
		}

	}

	/**
	 * True if either of the two web-bar popups is currently visible.
	 */
	public static boolean webBarisShown() {
		return (popupButton != null && popupButton.isShowing())
				|| (mPopupWebBar != null && mPopupWebBar.isShowing());
	}

}
