/*
 * Runs the login screen. On first launch it asks for a server address and port. Otherwise it
 * resolves the stored address on a background thread, fetches a server list that yields a message
 * server and a root URL, and shows the login form. A login chains RequestAPI requests, and each
 * one reports back to onCallback under a call id: first the validate list, then the login UI
 * parameters, then credential verification. A LOGIN result carries the employee record that opens
 * MainTabActivity. UI work goes through mHandler messages, a Timer gives up after five minutes,
 * and settings live in the "im" shared preferences, where the string "0" marks an unset value.
 */
package com.gardevik.gmpp.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevik.gmpp.view.R;
import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.bean.Employee;
import com.gardevik.gmpp.service.EmployeeService;
import com.gardevik.gmpp.service.PushService;
import com.gardevik.gmpp.service.RequestAPI;
import com.gardevik.gmpp.service.ThreadCallback;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.util.DESedeUtil;
import com.gardevik.gmpp.util.DialogUtil;
import com.gardevik.gmpp.util.NetworkUtil;
import com.gardevik.gmpp.util.ProgressUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click listener and as the ThreadCallback for every RequestAPI call, so all
 * request results arrive in onCallback.
 */
public class LoginActivity extends Activity implements OnClickListener,
		ThreadCallback {
	// 登录用户名
	public EditText mLogin_Username = null;
	// 登录密码
	private EditText mLogin_Password = null;
	// 记住密码
	private ImageButton mLogin_SavePassword = null;
	// 自动登录
	private ImageButton mLogin_AutoLogin = null;

	/**
	 * Label next to the save-password checkbox; clicking it toggles the checkbox just like the
	 * image button does.
	 */
	private TextView mlogin_SavePassword_Text = null;

	private TextView mlogin_AutoLogin_Text = null;
	// 服务器根地址
	private String mRoot_url = null;
	// 消息服务器信息
	private String mMsg_server;
	// 消息处理
	private Handler mHandler;
	/**
	 * Created lazily by the getState/saveState helpers, because some of them run before onCreate
	 * has finished.
	 */
	private SharedPreferences mSharedPreferences;
	// Http请求操作类
	private RequestAPI mRequestAPI;
	/**
	 * Form fields returned by the login-UI-parameter request. Entries are keyed by "id", "input",
	 * "value" and possibly "sessionID", and values are filled in place before each submission.
	 */
	private List<Map<String, String>> mLoginUIParams;
	private EmployeeService mEmployeeService;
	private String mMode;
	private NetworkListener mNetworkListener;
	/**
	 * Progress marker: 0 at start, 1 once a server list gives a message server containing a colon,
	 * 2 after loginVerify submits, and -1 when UI parameters arrive while no login is pending.
	 */
	public int mRequestNum;
	/**
	 * Guard for the Enter-key login path: set when a login attempt starts and cleared by the
	 * message dialog's button or by a failed callback, so repeated Enter presses start only one
	 * attempt.
	 */
	private boolean mDialogstate;
	private Timer mTimer;
	/**
	 * Seconds counted by the running Timer; reaching 300 ends the attempt with a network-error
	 * message.
	 */
	private int mSeconds;
	/**
	 * Decides whether an arriving login-UI-parameter result goes on to loginVerify. It is cleared
	 * on failure, on timeout and when connectivity is lost.
	 */
	private boolean isRestartLogin;
	/**
	 * The single message dialog opened by showDialog(String); while it is non-null, further
	 * messages are not shown.
	 */
	private Dialog mDialog;
	/**
	 * Random code from the device-binding check, appended to the device identifier before
	 * encryption in verifyCAInfo.
	 */
	private String mRandomCode;
	private boolean isParseIpSucceed;
	public static boolean relogin = false;

	@Override
	public void onResume() {
		// A message dialog left open across a pause is replaced by a fresh network-error dialog.
		// showDialog only builds a dialog when mDialog is null, so it has to be cleared first.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
			mDialogstate = false;
			showDialog(getString(R.string.shortcut_neterror));
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Resets the counter too, so the next beginTimer starts counting from zero.
	 */
	public void cancelTimer() {
		if (mTimer != null) {
			mSeconds = 0;
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Resolves the stored server address through NetworkUtil and, on success, builds the global
	 * server-list URL from the resolved IP and the stored port. isParseIpSucceed later decides
	 * whether showLoginUI may start an automatic login.
	 */
	private boolean parseServerIP() {
		boolean result = true;
		String serverIP = NetworkUtil.getServerIP(getState("server_adress"));
		if (serverIP != null) {
			isParseIpSucceed = true;
			Constants.GETSERVERLIST_URL = "http://" + serverIP + ":"
					+ getState("server_port") + "/Services/AccessGate/?tag/im";
		} else {
			isParseIpSucceed = false;
			result = false;
		}
		return result;
	}

	/**
	 * Cancels any earlier timer first, so at most one countdown runs at a time.
	 */
	private void beginTimer() {
		cancelTimer();

		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// With a 1 s delay and a 1 s period, this branch is reached on roughly the 301st
				// tick. Message 3 turns off auto-login, and message 0 shows the error; its handler
				// calls cancelTimer, which stops further ticks.
				if (mSeconds >= 5 * 60) {
					mDialogstate = false;
					isRestartLogin = false;
					mHandler.sendEmptyMessage(3);
					sendMessage(0, getString(R.string.shortcut_neterror));
				} else {
					mSeconds++;
				}
			}
		}, 1000, 1000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity in ActivityManagerUtil under "LoginActivity", beside the shared
		// EmployeeService stored below.
		ActivityManagerUtil.putObject("LoginActivity", this);
		// The handler must exist before anything below posts messages to it or starts requests
		// whose callbacks use it.
		initHandler();
		mDialogstate = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification posted by the app when the login screen opens.
		notificationManager.cancelAll();
		mRequestNum = 0;
		mRoot_url = null;
		mMsg_server = null;
		isRestartLogin = false;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mNetworkListener = new NetworkListener();
		// Watches connectivity changes so that losing the network cancels a pending chained login.
		registerReceiver(mNetworkListener, filter);
		synchronized (Constants.currentPage) {
			Constants.currentPage = "LoginActivity";
		}

		if (mRequestAPI == null)
			mRequestAPI = RequestAPI.newInstance();
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}

		// 第一次启动程序，提示用户输入服务器地址,第二次之后从本地取相应的数据
		String adress = getState("server_adress");
		String port = getState("server_port");
		// getState returns "0" for a missing key, so either value being unset counts as a first
		// launch. Passing true makes cancelling that dialog exit the app.
		if (adress.equals("0") || port.equals("0")) {
			showServerAdressDialog(true);
		} else {
			getServerList();
			// Message 1 builds the login form two seconds later, giving the background server-list
			// request time to set isParseIpSucceed and the server fields.
			mHandler.sendEmptyMessageDelayed(1, 2000);
		}
		// 直接获取传过来的用户名和用户密码
		String fromuser = getIntent().getStringExtra("userName");
		String frompas = getIntent().getStringExtra("userPwd");
		// When another screen passes credentials, the form is filled right away. The login chain
		// starts three seconds later, unless the activity is already finishing.
		if (fromuser != null && frompas != null) {
			ProgressUtil.showProgressDialog(LoginActivity.this,
					getString(R.string.login_dialog_wait));
			ProgressUtil.setCanCancelable();
			showLoginUI();
			mLogin_Username.setText(fromuser);
			mLogin_Password.setText(frompas);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isFinishing())
						return;
					isRestartLogin = true;
					beginTimer();
					getValidateList();
				}
			}, 3000);
		}
	}

	// **
	// * 从服务器端获取服务器地址列表
	// */
	private void getServerList() {
		// Runs on a new thread because parseServerIP resolves the address over the network. A
		// failure reaches the UI as a message-0 error through sendMessage.
		new Thread() {
			@Override
			public void run() {
				super.run();
				if (parseServerIP()) {
					mRequestAPI.getServerList(LoginActivity.this,
							Constants.GETSERVERLIST_URL, LoginActivity.this);
				} else
					sendMessage(0, getString(R.string.shortcut_neterror));
			}
		}.start();
	}

	// 自动登录
	private void autoLogin() {
		// With a known root URL, login starts directly, except in "aotuRelogin" mode. Either way
		// isRestartLogin is set, so the next login-UI-parameter result continues on to
		// loginVerify.
		if (mRoot_url != null) {
			if (!"aotuRelogin".equals(mMode)) {
				isRestartLogin = true;
				getValidateList();
			}
		} else
			isRestartLogin = true;
	}

	// **
	// * 根据模板验证用户名和密码
	// */
	private void loginVerify() {
		// The session ID must come from an entry that precedes the password entry in the list.
		// Otherwise the password is encrypted with a key derived from a null session ID.
		String sessionID = null;
		for (int i = 0; i < mLoginUIParams.size(); i++) {
			Map<String, String> map = mLoginUIParams.get(i);
			if (map.get("sessionID") != null)
				sessionID = map.get("sessionID").toString();
			// Entries are matched by "id" and must carry an "input" key. The username goes in as
			// typed, and the password is DESede-encrypted before submission.
			if (map.get("input") != null && "username".equals(map.get("id")))
				mLoginUIParams.get(i).put("value",
						mLogin_Username.getText().toString());
			else if (map.get("input") != null
					&& "password".equals(map.get("id"))) {
				mLoginUIParams.get(i).put(
						"value",
						DESedeUtil.encryptMode(
								DESedeUtil.toBase64(sessionID, 5),
								mLogin_Password.getText().toString()));
			}
		}
		// Marks that credentials have been submitted.
		mRequestNum = 2;
		mRequestAPI.verifyLoginInfo(LoginActivity.this, mRoot_url,
				mLoginUIParams, LoginActivity.this);
	}

	// **
	// * 初始化登录界面
	// */
	private void showLoginUI() {
		RelativeLayout login_bg_layout = (RelativeLayout) findViewById(R.id.login_parent_layout);
		// The login layout starts hidden and is shown only here, once server data has had a chance
		// to load.
		login_bg_layout.setBackgroundResource(R.drawable.login_image);
		login_bg_layout.setVisibility(View.VISIBLE);

		mLogin_Username = (EditText) findViewById(R.id.login_username);
		mLogin_Username.setBackgroundColor(0);
		mLogin_Username.requestFocus();

		mLogin_Password = (EditText) findViewById(R.id.login_password);
		mLogin_Password.setBackgroundColor(0);

		ImageView view = (ImageView) findViewById(R.id.login_logo);
		// The Enter key on the password field starts a login just like the login button. It does
		// nothing while a progress dialog is up or an attempt is already running.
		mLogin_Password.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the key is the "enter" button
				if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
					if (!ProgressUtil.isShow()) {
						if (!mDialogstate) {
							mDialogstate = true;

							hideKeyboard(v);
							if (mLogin_Username != null
									&& mLogin_Username.getText() != null
									&& mLogin_Password != null
									&& mLogin_Password.getText() != null
									&& !mLogin_Username.getText().toString()
											.trim().equals("")
									&& !mLogin_Password.getText().toString()
											.equals("")) {
								
								
								ProgressUtil.showProgressDialog(
										LoginActivity.this,
										getString(R.string.login_dialog_wait));
								// This path makes the progress dialog non-cancelable, while the
								// login button makes it cancelable.
								ProgressUtil.setNotCancelable();
								// With both server values known, login starts at the validate
								// list. Otherwise the server list is fetched first; that request
								// does not start login on its own, so the user must submit again
								// once it arrives.
								if (mRoot_url != null && mMsg_server != null) {
									if (mRoot_url != null && mMsg_server != null) {
										isRestartLogin = true;
										beginTimer();
										getValidateList();
									} else {
										if (mRoot_url != null) {
											isRestartLogin = true;
											beginTimer();
											getValidateList();
										} else {
											if (mRoot_url != null) {
												isRestartLogin = true;
												beginTimer();
												loginVerify();
											} else {
												isRestartLogin = true;
												beginTimer();
											}
										}
									}
								} else {
									isRestartLogin = true;
									beginTimer();
									getServerList();
								}
							} else {
								// Chooses which empty-field message to show: both empty, only the
								// username, or only the password.
								if (mLogin_Username != null
										&& mLogin_Username.getText() != null
										&& mLogin_Username.getText().toString()
												.trim().equals("")
										&& mLogin_Password != null
										&& mLogin_Password.getText() != null
										&& mLogin_Password.getText()
												.toString().equals("")) {
									showDialog(getString(R.string.login_usernamepwd_notnull));
								} else {
									if (mLogin_Username != null
											&& mLogin_Username.getText() != null
											&& mLogin_Username.getText()
													.toString().equals("")) {
										showDialog(getString(R.string.login_username_notnull));
									} else if (mLogin_Password != null
											&& mLogin_Password.getText() != null
											&& mLogin_Password.getText()
													.toString().equals("")) {
										showDialog(getString(R.string.login_password_notnull));
									}
								}
							}
						}
					}
				}
				// Returning false lets the key event continue to the default handling as well.
				return false;
			}
		});

		// 记住密码
		mlogin_SavePassword_Text = (TextView) findViewById(R.id.login_savepassword_text);
		mlogin_SavePassword_Text.setOnClickListener(this);
		// 自动登录
		mlogin_AutoLogin_Text = (TextView) findViewById(R.id.login_autologin_text);
		mlogin_AutoLogin_Text.setOnClickListener(this);
		mLogin_SavePassword = (ImageButton) findViewById(R.id.login_savepassword);
		mLogin_SavePassword.setOnClickListener(this);
		mLogin_AutoLogin = (ImageButton) findViewById(R.id.login_autologin);
		// Auto-login is a global flag, not tied to a user ID. A checkbox's state is its drawable
		// level, where 1 means checked.
		boolean autoLogin = getAutologinState("autologin");
		if (autoLogin)
			mLogin_AutoLogin.getDrawable().setLevel(1);
		mLogin_AutoLogin.setOnClickListener(this);
		Button login_login = (Button) findViewById(R.id.login_login);

		TextView btnSignlogin = (TextView) findViewById(R.id.signlogin);
		btnSignlogin.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 增加下划线

		Bitmap loginBg = BitmapFactory.decodeResource(getResources(),
				R.drawable.login_layout_bg3);
		login_login.setWidth(loginBg.getWidth());
		login_login.setOnClickListener(this);
		btnSignlogin.setOnClickListener(this);
		// Restores the remembered username and the DESede-decrypted password, skipping values
		// stored as "0".
		if (!getState("login_username").equals("0")) {
			mLogin_Username.setText(getState("login_username"));
		}
		if (!getState("login_password").equals("0")) {
			mLogin_Password.setText(DESedeUtil.decryptMode(null,
					getState("login_password")));
		}
		if (!getState("login_savepassword").equals("0"))
			mLogin_SavePassword.getDrawable().setLevel(1);
		mMode = getIntent().getStringExtra("mode");
		// Auto-login starts only when the preference is on and the last address resolution
		// succeeded. Otherwise message 3 clears the auto-login preference and unchecks the box.
		if (autoLogin && isParseIpSucceed) {
			ProgressUtil.showProgressDialog(LoginActivity.this,
					getString(R.string.login_dialog_wait));
			ProgressUtil.setNotCancelable();
			beginTimer();
			autoLogin();
		} else {
			Log.d("", "mhandler = null = " + (mHandler == null));
			if (mHandler == null)
				initHandler();
			mHandler.sendEmptyMessage(3);
		}
	}

	/**
	 * Reads a boolean stored per user: the key is suffixed with "_" and the current user ID, and
	 * defaults to false.
	 */
	private boolean getState(Context context, String key) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"im", Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(key + "_" + Constants.currentUserid, false);
	}

	/**
	 * Clears the objects held by ActivityManagerUtil. When the current user's push reminder and
	 * the "initCommLayer" flag are both on, it only finishes the activity; otherwise it also kills
	 * the process.
	 */
	public void killProcess() {
		ActivityManagerUtil.clearDataAll();
		// 判断直接关闭程序选项
		if (getState(LoginActivity.this, "remind_push")
				&& getAutologinState("initCommLayer")) {
			finish();
		} else {
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public void onClick(View v) {
		// 记住密码
		if (v.getId() == R.id.login_savepassword
				|| v.getId() == R.id.login_savepassword_text) {
			// Unchecking save-password also unchecks auto-login, since auto-login needs a stored
			// password.
			if (mLogin_SavePassword.getDrawable().getLevel() == 0) {
				mLogin_SavePassword.getDrawable().setLevel(1);
			} else {
				mLogin_SavePassword.getDrawable().setLevel(0);
				mLogin_AutoLogin.getDrawable().setLevel(0);
			}
		}
		else if (v.getId() == R.id.signlogin) {
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, SignloginActivity.class);
			startActivity(intent);
		}
		// 自动登录
		else if (v.getId() == R.id.login_autologin
				|| v.getId() == R.id.login_autologin_text) {
			// Checking auto-login also checks save-password, for the same reason.
			if (mLogin_AutoLogin.getDrawable().getLevel() == 0) {
				mLogin_AutoLogin.getDrawable().setLevel(1);// 选中
				mLogin_SavePassword.getDrawable().setLevel(1);// 选中
			} else {
				mLogin_AutoLogin.getDrawable().setLevel(0);// 不选中
			}
		} else {
			// Any other view wired to this listener, in practice the login button, goes through
			// the same validation as the Enter-key path.
			hideKeyboard(v);
			if (mLogin_Username != null && mLogin_Username.getText() != null
					&& mLogin_Password != null
					&& mLogin_Password.getText() != null
					&& !mLogin_Username.getText().toString().trim().equals("")
					&& !mLogin_Password.getText().toString().equals("")) {
				ProgressUtil.showProgressDialog(LoginActivity.this,
						getString(R.string.login_dialog_wait));
				ProgressUtil.setCanCancelable();
				Log.d("", "server = " + mRoot_url);
				Log.d("", "server msg = " + mMsg_server);
				// With both server values known, login starts at the validate list. Otherwise the
				// server list is re-requested, and login is not started automatically when it
				// arrives.
				if (mRoot_url != null && mMsg_server != null) {
					if (mRoot_url != null && mMsg_server != null) {
						isRestartLogin = true;
						beginTimer();
						getValidateList();
					}
				} else {
					isRestartLogin = true;
					beginTimer();
					getServerList();
				}
			} else {
				if (mLogin_Username != null && mLogin_Username.getText() != null
						&& mLogin_Username.getText().toString().trim().equals("")) {
					// Both trimmed fields empty gets a combined message; otherwise the username
					// message wins.
					if (mLogin_Username.getText().toString().trim()
							.equals("")
							&& mLogin_Password.getText().toString().trim()
									.equals(""))
						showDialog(getString(R.string.login_username_password_null));
					else
						showDialog(getString(R.string.login_username_notnull));
				} else if (mLogin_Password != null
						&& mLogin_Password.getText() != null
						&& mLogin_Password.getText().toString().equals("")) {
					showDialog(getString(R.string.login_password_notnull));
				}
			}
		}
	}

	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only asks the input method manager to hide the keyboard when it reports itself active.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
	}

	// **
	// * 登录错误信息提示
	// *
	// * @param message
	// */
	private void showDialog(String message) {
		// Shows one message dialog at a time; a message arriving while one is open is dropped. The
		// button clears mDialogstate so the Enter key can start a new attempt.
		if (mDialog == null) {
			mDialog = DialogUtil.showDialog(this, R.layout.login_dialog, "");
			TextView login_dialogmessage = (TextView) mDialog
					.findViewById(R.id.login_dialogmessage);
			login_dialogmessage.setText(message);
			Button login_dialogbutton = (Button) mDialog
					.findViewById(R.id.login_dialogbutton);
			login_dialogbutton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					mDialog = null;
					mDialogstate = false;
				}
			});
		}
	}

	// **
	// * 服务器IP和端口地址设置
	// */
	private void showServerAdressDialog(final boolean quit) {
		// Pre-fills the fields from stored values, leaving them blank when the stored value is
		// "0".
		String adress = getState("server_adress");
		String port = getState("server_port");
		final Dialog dialog = DialogUtil.showDialog(this,
				R.layout.server_adress_dialog, "");
		final EditText adressEditText = (EditText) dialog
				.findViewById(R.id.server_adress);
		final EditText portEditText = (EditText) dialog
				.findViewById(R.id.server_port);
		Button serveradress_ok = (Button) dialog
				.findViewById(R.id.serveradress_cancel);
		if (!adress.equals("0"))
			adressEditText.setText(adress);
		if (!port.equals("0"))
			portEditText.setText(port);
		serveradress_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String server_adress = adressEditText.getText().toString()
						.trim();
				String server_port = portEditText.getText().toString().trim();
				// Both fields are required after trimming. Saving stops any running PushService
				// and clears the cached server data. It then reloads the server list and rebuilds
				// the login form two seconds later through message 1.
				if (!server_adress.equals("") && !server_port.equals("")) {
					PushService pushService = (PushService) ActivityManagerUtil
							.getObject("PushService");
					if (pushService != null)
						pushService.onDestroys();

					mRoot_url = null;
					mMsg_server = null;
					isRestartLogin = false;
					saveState("server_adress", server_adress);
					saveState("server_port", server_port);
					dialog.dismiss();
					mHandler.sendEmptyMessageDelayed(1, 2000);
					getServerList();
				} else {
					DialogUtil.showToast(LoginActivity.this,
							getString(R.string.iporport_notnull));
				}
			}
		});

		Button serveradress_cancel = (Button) dialog
				.findViewById(R.id.serveradress_ok);
		serveradress_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Also stops PushService. The quit flag, true only on first launch from onCreate,
				// then exits the app because no server is configured.
				PushService pushService = (PushService) ActivityManagerUtil
						.getObject("PushService");
				if (pushService != null)
					pushService.onDestroys();
				dialog.dismiss();
				if (quit)
					killProcess();
			}
		});
	}

	/**
	 * A dialog with custom button text whose button closes the login activity; message 2 uses it
	 * for network errors.
	 */
	public void showDialog(String message, String button) {
		final Dialog dialog = DialogUtil.showDialog(this, R.layout.login_dialog,
				"");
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
				finish();
			}
		});
	}

	// **
	// * 保存数据到本地
	// *
	// * @param key
	// * @param value
	// */
	public void saveState(String key, String value) {
		if (mSharedPreferences == null)
			mSharedPreferences = getSharedPreferences("im",
					Context.MODE_PRIVATE);
		Editor edit = mSharedPreferences.edit();
		edit.putString(key, value);
		edit.commit();
	}

	// 保存布尔值数据到本地
	// **
	// * @param key
	// * @param value
	// */
	private void saveState(String key, boolean value) {
		if (mSharedPreferences == null)
			mSharedPreferences = getSharedPreferences("im",
					Context.MODE_PRIVATE);
		Editor edit = mSharedPreferences.edit();
		edit.putBoolean(key + "_" + Constants.currentUserid, value);
		edit.commit();
	}

	// 保存布尔值数据到本地
	// **
	// * @param key
	// * @param value
	// */
	public void saveAutologinState(String key, boolean value) {
		if (mSharedPreferences == null)
			mSharedPreferences = getSharedPreferences("im",
					Context.MODE_PRIVATE);
		Editor edit = mSharedPreferences.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	private boolean getAutologinState(String key) {
		if (mSharedPreferences == null)
			mSharedPreferences = getSharedPreferences("im",
					Context.MODE_PRIVATE);
		return mSharedPreferences.getBoolean(key, false);
	}

	// **
	// * 从本地读取数据
	// *
	// * @param key
	// * @return
	// */
	private String getState(String key) {
		if (mSharedPreferences == null)
			mSharedPreferences = getSharedPreferences("im",
					Context.MODE_PRIVATE);
		return mSharedPreferences.getString(key, "0");
	}

	// **
	// * 释放资源
	// */
	@Override
	protected void onDestroy() {
		// Nulling the handler first makes onCallback ignore results that arrive after destruction.
		mHandler = null;
		cancelTimer();
		// Must be paired with the registration in onCreate; unregistering twice would throw.
		unregisterReceiver(mNetworkListener);
		mLogin_Username = null;
		mLogin_Password = null;
		mLogin_SavePassword = null;
		mLogin_AutoLogin = null;
		mSharedPreferences = null;
		mRequestAPI = null;
		if (mLoginUIParams != null) {
			mLoginUIParams.clear();
			mLoginUIParams = null;
		}
		mRoot_url = null;
		mMsg_server = null;
		mEmployeeService = null;
		mMode = null;
		mNetworkListener = null;
		mRequestNum = 0;
		mDialogstate = false;
		mTimer = null;
		mSeconds = 0;
		isRestartLogin = false;
		mDialog = null;
		isParseIpSucceed = false;

		super.onDestroy();
	}

	/**
	 * Uses the telephony device ID and falls back to the secure ANDROID_ID setting when that is
	 * null.
	 */
	private String getDeviceIdentifier() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId() == null ? Settings.Secure.getString(
				getBaseContext().getContentResolver(),
				Settings.Secure.ANDROID_ID) : telephonyManager.getDeviceId();
	}

	private void getValidateList() {
		mRequestAPI.getValidateList(this, mRoot_url, LoginActivity.this);
	}

	private void getLoginUIParams(String content) {
		mRequestAPI.getLoginUIParams(this, mRoot_url, content,
				LoginActivity.this);
	}

	/**
	 * Posts to mHandler so the dialog and progress work happens in handleMessage rather than on
	 * the calling thread.
	 */
	private void sendMessage(int what, String msg) {
		Message message = new Message();
		message.what = what;
		message.obj = msg;
		mHandler.sendMessage(message);
	}

	// 异地绑定
	private void showCABindConfirm(String msg) {
		final Dialog dialog = DialogUtil.showDialog(this,
				R.layout.logout_confirm, "");
		Button okButton = (Button) dialog.findViewById(R.id.loginconfirm_ok);
		TextView loginconfirm_msg = (TextView) dialog
				.findViewById(R.id.loginconfirm_msg);
		loginconfirm_msg.setText(getString(R.string.cabind_dialog_text1));
		if (msg != null)
			loginconfirm_msg.setText(msg);
		Button cancelButton = (Button) dialog
				.findViewById(R.id.loginconfirm_cancel);
		okButton.setText(getString(R.string.login_dialogbutton));
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.putExtra("root_url", mRoot_url);
				intent.putExtra("loginUIParams",
						(java.io.Serializable) mLoginUIParams);
				intent.setClass(LoginActivity.this, CABindActivity.class);
				startActivityForResult(intent, 0);
			}
		});
		cancelButton.setText(getString(R.string.login_cancel));
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Rebuilds the parameter list: every entry except an old "encrypt" entry is kept in order, and
	 * newMap is inserted right after each password input. For example, [username, password, old
	 * encrypt] becomes [username, password, newMap].
	 */
	private List<Map<String, String>> getNewList(Map<String, String> newMap) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < mLoginUIParams.size(); i++) {
			Map<String, String> map = mLoginUIParams.get(i);
			if (map.get("id") == null
					|| (map.get("id") != null && !"encrypt".equals(map
							.get("id")))) {
				list.add(map);
			}
			if (map.get("input") != null && map.get("id") != null
					&& "password".equals(map.get("id"))) {
				list.add(newMap);
			}
		}
		return list;
	}

	/**
	 * Builds the "encrypt" entry by encrypting, with the stored bind key, the Base64 form of the
	 * device identifier joined by "|" to the random code. It then submits the updated parameter
	 * list for verification.
	 */
	private void verifyCAInfo(String key) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("input", "input");
		map.put("id", "encrypt");
		map.put(
				"value",
				DESedeUtil.encryptMode(key,
						DESedeUtil.toBase64(getDeviceIdentifier(), 3) + "|"
								+ mRandomCode));
		mLoginUIParams = getNewList(map);
		mRequestAPI.verifyCAInfo(this, mRoot_url, mLoginUIParams,
				LoginActivity.this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 129 carries the new bind key. It is stored as a plain string setting, and
		// message 4 restarts the whole login chain.
		if (data != null && 129 == (resultCode)) {
			String key = data.getStringExtra("key");
			saveState("cabind_key", key);
			mHandler.sendEmptyMessage(4);
		}
	}

	// **
	// * 回调
	// */
	@Override
	@SuppressWarnings("unchecked")
	public void onCallback(Object content, boolean success, int callid) {
		// A null handler means the activity is destroyed, so results are dropped.
		if (mHandler != null) {
			if (success) {
				switch (callid) {
				case Constants.GETSERVERLIST:// 获取服务器地址
					String servers = (String) content;
					// Expects "msgServer&rootUrl". For example "m:1&r" gives mMsg_server "m:1",
					// mRoot_url "r" and mRequestNum 1, while an empty or single-part answer shows
					// the network error.
					if (servers == null || servers.equals("") || servers.split("&").length <= 1) {
						sendMessage(0, getString(R.string.shortcut_neterror));
					} else {
						mMsg_server = servers.split("&")[0];
						mRoot_url = servers.split("&")[1];
						synchronized (Constants.T6_SERVER) {
							Constants.T6_SERVER = mRoot_url;
						}
						if (mMsg_server.split(":").length > 1) {
							mRequestNum = 1;
						}
					}
					break;
				case 1013:// 用户登录用户名,密码提交接口
					// Rebuilds and resubmits the credentials the same way loginVerify does, but
					// leaves mRequestNum unchanged.
					String sessionID = null;
					for (int i = 0; i < mLoginUIParams.size(); i++) {
						Map<String, String> map = mLoginUIParams.get(i);
						if (map.get("sessionID") != null)
							sessionID = map.get("sessionID");
						if (map.get("input") != null
								&& "username".equals(map.get("id")))
							mLoginUIParams.get(i).put("value",
									mLogin_Username.getText().toString());
						else if (map.get("input") != null
								&& "password".equals(map.get("id"))) {
							mLoginUIParams.get(i).put(
									"value",
									DESedeUtil.encryptMode(
											DESedeUtil.toBase64(sessionID, 5),
											mLogin_Password.getText().toString()));
						}
					}
					mRequestAPI.verifyLoginInfo(LoginActivity.this, mRoot_url,
							mLoginUIParams, LoginActivity.this);
					break;
				case Constants.LOGIN:// 获取用户工号、用户姓名、所属部门等用户信息等
					cancelTimer();
					// Stops the countdown and publishes the logged-in user through the global
					// Constants fields before any per-user settings are written, because the
					// per-user keys use Constants.currentUserid.
					Constants.currentLoginState = true;
					mDialogstate = false;
					Intent intent = new Intent();
					Employee employee = (Employee) content;
					Constants.currentUserid = employee.getUserid();
					Constants.currentUsercode = mLogin_Username.getText().toString().trim();
					Constants.currentPassword = mLogin_Password.getText().toString().trim();
					Constants.currentUsername = employee.getUsername();
					Constants.currentOrgid = employee.getOrgid();
					// 判断是否为初始登陆
					if (!getAutologinState("islogin_" + Constants.currentUserid)) {
						saveAutologinState("remind_sound_" + Constants.currentUserid, true);
						saveState("remind_notification", true);
						saveAutologinState("islogin_" + Constants.currentUserid, true);
					}
					// 判断是否记住用户名密码，自动登录
					saveState("login_username", mLogin_Username.getText().toString().trim());
					// The password is stored DESede-encrypted only when save-password is checked;
					// otherwise both settings are reset to "0".
					if (mLogin_SavePassword.getDrawable().getLevel() == 1) {
						saveState("login_savepassword", "1");
						saveState("login_password", DESedeUtil.encryptMode(null,
								mLogin_Password.getText().toString().trim()));
					} else {
						saveState("login_savepassword", "0");
						saveState("login_password", "0");
					}
					if (mLogin_AutoLogin.getDrawable().getLevel() == 1) {
						saveAutologinState("autologin", true);
					} else {
						saveAutologinState("autologin", false);
					}
					intent.setClass(this, MainTabActivity.class);
					// NEW_TASK together with CLEAR_TOP starts the main screen fresh, and this
					// activity finishes after it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

					ProgressUtil.dismissProgressDialog();
					finish();
					break;
				case Constants.GETVALIDATE:
					getLoginUIParams(content.toString());
					break;
				case Constants.VERIFYLOGININFO:
					// Hands the verification reply to NetworkUtil.getToken, with this activity
					// passed along.
					NetworkUtil.getToken(content.toString(), this);
					break;
				case Constants.GETLOGINUIPARAMS:
					mLoginUIParams = (List<Map<String, String>>) content;
					// UI parameters arriving without a pending login, for example after a timeout
					// or a network loss, are only stored, and the countdown stops.
					if (isRestartLogin) {
						loginVerify();
					} else {
						cancelTimer();
						mRequestNum = -1;
					}
					break;
				case Constants.CABINDORVERIFY:// 设备码校验
					// Without a stored bind key ("0"), the user is offered device binding through
					// message 129 instead of verification.
					mRandomCode = (String) content;
					String key = getState("cabind_key");
					if (!"0".equals(key))
						verifyCAInfo(key);
					else
						sendMessage(129, "bind");
					break;
				case Constants.RECABIND:
					ProgressUtil.dismissProgressDialog();
					sendMessage(130, (String) content);
					break;
				default:
					break;
				}
			} else {
				// Any failure ends the attempt and re-enables the Enter key.
				mDialogstate = false;
				isRestartLogin = false;
				// 非网络错误且不是获取服务器地址、登录模板的请求时，取消自动登录并提示错误信息
				if (!getString(R.string.shortcut_neterror).equals(content)
						&& callid != Constants.GETSERVERLIST && callid != Constants.GETVALIDATE && callid != Constants.GETLOGINUIPARAMS) {
					mHandler.sendEmptyMessage(3);
					sendMessage(0, content.toString());
				} else if (!ProgressUtil.isShow()) {
					sendMessage(0, getString(R.string.shortcut_neterror));
				}
			}
		}
	}

	// **
	// * 重写回退按钮
	// */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// 退出程序
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			killProcess();
			result = true;
		}
		return result;
	}

	// **
	// * 消息机制
	// */
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Message 0 ends an attempt: it stops the countdown, closes the progress dialog
				// and shows msg.obj as text.
				case 0:
					cancelTimer();
					ProgressUtil.dismissProgressDialog();
					showDialog(msg.obj.toString());
					break;
				// 初始化登录界面
				case 1:
					showLoginUI();
					break;
				case 2:
					showDialog(getString(R.string.shortcut_neterror),
							getString(R.string.login_dialogbutton));
					break;
				// 自动登录失败
				case 3:
					saveAutologinState("autologin", false);
					if (mLogin_AutoLogin != null)
						mLogin_AutoLogin.getDrawable().setLevel(0);
					break;
				// Message 4 restarts login after binding: from the validate list when server data
				// is present, otherwise by fetching the server list again.
				case 4:
					ProgressUtil.showProgressDialog(LoginActivity.this,
							getString(R.string.login_dialog_wait));
					ProgressUtil.setNotCancelable();
					if (mRoot_url != null && mMsg_server != null) {
						if (mRoot_url != null) {
							isRestartLogin = true;
							beginTimer();
							getValidateList();
						} else {
							if (mRoot_url != null) {
								isRestartLogin = true;
								beginTimer();
								loginVerify();
							}
						}
					} else {
						isRestartLogin = true;
						beginTimer();
						getServerList();
					}
					break;
				// Only the "bind" payload opens the binding offer; the countdown and progress
				// dialog are closed either way.
				case 129:
					cancelTimer();
					ProgressUtil.dismissProgressDialog();
					String key = msg.obj.toString();
					if ("bind".equals(key))
						showCABindConfirm(null);
					break;
				// Message 130 repeats the binding offer, showing the server's message text.
				case 130:
					showCABindConfirm(msg.obj.toString());
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item 0 opens the server settings without the exit-on-cancel behaviour, and item 1 exits
		// the app.
		menu.add(0, 0, 0, R.string.update_serverinfo).setIcon(
				R.drawable.menu_set);
		menu.add(0, 1, 0, R.string.exit).setIcon(R.drawable.menu_exit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case 0:
			// 服务器端IP，端口提示更改
			showServerAdressDialog(false);
			break;
		case 1:
			killProcess();
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	// **
	// * 重新自动登录
	// */
	public void reload() {
		// Refills the form from stored values, checks save-password and starts the auto-login path
		// under a non-cancelable progress dialog and a fresh countdown.
		mLogin_Username.setText(getState("login_username"));
		mLogin_Password.setText(DESedeUtil.decryptMode(null,
				getState("login_password")));
		mLogin_SavePassword.getDrawable().setLevel(1);
		ProgressUtil.showProgressDialog(LoginActivity.this,
				getString(R.string.login_dialog_wait));
		ProgressUtil.setNotCancelable();
		beginTimer();
		autoLogin();
	}

	/**
	 * 网络状态变化的广播监听
	 *
	 */
	class NetworkListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION
					.equals(intent.getAction())) {
				// Losing connectivity clears isRestartLogin, so a login-UI-parameter result that
				// arrives later does not go on to submit credentials.
				if (!NetworkUtil.isAvailable(LoginActivity.this,
						"LoginActivity"))
					isRestartLogin = false;
			}
		}
	}
}
