/*
 * Downloads a user's picture description over HTTP in the background and pulls the Base64 image
 * text out of it. The decoded bytes go to AsyncImageLoader, and the value it returns is saved in
 * preferences. A shared progress dialog is shown before the request and dismissed afterwards. A
 * null result shows an error dialog whose wording depends on whether the user is the current one.
 */
package com.gardevik.gmpp.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.service.AsyncImageLoader;
import com.gardevik.gmpp.service.MultiPartFormOutputStream;
import com.gardevik.gmpp.view.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadAsyncTask extends AsyncTask<String, Void, String> {
	private Activity mActivity;
	private String userId;

	public DownloadAsyncTask(Activity context,String userId) {
		mActivity = context;
		this.userId = userId;
	}

	@Override
	protected String doInBackground(String... params) {
		AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		String urlStr = params[0];
		String user_image = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection httpurlconnection = (HttpURLConnection) MultiPartFormOutputStream
					.createConnection(url, "GET", null);
			httpurlconnection.setRequestMethod("GET");
			httpurlconnection.setRequestProperty("Connection", "Keep-Alive");
			httpurlconnection.setRequestProperty("Cache-Control", "no-cache");
			httpurlconnection.setConnectTimeout(10000);
			int statue = httpurlconnection.getResponseCode();
			if (statue == 200) {
				String userInfo = NetworkUtil
						.convertStreamToString(httpurlconnection
								.getInputStream());
				
				// The lazy group stops at the first closing tag, so each <pic> element is handled
				// on its own; with several matches, the last one's result is returned.
				Pattern pattern = Pattern.compile("<pic>(.*?)</pic>");
				
				Matcher matcher = pattern.matcher(userInfo);
				while (matcher.find()) {
					String data = matcher.group(1).trim();
					// For "<![CDATA[abc]]>" the part after CDATA is "[abc]]>", and removing
					// brackets leaves "abc>"; decode is then given length()-1. Text without CDATA
					// makes datas[1] throw, and the catch returns null.
					String[] datas = data.split("CDATA");// 去除无用的标签
					String data1 = datas[1];
					String imageBase=data1.replace("[", "").replace("]", "");
					if(imageBase==null){
						return null;
					}
					user_image = asyncImageLoader.downloadUserImage(
							Base64.decode(imageBase, 0, imageBase.length()-1), userId);

					
					SharedPreferences sp=mActivity.getSharedPreferences(userId+"user_image", 0);
					sp.edit().putString(userId+"user_image", user_image).commit();	
				}
                return user_image;
				
			}else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		ProgressUtil.dismissProgressDialog();
		if (result == null) {
			if(userId.equals(Constants.currentUserid)){
			DialogUtil.showDialog(mActivity,
					mActivity.getString(R.string.myimage_dialogbutton),
					mActivity.getString(R.string.login_dialogbutton));
		     }else{
		     DialogUtil.showDialog(mActivity,
						mActivity.getString(R.string.userimage_dialogbutton),
						mActivity.getString(R.string.login_dialogbutton));
		     }
		}
		// Both references are released once the task has finished, so the task no longer holds the
		// activity.
		mActivity = null;
		userId = null;
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		ProgressUtil.showProgressDialog(mActivity, mActivity
				.getString(R.string.group_dialog_wait));
		super.onPreExecute();
	}

}
