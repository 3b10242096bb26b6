/*
 * Checks the update service at the server address and port saved in the activity. It parses the
 * XML reply through SaxParse and MyDefaultHandler and returns the first node carrying a download
 * path, version number and agreement number as a VersionBean. onPostExecute compares that result
 * with the saved agreement number and the installed version, opens the update dialog or the notice
 * dialog, then drops its references. address and port are written in doInBackground and read in
 * onPostExecute, an order AsyncTask guarantees.
 */
package com.gardevik.gmpp.util;

import android.content.Context;
import android.os.AsyncTask;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.bean.VersionBean;
import com.gardevik.gmpp.service.MultiPartFormOutputStream;
import com.gardevik.gmpp.service.MyDefaultHandler;
import com.gardevik.gmpp.service.SaxParse;
import com.gardevik.gmpp.service.UpdateManager;
import com.gardevik.gmpp.view.MainTabActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class UpdateVersionAsyncTask extends AsyncTask<String, Void, VersionBean> {

	private MainTabActivity mActivity;
	private String versionCode;//当前的版本号
	private UpdateManager um;
	private String address;
	private String port;

	public UpdateVersionAsyncTask(MainTabActivity mActivity, String versionCode) {
		this.mActivity = mActivity;
		this.versionCode = versionCode;
		this.um = new UpdateManager(mActivity);
	}

	@Override
	protected VersionBean doInBackground(String... params) {
		address = mActivity.getState("server_adress");
		port = mActivity.getState("server_port");
		String urlStr = "http://" + address + ":" + port + "/WebService/IM/VersionUpdate/MobileVersionUpdateService.aspx?Type=Android&AppId="
				+ "YOUR_APP_ID";

		try {
			URL url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) MultiPartFormOutputStream
					.createConnection(url, "GET", null);
			urlConn.setRequestMethod("GET");
			urlConn.setRequestProperty("Connection", "Keep-Alive");
			urlConn.setRequestProperty("Cache-Control", "no-cache");
			urlConn.setConnectTimeout(10 * 1000);

			int responseCode = urlConn.getResponseCode();
			// Any status other than 200, or a reply without a matching node, ends in a null
			// result.
			if (responseCode == 200) {
				String respString = NetworkUtil.convertStreamToString(urlConn
						.getInputStream());
				SaxParse saxParse = SaxParse.newInstance();
				MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
				saxParse.parse(respString, myDefaultHandler);
				List<Map<String, String>> nodeList = myDefaultHandler
						.getNodeList();
				for (Map<String, String> map : nodeList) {
					// VersionInfo is not checked here; if it is absent its toString throws, and
					// the catch below turns that into a null result.
					if (map.get("DownPath") != null
							&& map.get("VersionSn") != null
							&& map.get("VersionAgreeSn") != null) {

						VersionBean vb = new VersionBean();
						String downPath = map.get("DownPath").toString();
						String versionSn = map.get("VersionSn").toString();
						String versionAgreeSn = map.get("VersionAgreeSn")
								.toString();
						String versionInfo = map.get("VersionInfo").toString();
						vb.setDownPath(downPath);
						vb.setVersionAgreeSn(versionAgreeSn);
						vb.setVersionInfo(versionInfo);
						vb.setVersionSn(versionSn);
						return vb;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(VersionBean result) {
		// A missing saved agreement number counts as 1.
		float versionAgreeSn = Float.parseFloat(mActivity.getSharedPreferences(
				"version_info", Context.MODE_PRIVATE).getString(
				"versionAgreeSn", "1").toString());
		if (result != null) {
			UpdateManager.apkUrl = Constants.ClientUpdateServer + "/ClientFiles/gmpp/GMPP.apk";
			um.versionAgreeSnNew = result.getVersionAgreeSn();
			// 当前版本协议号小于服务器协议号
			if (versionAgreeSn < Float.parseFloat(result.getVersionAgreeSn())) {
				mActivity.showUpdateDialog(result.getVersionInfo());
			} else if (Float.parseFloat(versionCode) < Float.parseFloat(result
					.getVersionSn())) {
				mActivity.showNoticeDialog(result.getVersionSn(),
						result.getVersionInfo(), address, port);
			}
		}
		super.onPostExecute(result);
		// Released after use, so the finished task does not keep the activity alive.
		mActivity = null;
		um = null;
		versionCode = null;
		address = null;
		port = null;
		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
