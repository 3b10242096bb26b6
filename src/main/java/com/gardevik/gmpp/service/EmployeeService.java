/*
 * Clears saved login and per-user settings from the private "im" SharedPreferences file. The
 * per-user keys end with Constants.currentUserid, so deleteAllInfo must run while that id still
 * names the user being cleared. deleteAutoLogin removes only the autologin flag and keeps the
 * saved name and password.
 */
package com.gardevik.gmpp.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardevik.gmpp.bean.Constants;

public class EmployeeService implements ThreadCallback {

	public void deleteAllInfo(Context mContext){
		try {
			SharedPreferences sp = mContext.getSharedPreferences("im",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.remove("autologin");
			editor.remove("login_username");
			editor.remove("login_savepassword");
			editor.remove("login_password");
			// Keys are built from the current id; if a different user id is current, that user's
			// entries are removed instead.
			editor.remove("islogin_" + Constants.currentUserid);

			editor.remove("remind_sound_" + Constants.currentUserid);
			editor.remove("remind_shake_" + Constants.currentUserid);
			editor.remove("remind_notification_" + Constants.currentUserid);
			editor.remove("remind_voice_" + Constants.currentUserid);
			editor.remove("remind_push_" + Constants.currentUserid);
			editor.remove("systemset_tabselect_num_" + Constants.currentUserid);
			editor.remove("depid_" + Constants.currentUserid);
			editor.remove("depname_" + Constants.currentUserid);
			editor.remove("leaf_" + Constants.currentUserid);
			editor.remove("theme_talkbagset_" + Constants.currentUserid);
			editor.remove("theme_titlebarset_" + Constants.currentUserid);
			editor.remove("theme_talkbubbleset_" + Constants.currentUserid);

			// commit writes synchronously, its boolean result is ignored, and any exception is
			// only printed.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void deleteAutoLogin(Context mContext){
		try {
			SharedPreferences sp = mContext.getSharedPreferences("im",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.remove("autologin");
			editor.commit();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Empty implementation: callbacks delivered here have no effect.
	 */
	@Override
	public void onCallback(Object anytype, boolean success, int requestflag) {
	}

}
