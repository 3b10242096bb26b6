/*
 * Settings screen inside MainTabActivity that offers password change, an about page, user
 * switching and an automatic-login toggle. onCreate fetches the tab host, registers this activity
 * in ActivityManagerUtil and wires three buttons from parallel arrays. The first two buttons and
 * the back key switch the tab host's current tab; they do not start or finish activities.
 */
package com.gardevik.gmpp.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.service.EmployeeService;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.util.DESedeUtil;
import com.gardevik.gmpp.util.DialogUtil;
import com.gardevik.gmpp.util.UpdateUI;
import com.gardevik.gmpp.widget.SlidingWidget;

public class SettingActivity extends Activity{

	int[] buttonIDList;// 设置列表的ID
	View.OnClickListener[] onClickListenerList;// 设置列表的监听
	LinearLayout layoutSettingTitleBar;
	EmployeeService mEmployeeService;
	MainTabActivity mMainTabActivity;
	private View.OnClickListener editpasswordListener = new View.OnClickListener() {// 修改密码
		@Override
		public void onClick(View v) {
			// After a successful password change the shared instance is null, so nothing is
			// reloaded and the tab switch alone shows the form; otherwise the existing form is
			// reloaded first.
			if (ModifiPassword.getInstance()!=null) {
				ModifiPassword.newInstance().reload();
			}
			mMainTabActivity.setCurrentTab(Constants.TAB_MODIFYPASSWORD);
		}
	};
	private View.OnClickListener aboutListener = new View.OnClickListener() {// 关于
		@Override
		public void onClick(View v) {
			mMainTabActivity.setCurrentTab(Constants.TAB_ABOUT);
		}
	};
	private View.OnClickListener switchuserListener = new View.OnClickListener() {// 用户切换
		@Override
		public void onClick(View v) {
			// 显示切换登录弹框
			DialogUtil.showSwitchUserDialogue(SettingActivity.this);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.popwin_moredialog);
		mMainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
		// Must come before setTitle, which looks this activity up under that key.
		ActivityManagerUtil.putObject("SettingActivity", this);
		setTitle();
		mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");
		// 设置按钮的监听
		buttonIDList = new int[] { R.id.popwin_moredialog_editpassword, R.id.popwin_moredialog_about,
				R.id.popwin_moredialog_switchuser };
		onClickListenerList = new View.OnClickListener[] { editpasswordListener, aboutListener, switchuserListener };
		// Each entry in buttonIDList is paired with the listener at the same index in
		// onClickListenerList, so both arrays must keep the same order and length.
		for (int i = 0; i < buttonIDList.length; i++) {
			View view = findViewById(buttonIDList[i]);
			view.setOnClickListener(onClickListenerList[i]);
		}
		SlidingWidget popwin_moredialog_autologin = (SlidingWidget)findViewById(R.id.popwin_moredialog_autologin);
		// The slider starts from the saved autologin state, and each change is saved at once.
		popwin_moredialog_autologin.setOnSelectedChangeListener(new SlidingWidget.OnSelectedChangeListener() {
            @Override
            public void onSelected(boolean isopen) {
                // 刷新自动登录状态
                DialogUtil.saveState(SettingActivity.this, "autologin",isopen);
                // Turning the toggle on also stores the trimmed current password, encrypted by
                // DESedeUtil; turning it off saves only the flag.
                if (isopen) {
                    DialogUtil.saveState(SettingActivity.this, "login_password", DESedeUtil.encryptMode(null, Constants.currentPassword.trim()));
                }
            }}, DialogUtil.getState(SettingActivity.this, "autologin"));
		
		((LinearLayout)findViewById(R.id.changewhite1)).setBackgroundResource(R.drawable.dialog_tip_up1);
		((TextView)findViewById(R.id.popwin_moredialog_editpassword)).setBackgroundResource(R.drawable.dialog_tip_down1);
		((TextView)findViewById(R.id.popwin_moredialog_about)).setBackgroundResource(R.drawable.dialog_tip_bottom1);
	}

	/**
	 * 设置标题
	 */
	public void setTitle() {
		UpdateUI.newInstance().setTitleBar(
				(SettingActivity) ActivityManagerUtil.getObject("SettingActivity"), R.id.setting_titlebar, 0, null,
				this.getString(R.string.tab_setting), null, null, null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and returns to the main tab instead of closing the screen; other keys
		// return false, which reports them as not handled here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MainTabActivity main = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
			main.setCurrentTab(Constants.TAB_MAINTAB);
			return true;
		} else {
			return false;
		}
	}
}
