/*
 * A launch screen with no UI of its own. It stores the app version, phone model and
 * phone-or-tablet type in Constants, and copies login details from the launching intent's extras
 * into the "im" preferences. It then reuses that same intent to start either NaviHelpActivity, on
 * the first run of a version, or LoginActivity, and finishes. setValue and setJumpValue save the
 * same extras, and the second also stores a web URL and sets Constants.IS_FROM_IM. All preference
 * access goes through mSharedPreferences, which is opened lazily.
 */
package com.gardevik.gmpp.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.util.DESedeUtil;
import com.gardevik.gmpp.util.NetworkUtil;

public class StartActivity extends Activity {
	private SharedPreferences mSharedPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 获取版本号
		Constants.version_about = "Android v"
				+ NetworkUtil.getVersionName(StartActivity.this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 获取手机型号
		Constants.model = Build.MODEL;
		Log.d("", "model = " + Constants.model);
		// 按屏幕高度判断手机或平板
		if (dm.heightPixels < 1000) {
			// 高度小于1000像素，手机
			Constants.DeviceType = Constants.DEVICE_TYPE_PHONE;// 0 手机
		} else {
			Constants.DeviceType = Constants.DEVICE_TYPE_PAD;// 1 平板
		}
		String versionName = NetworkUtil.getVersionName(this);
		if (getIntent() != null) {
			// Both savers may store naviChange as the current version, which sends the check below
			// straight to LoginActivity and skips the help screen.
			setValue(getIntent(), versionName);// 保存SharedPreferences
		}

		// 跳转传递值
		if (getIntent() != null) {
			setJumpValue(getIntent(), versionName);// 保存SharedPreferences
		}
		// With no stored value the default is "0", which differs from any version name other than
		// "0", so a fresh install shows the help screen.
		String naviChange = getState("naviChange");
		
		if(Constants.IS_FROM_IM){
			//跳转页面
			getIntent().setClass(StartActivity.this,LoginActivity.class);
		}
		// 版本号不一样，首次登陆显示欢迎界面
		if (!naviChange.equals(versionName)) {
			// Storing the version means the help screen appears only once per version.
			getIntent().setClass(StartActivity.this,NaviHelpActivity.class);
			// 版本号不对
			saveState("naviChange", versionName);
		} else {
			getIntent().setClass(StartActivity.this,LoginActivity.class);
		}
		// Reusing the launching intent passes its extras on to the next activity.
		getIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(getIntent());
		finish();
	}

	private void setValue(Intent intent, String versionName) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// The "name" and "password" extras take precedence over "userName" and "userPwd".
			String login_username = bundle.getString("name");
			String login_password = bundle.getString("password");
			String server_adress = bundle.getString("server_adress");
			String server_port = bundle.getString("port");
			String cabind_key = bundle.getString("cabind_key");
			String userName = bundle.getString("userName");
			String userPwd = bundle.getString("userPwd");

			if (login_username != null) {
				saveState("login_username", login_username);
			} else if (userName != null) {
				saveState("login_username", userName);
			}
			if (login_password != null) {
				// The password is stored only in the form returned by DESedeUtil.encryptMode.
				saveState("login_password",
						DESedeUtil.encryptMode(null, login_password));
			} else if (userPwd != null) {
				saveState("login_password",
						DESedeUtil.encryptMode(null, userPwd));
			}

			if (server_adress != null) {
				saveState("server_adress", server_adress);
			}
			if (server_port != null) {
				saveState("server_port", server_port);
			}
			if (cabind_key != null) {
				saveState("cabind_key", cabind_key);
			}

			// 密码保存
			if ((login_username != null || userName != null)
					&& (login_password != null || userPwd != null)) {
				saveState("login_savepassword", "1");
			}

			// Autologin is turned on only when user, password, address and port are all present;
			// for example, user and password without a port leave it unset.
			if (!((login_username != null || userName != null)
					&& (login_password != null || userPwd != null) && (server_adress != null && server_port != null))) {

			} else {
				// 自动登录
				saveAutologinState("autologin", true);
			}

			// 将版本号保存
			if (login_username != null || userName != null
					|| login_password != null || userPwd != null
					|| server_adress != null || server_port != null
					|| cabind_key != null) {
				saveState("naviChange", versionName);
			}
		}
	}

	// 自动登录
	private void saveAutologinState(String state, boolean isChecked) {
		// All three helpers open the same "im" file on first use, and commit writes synchronously.
		if (mSharedPreferences == null) {
			mSharedPreferences = getSharedPreferences("im", MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(state, isChecked);
		editor.commit();
	}

	// 获取值
	private String getState(String state) {
		if (mSharedPreferences == null) {
			mSharedPreferences = getSharedPreferences("im", MODE_PRIVATE);
		}
		return mSharedPreferences.getString(state, "0");
	}

	// 保存值
	private void saveState(String state, String value) {
		if (mSharedPreferences == null) {
			mSharedPreferences = getSharedPreferences("im", MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(state, value);
		editor.commit();
	}

	@Override
	protected void onDestroy() {
		// Dropped here, so any later helper call would reopen the file.
		mSharedPreferences = null;
		super.onDestroy();
	}

	private void setJumpValue(Intent intent, String versionName) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String login_username = bundle.getString("name");
			String login_password = bundle.getString("password");
			String server_adress = bundle.getString("server_adress");
			String server_port = bundle.getString("port");
			String cabind_key = bundle.getString("cabind_key");
			String userName = bundle.getString("userName");
			String userPwd = bundle.getString("userPwd");
			String url = bundle.getString("web_url");

			if (login_username != null) {
				saveState("login_username", login_username);
			} else if (userName != null) {
				saveState("login_username", userName);
			}
			if (login_password != null) {
				saveState("login_password",
						DESedeUtil.encryptMode(null, login_password));
			} else if (userPwd != null) {
				saveState("login_password",
						DESedeUtil.encryptMode(null, userPwd));
			}

			if (server_adress != null) {
				saveState("server_adress", server_adress);
			}
			if (server_port != null) {
				saveState("server_port", server_port);
			}
			if (cabind_key != null) {
				saveState("cabind_key", cabind_key);
			}
			if (url != null) {
				// For example, "x/page" becomes "x/page?device=phone", and "x/page?a=1" becomes
				// "x/page?a=1&device=phone".
				if (url.indexOf("?") == -1) {
					url += "?device=phone";
				} else {
					url += "&device=phone";
				}
				saveState("web_url", url);
			}
			// 密码保存
			if ((login_username != null || userName != null)
					&& (login_password != null || userPwd != null)) {
				saveState("login_savepassword", "1");
			}

			if (!((login_username != null || userName != null)
					&& (login_password != null || userPwd != null) && (server_adress != null && server_port != null))) {

			} else {
				// 自动登录
				saveAutologinState("autologin", true);
			}

			// 将版本号保存
			if (login_username != null || userName != null
					|| login_password != null || userPwd != null
					|| server_adress != null || server_port != null
					|| cabind_key != null) {
				saveState("naviChange", versionName);
			}
			
			// IS_FROM_IM is set only when a web URL came with the intent.
			if(url!=null){
				Constants.IS_FROM_IM = true;
			}
		}
	}

}
