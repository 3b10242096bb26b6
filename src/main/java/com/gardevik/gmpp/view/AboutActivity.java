/*
 * Shows the version label and an about message as a full page inside the main tab host. The title
 * bar's left button and the back key both return to the settings tab. Both paths fetch
 * MainTabActivity from ActivityManagerUtil under that name, so it must be registered there first.
 */
package com.gardevik.gmpp.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.util.NetworkUtil;
import com.gardevik.gmpp.util.UpdateUI;

public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setTitle();
		
		LinearLayout mainlayout = (LinearLayout) findViewById(R.id.about_mainlayout);
		// A white background, zero padding and a hidden dialog area make the about layout show as
		// a plain page.
		mainlayout.setBackgroundColor(0xFFFFFFFF);
		mainlayout.setPadding(0, 0, 0, 0);
		LinearLayout dialoglayout = (LinearLayout) findViewById(R.id.about_dialoglayout);
		dialoglayout.setVisibility(View.GONE);
		
		/*设置标识*/
		TextView version = (TextView) findViewById(R.id.about_version);
		// The label is cached in the shared Constants field and built only when null or empty; a
		// value already set elsewhere is shown as is.
		if(Constants.version_about==null || Constants.version_about.equals(""))
			Constants.version_about = "Android v" + NetworkUtil.getVersionName(AboutActivity.this);
		version.setText(Constants.version_about);
		// The message is formatted with the current version name every time, independent of the
		// cached label.
		String msg = String.format(getString(R.string.about_message), NetworkUtil.getVersionName(AboutActivity.this));
		TextView aboutmsgs = (TextView) findViewById(R.id.about_aboutmsgs);
		Log.d("", "log + "+msg);
		aboutmsgs.setText(msg);
	}
	
	/**设置TitleBar*/
	public void setTitle(){
		UpdateUI.newInstance().setTitleBar(this, R.id.about_titlebar, 0, getString(R.string.talk_titlebar__button), getString(R.string.tab_about), null, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainTabActivity main = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
				main.setCurrentTab(Constants.TAB_SETTING);
			}
		}, null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the back key is consumed; other keys return false without calling the superclass
		// handler.
		if(KeyEvent.KEYCODE_BACK == keyCode){
			MainTabActivity main = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
			main.setCurrentTab(Constants.TAB_SETTING);
			result = true;
		}
		return result;
	}
}
