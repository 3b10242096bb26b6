/*
 * Shows the password change page as a WebView driven by ModifiPassword inside the main tab host.
 * The title bar's left button and the back key both hide the soft keyboard and return to the
 * settings tab. The left button does so only while ModifiPassword.newInstance().isShow() returns
 * true, whereas the back key always does. Both fetch MainTabActivity from ActivityManagerUtil, so
 * it must be registered under that name.
 */
package com.gardevik.gmpp.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.util.UpdateUI;

public class ChangePasswordActivity extends Activity{

	WebView editpassword_webview;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editpassword);
		LinearLayout mainlayout = (LinearLayout) findViewById(R.id.changepasswordmainlayout);
		mainlayout.setBackgroundColor(0xFFFFFFFF);
		mainlayout.setPadding(0, 0, 0, 0);
		setTitle();
		LinearLayout dialoglayout = (LinearLayout) findViewById(R.id.editpasswordlayout);
		dialoglayout.setVisibility(View.GONE);
		editpassword_webview = (WebView) findViewById(R.id.editpassword_webview);
		// The WebView must be found in the inflated layout before it is handed to ModifiPassword,
		// with null as the third argument.
		ModifiPassword.newInstance().onCreate(this, editpassword_webview, null);
	}

	/** 设置TitleBar */
	public void setTitle() {
		UpdateUI.newInstance().setTitleBar(this, R.id.editpassword_titlebar, 0,
				getString(R.string.talk_titlebar__button),
				getString(R.string.tab_modify_password), null,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (ModifiPassword.newInstance().isShow()) {
							hideInputBoard();
							MainTabActivity main = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
							main.setCurrentTab(Constants.TAB_SETTING);
						}
					}
				}, null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// The keyboard is hidden first so it is closed when this page is left.
			hideInputBoard();
			MainTabActivity main = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
			main.setCurrentTab(Constants.TAB_SETTING);
			result = true;
		}
		return result;
	}

	/**
	 * 用于隐藏虚拟键盘
	 */
	public void hideInputBoard() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Does nothing when the input method is inactive or no view has focus, since the window
		// token comes from the focused view.
		if (imm.isActive() && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(
					getCurrentFocus().getApplicationWindowToken(), 0);
		}
	}

}
