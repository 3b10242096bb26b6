/*
 * Handles the Jump_To_Web broadcast. On the login page it saves any name, password, server, port,
 * key and web URL extras through LoginActivity, turns on the saved password and autologin when
 * enough fields are present, and reloads the page. On other pages it hands the web URL to
 * MainTabActivity.
 */
package com.gardevik.gmpp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.util.DESedeUtil;
import com.gardevik.gmpp.view.LoginActivity;
import com.gardevik.gmpp.view.MainTabActivity;

public class JumpToWebReciver extends BroadcastReceiver {

	/**
	 * Both activities are looked up when the receiver is created, not when a broadcast arrives,
	 * and are null if they were not registered then.
	 */
	MainTabActivity mMainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
	LoginActivity loginActivity = (LoginActivity) ActivityManagerUtil
			.getObject("LoginActivity");

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.gardevik.Jump_To_Web")) {
			
			Log.d("", "currentpage = " + Constants.currentPage);
			if (Constants.currentPage.equals("LoginActivity")) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					String login_username = bundle.getString("name");
					String login_password = bundle.getString("password");
					String server_adress = bundle.getString("server_adress");
					String server_port = bundle.getString("port");
					String cabind_key = bundle.getString("cabind_key"); //SSL
					String url = bundle.getString("web_url");
					
					Log.d("", "web_url = " + url);
					Log.d("", "web_url usrname = " + login_username);
					Log.d("", "web_urlpassword = " + (login_password != null ? "***" : null));
					Log.d("", "web_url address = " + server_adress);
					Log.d("", "web_url port = " + server_port);
					Log.d("", "web_url = " + url);
					
					if (login_username != null) {
						loginActivity.saveState("login_username",
								login_username);
					}
					// The password goes through DESedeUtil.encryptMode before it is stored.
					if (login_password != null) {
						loginActivity.saveState("login_password",
								DESedeUtil.encryptMode(null, login_password));
					}
					if (server_adress != null) {
						loginActivity.saveState("server_adress",
								server_adress);
					}
					
					if (server_port != null) {
						loginActivity.saveState("server_port", server_port);
					}
					//ssl
					if (cabind_key != null) {
						loginActivity.saveState("cabind_key", cabind_key);
					}
					
					if (url != null) {
						loginActivity.saveState("web_url", url);
					}
					
					// Saved password needs both name and password; autologin below also needs
					// server address and port.
					if (login_username != null && login_password != null) {
						loginActivity.saveState("login_savepassword", "1");
					}
					
					if (login_username != null && login_password != null
							&& server_adress != null && server_port != null) {
						loginActivity.saveAutologinState("autologin",true);
					}
					
					// IS_FROM_IM is set only when a web URL came with the broadcast.
					if (url != null) {
						Constants.IS_FROM_IM = true;
					}
					
					// Runs whenever extras are present, even if none of the fields were given.
					loginActivity.reload();
				}
				
			} else if(mMainTabActivity!=null){
				//IM 内部跳转进去，把网址数据传递过去
				Constants.IS_FROM_IM = true;
				// The URL extra is forwarded as given; with no registered MainTabActivity the
				// broadcast is ignored.
				mMainTabActivity.startToJump(intent.getStringExtra("web_url"));
			}
		} 
	}

}
