/*
 * Sends login, server-list, single sign-on and notification-count requests, each on a new
 * background thread, and reports through ThreadCallback.onCallback(data, isSuccess, index), with
 * index a Constants code naming the operation. Most methods call requestServer and treat
 * net_error, net_timeout and sometimes net_cancel as transport outcomes. They then parse the body
 * with the shared SaxParse into MyDefaultHandler's list of node maps, often reading only the first
 * node. The identification methods post to one handler path under root_url and differ in the
 * clientRequest XML they send and in how they read the reply. getServerList writes addresses into
 * static Constants fields, and getCountNum reads Constants and calls a SOAP service directly.
 * Callbacks run on the worker thread.
 */
package com.gardevik.gmpp.service;

import android.content.Context;
import android.util.Log;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.util.XmlUtil;
import com.gardevik.gmpp.view.MainMenuActivity;
import com.gardevik.gmpp.view.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class RequestAPI {

	/**
	 * Shared parser, fetched lazily by each worker thread that parses a reply; getShortcutList and
	 * getCountNum never touch it.
	 */
	private SaxParse mSaxParse;
	/**
	 * Created when the class loads, so newInstance finds it already set and returns it without
	 * building another.
	 */
	private static RequestAPI mRequestAPI = new RequestAPI();

	private RequestAPI() {

	}

	/**
	 * The constructor is private, so callers obtain the one RequestAPI here, and every request
	 * method runs on the object returned.
	 */
	public static RequestAPI newInstance() {
		if (mRequestAPI == null) {
			mRequestAPI = new RequestAPI();
		}
		return mRequestAPI;
	}

	/**
	 * 
	 * @Title: getShortcutList
	 * @Description: 获取移动应用快捷方式列表
	 * @param context
	 * @param urlString
	 * @param threadCallback
	 * @return void
	 * @throws
	 */
	public void getShortcutList(final Context context,
			final String urlString, final ThreadCallback threadCallback) {

		// Unlike the other methods, no marker check or parsing happens here: whatever
		// requestServer returns, a net_error or net_timeout marker included, goes to the callback
		// with isSuccess true under GETSHORTCUTLIST, and the caller interprets it.
		new Thread() {

			@Override
			public void run() {
				String respose = requestServer("GET", urlString, null);

				threadCallback.onCallback(respose, true, Constants.GETSHORTCUTLIST);
			}

		}.start();
	}

	/**
	 * 
	 * @Title: getServerList
	 * @Description: 获取服务器地址
	 * @param context
	 * @param urlString
	 * @param threadCallback
	 * @return void
	 * @throws
	 */
	public void getServerList(final Context context, final String urlString,
			final ThreadCallback threadCallback) {

		new Thread() {

			@Override
			public void run() {

				// sb stays empty unless an Identification node is found, so the callback can
				// receive an empty string together with isSuccess true.
				StringBuffer sb = new StringBuffer();
				String msg_server = null;
				String root_url = null;
				if (mSaxParse == null) {

					mSaxParse = SaxParse.newInstance();
				}

				Log.d("", "urlstring = " + urlString);

				String respose = requestServer("GET", urlString, null);

				// net_error and net_timeout both report the same localized shortcut_neterror text
				// with isSuccess false; net_cancel returns without any callback, so a cancelled
				// request leaves the caller with no notification.
				if ("net_error".equals(respose)) {

					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.GETSERVERLIST);
					return;

				} else if ("net_timeout".equals(respose)) {

					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.GETSERVERLIST);
					return;

				} else if ("net_cancel".equals(respose)) {
					return;

				}

				// Each request builds its own handler and reads its node list only after parse
				// returns; a parse failure is swallowed inside SaxParse, so the list holds
				// whatever the handler had received.
				MyDefaultHandler myDefaultHandler = new MyDefaultHandler();

				mSaxParse.parse(respose, myDefaultHandler);
				List<Map<String, String>> mList = myDefaultHandler.getNodeList();

				// 提取有效信息
				for (Map<String, String> map : mList) {

					// Every node is scanned with no break, so if several nodes share a service
					// code the last address wins. The Identification address fills both msg_server
					// and root_url, while the FileService and Portal addresses are written into
					// static Constants fields as a side effect, even when no Identification node
					// exists.
					String servicecode = map.get("servicecode");

					if (servicecode != null
							&& "GTP.Services.Identification".equals(servicecode)) {

						root_url = map.get("address");
						msg_server = map.get("address");

					}
					if(servicecode != null
							&&"GTP.Services.FileService".equals(servicecode)){
						Constants.fileServeraddress = map.get("address");
					}
					if(servicecode != null&&"GTP.Portal".equals(servicecode)){
						
						Constants.ClientUpdateServer = map.get("address");
					}
				}

				// Both parts come from the same address, so an Identification address A is
				// reported as the string A&A.
				if (msg_server != null && root_url != null) {

					sb.append(msg_server).append("&").append(root_url);

				}

				threadCallback.onCallback(sb.toString(), true, Constants.GETSERVERLIST);

			}

		}.start();
	}

	/**
	 * 
	 * @Title: getValidateList
	 * @Description: 获取验证列表－－用户名输入
	 * @param context
	 * @param root_url
	 * @param threadCallback
	 * @return void
	 * @throws
	 */
	public void getValidateList(final Context context, final String root_url,
			final ThreadCallback threadCallback) {

		new Thread() {

			@Override
			public void run() {

				// Posts the XmlUtil.buildXml("1", null) request to the identification handler and,
				// on success, reports the password provider id when some node lists it.
				StringBuffer url = new StringBuffer();

				if (mSaxParse == null) {

					mSaxParse = SaxParse.newInstance();
				}

				// root_url is used as given and the fixed handler path is appended, so a trailing
				// slash on root_url produces a doubled slash in the URL.
				url.append(root_url).append(
						"/Services/Identification/Server/httpRequest.ashx");

				String xmlString = XmlUtil.buildXml("1", null);

				// The same three form fields, with cmd 0 and lang 2052, go with every
				// identification request; only the clientRequest XML changes between methods.
				Map<String, String> map = new HashMap<String, String>();
				map.put("cmd", "0");
				map.put("lang", "2052");
				map.put("clientRequest", xmlString);

				String respose = requestServer("POST", url.toString(), map);

				if ("net_error".equals(respose)) {

					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.GETVALIDATE);
					return;

				} else if ("net_timeout".equals(respose)) {

					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.GETVALIDATE);
					return;

				} else if ("net_cancel".equals(respose)) {
					return;
				}

				String success = "";

				MyDefaultHandler myDefaultHandler = new MyDefaultHandler();

				mSaxParse.parse(respose, myDefaultHandler);
				List<Map<String, String>> mList = myDefaultHandler.getNodeList();

				// An empty node list, from an empty body or XML that failed to parse, is reported
				// as a network error.
				if (mList.isEmpty()) {
					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.GETVALIDATE);
					return;
				}

				// 提取有效信息
				if (mList.get(0).get("success") != null) {

					// Only the first node is read for success and errorMessage; a missing success
					// attribute leaves the empty string, which matches neither branch below.
					success = mList.get(0).get("success").toString();

				}

				// With success True the nodes are searched for the password provider id and only
				// the first match is reported; if no node carries it, or success is neither True
				// nor False, no callback is made.
				if ("True".equals(success)) {

					for (Map<String, String> node : mList) {

						String id = node.get("id");

						if (id != null && "GTP_Identify_Provider_Password".equals(id)) {

							threadCallback.onCallback(id, true, Constants.GETVALIDATE);

							break;

						}
					}

				} else if ("False".equals(success)) {

					// errorMessage is read from the first node and sent with isSuccess false;
					// toString is applied directly, so the reply must carry that field.
					String errorMessag = mList.get(0).get("errorMessage")
							.toString();
					threadCallback.onCallback(errorMessag, false, Constants.GETVALIDATE);

				}

			}

		}.start();
	}

	/**
	 * 
	 * @Title: getLoginUIParams
	 * @Description: 获取显示UI参数
	 * @param context
	 * @param root_url
	 * @param id
	 * @param threadCallback
	 * @return void
	 * @throws
	 */
	public void getLoginUIParams(final Context context, final String root_url,
			final String id, final ThreadCallback threadCallback) {

		new Thread() {

			@Override
			public void run() {

				// Posts the XmlUtil.buildXml("2", id) request and, on success, hands the callback
				// the entire node list rather than a single field, so the caller reads the login
				// UI parameters from the maps itself.
				StringBuffer url = new StringBuffer();

				if (mSaxParse == null) {

					mSaxParse = SaxParse.newInstance();
				}

				url.append(root_url).append(
						"/Services/Identification/Server/httpRequest.ashx");

				String xmlString = XmlUtil.buildXml("2", id);

				Map<String, String> map = new HashMap<String, String>();
				map.put("cmd", "0");
				map.put("lang", "2052");
				map.put("clientRequest", xmlString);

				String respose = requestServer("POST", url.toString(), map);

				if ("net_error".equals(respose)) {

					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.GETLOGINUIPARAMS);
					return;

				} else if ("net_timeout".equals(respose)) {

					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.GETLOGINUIPARAMS);
					return;

				} else if ("net_cancel".equals(respose)) {
					return;
				}

				String success = "";

				MyDefaultHandler myDefaultHandler = new MyDefaultHandler();

				mSaxParse.parse(respose, myDefaultHandler);
				List<Map<String, String>> mList = myDefaultHandler.getNodeList();

				// 提取有效信息
				if (mList.size() == 0) {
					// Unlike getValidateList, an empty list is not an early exit: success stays
					// empty and the else branch reports the fixed text false login message.
					success = "";

				} else if (mList.get(0).get("success") != null) {

					success = mList.get(0).get("success").toString();
				}

				// Any success value other than True, including a missing one, is treated as a
				// failure, so every parsed reply gets a callback here.
				if ("True".equals(success)) {

					threadCallback.onCallback(mList, true, Constants.GETLOGINUIPARAMS);

				} else {

					String errorMessage = "false login message";
					if (mList.size() != 0) {

						errorMessage = mList.get(0).get("errorMessage")
								.toString();
					}

					threadCallback.onCallback(errorMessage, false, Constants.GETLOGINUIPARAMS);

				}

			}

		}.start();
	}

	/**
	 * 
	 * @Title: verifyLoginInfo
	 * @Description: 发送用户信息进行验证
	 * @param context
	 * @param root_url
	 * @param userInfo
	 * @param threadCallback
	 * @return void
	 * @throws
	 */
	public void verifyLoginInfo(final Context context, final String root_url,
			final List<Map<String, String>> userInfo,
			final ThreadCallback threadCallback) {

		new Thread() {

			@Override
			public void run() {

				// Posts the XmlUtil.buildLoginXml(21, userInfo) request and maps the first node's
				// success, finished and errorCode fields onto four outcome indexes.
				StringBuffer url = new StringBuffer();

				if (mSaxParse == null) {

					mSaxParse = SaxParse.newInstance();
				}

				url.append(root_url).append(
						"/Services/Identification/Server/httpRequest.ashx");

				String xmlString = XmlUtil.buildLoginXml(21, userInfo);

				Map<String, String> map = new HashMap<String, String>();
				map.put("cmd", "0");
				map.put("lang", "2052");
				map.put("clientRequest", xmlString);

				String respose = requestServer("POST", url.toString(), map);
				Log.d("cabind", "cabind response received");
				// Only error and timeout are checked. Any other response, a cancel marker
				// included, goes on to parsing, and one that yields no node fails as a network error.
				if ("net_error".equals(respose)) {

					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.VERIFYLOGININFO);
					return;

				} else if ("net_timeout".equals(respose)) {

					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.VERIFYLOGININFO);
					return;

				}

				MyDefaultHandler myDefaultHandler = new MyDefaultHandler();

				mSaxParse.parse(respose, myDefaultHandler);
				List<Map<String, String>> mList = myDefaultHandler.getNodeList();

				if (mList.isEmpty()) {
					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.VERIFYLOGININFO);
					return;
				}

				// 提取有效信息
				String success = "";
				if (mList.get(0).get("success") != null) {

					success = mList.get(0).get("success").toString();
				}

				// finished defaults to False, so a successful reply without a finished field is
				// treated as needing a further step rather than as complete.
				String finished = "False";
				if (mList.get(0).get("finished") != null) {

					finished = mList.get(0).get("finished").toString();
				}

				// 认证成功
				if ("True".equals(success) && "True".equals(finished)) {

					// success and finished both True end authentication: the first node's ticket
					// is reported under VERIFYLOGININFO, and it must be present since toString is
					// called on it.
					String ticket = mList.get(0).get("ticket").toString();

					threadCallback.onCallback(ticket, true, Constants.VERIFYLOGININFO);

				} else if ("True".equals(success) && "False".equals(finished)) {
					// 认证成功，继续认证
					if (mList.get(0).get("isCALogin") != null
							&& "True".equals(mList.get(0).get("isCALogin"))) {

						// A further step is reported under CABINDORVERIFY with the node's code
						// only when isCALogin is True; otherwise this branch ends with no
						// callback.
						threadCallback
								.onCallback(mList.get(0).get("code"), true, Constants.CABINDORVERIFY);

					}

				} else {

					// Failure path, also taken when success is True with a finished value other
					// than True or False. errorCode 1 reports the message under RECABIND with
					// isSuccess true; errorCode 2 appends the cabind_dialog_text7 string, also
					// under RECABIND; any other or missing code reports the message under
					// VERIFYLOGININFO with isSuccess false.
					String errorMessage = mList.get(0).get("errorMessage")
							.toString();

					if (mList.get(0).get("errorCode") != null
							&& "1".equals(mList.get(0).get("errorCode"))) {

						threadCallback.onCallback(errorMessage, true, Constants.RECABIND);

					}
					else if (mList.get(0).get("errorCode") != null
							&& "2".equals(mList.get(0).get("errorCode"))) {

						threadCallback
								.onCallback(
										errorMessage
												+ context
														.getString(R.string.cabind_dialog_text7),
										true,
										Constants.RECABIND);

					} else {

						threadCallback.onCallback(errorMessage, false, Constants.VERIFYLOGININFO);
					}

				}

			}

		}.start();
	}

	/**
	 * 
	 * @Title: getVerifyCode
	 * @Description: 获取验证码
	 * @param context
	 * @param root_url
	 * @param userInfo
	 * @param threadCallback
	 * @return void
	 * @throws
	 */
	public void getVerifyCode(final Context context, final String root_url,
			final List<Map<String, String>> userInfo,
			final ThreadCallback threadCallback) {

		new Thread() {

			@Override
			public void run() {

				// Posts the XmlUtil.buildLoginXml(23, userInfo) request. Network failures and
				// empty replies are reported under VERIFYLOGININFO, not GETVERIFYCODE, so the
				// caller has to handle both indexes for this request.
				StringBuffer url = new StringBuffer();

				if (mSaxParse == null) {

					mSaxParse = SaxParse.newInstance();
				}

				url.append(root_url).append(
						"/Services/Identification/Server/httpRequest.ashx");

				String xmlString = XmlUtil.buildLoginXml(23, userInfo);

				Map<String, String> map = new HashMap<String, String>();
				map.put("cmd", "0");
				map.put("lang", "2052");
				map.put("clientRequest", xmlString);

				String respose = requestServer("POST", url.toString(), map);

				if ("net_error".equals(respose)) {

					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.VERIFYLOGININFO);
					return;

				} else if ("net_timeout".equals(respose)) {

					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.VERIFYLOGININFO);
					return;

				}

				MyDefaultHandler myDefaultHandler = new MyDefaultHandler();

				mSaxParse.parse(respose, myDefaultHandler);
				List<Map<String, String>> mList = myDefaultHandler.getNodeList();

				if (mList.isEmpty()) {
					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.VERIFYLOGININFO);
					return;
				}

				// 提取有效信息
				String success = "";
				if (mList.get(0).get("success") != null) {

					success = mList.get(0).get("success").toString();
				}

				String finished = "False";
				if (mList.get(0).get("finished") != null) {

					finished = mList.get(0).get("finished").toString();
				}

				// Both outcomes use GETVERIFYCODE with isSuccess true: success True with finished
				// False sends the string 0, anything else sends the first node's errorMessage,
				// which is null if absent. The caller tells them apart by the data.
				if ("True".equals(success) && "False".equals(finished)) {

					threadCallback.onCallback("0", true, Constants.GETVERIFYCODE);

				} else {

					threadCallback.onCallback(
							mList.get(0).get("errorMessage"), true, Constants.GETVERIFYCODE);

				}

			}

		}.start();
	}

	/**
	 * 
	 * @Title: verifyCodeInfo
	 * @Description: 验证码校验
	 * @param context
	 * @param root_url
	 * @param userInfo
	 * @param threadCallback
	 * @return void
	 * @throws
	 */
	public void verifyCodeInfo(final Context context, final String root_url,
			final List<Map<String, String>> userInfo,
			final ThreadCallback threadCallback) {

		new Thread() {

			@Override
			public void run() {

				// Posts the XmlUtil.buildLoginXml(24, userInfo) request; as in getVerifyCode,
				// transport failures and empty replies use the VERIFYLOGININFO index.
				StringBuffer url = new StringBuffer();

				if (mSaxParse == null) {

					mSaxParse = SaxParse.newInstance();
				}

				url.append(root_url).append(
						"/Services/Identification/Server/httpRequest.ashx");

				String xmlString = XmlUtil.buildLoginXml(24, userInfo);

				Map<String, String> map = new HashMap<String, String>();
				map.put("cmd", "0");
				map.put("lang", "2052");
				map.put("clientRequest", xmlString);

				String respose = requestServer("POST", url.toString(), map);

				if ("net_error".equals(respose)) {

					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.VERIFYLOGININFO);
					return;

				} else if ("net_timeout".equals(respose)) {

					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.VERIFYLOGININFO);
					return;

				}

				MyDefaultHandler myDefaultHandler = new MyDefaultHandler();

				mSaxParse.parse(respose, myDefaultHandler);
				List<Map<String, String>> mList = myDefaultHandler.getNodeList();

				if (mList.isEmpty()) {
					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.VERIFYLOGININFO);
					return;
				}

				// 提取有效信息
				String success = "";
				if (mList.get(0).get("success") != null) {

					success = mList.get(0).get("success").toString();
				}

				String finished = "False";
				if (mList.get(0).get("finished") != null) {

					finished = mList.get(0).get("finished").toString();
				}

				// 验证码校验成功
				if ("True".equals(success) && "False".equals(finished)) {

					// A passed check reports the first node's key field under VERIFYCODEINFO;
					// success True with finished True, or a success value other than True or
					// False, produces no callback.
					threadCallback.onCallback(mList.get(0).get("key"), true, Constants.VERIFYCODEINFO);

				} else if ("False".equals(success)) {

					// Explicit failure sends errorMessage with isSuccess false; toString means the
					// reply must include it.
					String errorMessage = mList.get(0).get("errorMessage")
							.toString();
					threadCallback.onCallback(errorMessage, false, Constants.VERIFYCODEINFO);

				}

			}

		}.start();
	}

	/**
	 * 
	 * @Title: verifyCAInfo
	 * @Description: 发送Key信息进行验证
	 * @param context
	 * @param root_url
	 * @param userInfo
	 * @param threadCallback
	 * @return void
	 * @throws
	 */
	public void verifyCAInfo(final Context context, final String root_url,
			final List<Map<String, String>> userInfo,
			final ThreadCallback threadCallback) {

		new Thread() {

			@Override
			public void run() {

				// Posts the XmlUtil.buildLoginXml(22, userInfo) request; reply handling matches
				// verifyLoginInfo branch for branch, including the RECABIND and CABINDORVERIFY
				// outcomes and the VERIFYLOGININFO error index.
				StringBuffer url = new StringBuffer();

				if (mSaxParse == null) {

					mSaxParse = SaxParse.newInstance();
				}

				url.append(root_url).append(
						"/Services/Identification/Server/httpRequest.ashx");

				String xmlString = XmlUtil.buildLoginXml(22, userInfo);

				Map<String, String> map = new HashMap<String, String>();
				map.put("cmd", "0");
				map.put("lang", "2052");
				map.put("clientRequest", xmlString);

				String respose = requestServer("POST", url.toString(), map);

				if ("net_error".equals(respose)) {

					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.VERIFYLOGININFO);
					return;

				} else if ("net_timeout".equals(respose)) {

					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.VERIFYLOGININFO);
					return;

				}

				MyDefaultHandler myDefaultHandler = new MyDefaultHandler();

				mSaxParse.parse(respose, myDefaultHandler);
				List<Map<String, String>> mList = myDefaultHandler.getNodeList();

				if (mList.isEmpty()) {
					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.VERIFYLOGININFO);
					return;
				}

				// 提取有效信息
				String success = "";
				if (mList.get(0).get("success") != null) {

					success = mList.get(0).get("success").toString();
				}

				// As in verifyLoginInfo, an absent finished field counts as False.
				String finished = "False";
				if (mList.get(0).get("finished") != null) {

					finished = mList.get(0).get("finished").toString();
				}

				// 认证成功
				if ("True".equals(success) && "True".equals(finished)) {

					String ticket = mList.get(0).get("ticket").toString();

					threadCallback.onCallback(ticket, true, Constants.VERIFYLOGININFO);

				} else if ("True".equals(success) && "False".equals(finished)) {
					// 认证成功，继续认证
					if (mList.get(0).get("isCALogin") != null
							&& "True".equals(mList.get(0).get("isCALogin"))) {

						threadCallback
								.onCallback(mList.get(0).get("code"), true, Constants.CABINDORVERIFY);

					}

				} else {

					// errorCode 1 and 2 both yield RECABIND with isSuccess true, code 2 with
					// cabind_dialog_text7 appended; other codes fail under VERIFYLOGININFO.
					String errorMessage = mList.get(0).get("errorMessage")
							.toString();

					if (mList.get(0).get("errorCode") != null
							&& "1".equals(mList.get(0).get("errorCode"))) {

						threadCallback.onCallback(errorMessage, true, Constants.RECABIND);

					}
					else if (mList.get(0).get("errorCode") != null
							&& "2".equals(mList.get(0).get("errorCode"))) {

						threadCallback
								.onCallback(
										errorMessage
												+ context
														.getString(R.string.cabind_dialog_text7),
										true,
										Constants.RECABIND);

					} else {

						threadCallback.onCallback(errorMessage, false, Constants.VERIFYLOGININFO);
					}

				}

			}

		}.start();
	}
	
	/**
	 * 
	 * @Title: getCountNum
	 * @Description: 获取数量标记
	 * @param callback
	 * @return void
	 * @throws
	 */
	public void getCountNum(final ThreadCallback callback){
		 
		new Thread() {

			@Override 
			public void run() {
				// Calls GetAppNotifyCountEx on the MobileService endpoint under
				// Constants.T6_SERVER over SOAP 1.1 and reports the result text under
				// GETOFFICECOUNT.
				String url = Constants.T6_SERVER + "/Portal/WebServices/MobileService.asmx"; 
				String NAMESPACE = "http://tempuri.org/";
				String METHODNAME = "GetAppNotifyCountEx";
				final String SOAPACTION = "http://tempuri.org/GetAppNotifyCountEx";   
				SoapObject msg = new SoapObject(NAMESPACE, METHODNAME);  
				// The callback must be a MainMenuActivity, since it supplies the menu id; any
				// other ThreadCallback makes this cast throw ClassCastException on the worker
				// thread.
				long menuid = ((MainMenuActivity)callback).getMenuId();
				msg.addProperty("menuId", menuid);  
				// Constants.currentUserid must hold a decimal number; otherwise parseLong throws
				// NumberFormatException and the thread ends without a callback.
				Long userid = Long.parseLong(Constants.currentUserid);
				msg.addProperty("userId", userid);  
				// deviceType is sent only for the phone and pad device types; any other DeviceType
				// value omits the property.
				if(Constants.DeviceType == Constants.DEVICE_TYPE_PHONE){
					msg.addProperty("deviceType", "Mobile");
				}else if(Constants.DeviceType == Constants.DEVICE_TYPE_PAD){
					msg.addProperty("deviceType", "Pad");
				}
				msg.addProperty("CustomData", null);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);  
				envelope.bodyOut = msg;  
				// dotNet tells ksoap2 to format the request the way .NET web services expect.
				envelope.dotNet = true;
				envelope.setOutputSoapObject(msg);  
				HttpTransportSE ht = new HttpTransportSE(url);  
				ht.debug = true;  
				//call request 
				String JsonData = null;
				try {  
					ht.call(SOAPACTION, envelope); 
					if (envelope.getResponse() != null) {   
						JsonData = envelope.getResult().toString(); 
					}   
				} catch (IOException e) {  
					e.printStackTrace();  
				} 
				catch (XmlPullParserException e) {  
					e.printStackTrace();  
				}  
				// A callback happens only when the call returned a non-null response; IOException
				// and XmlPullParserException are printed and swallowed, so failures give the
				// caller no notification.
				if(JsonData != null)
					callback.onCallback(JsonData, true, Constants.GETOFFICECOUNT);
			}
		}.start(); 
	}
	
	
	/**
	 * 
	 * @Title: getSingleloginParam
	 * @Description: 获取单点登录参数
	 * @param context
	 * @param urlString
	 * @param threadCallback
	 * @return void
	 * @throws
	 */
	public void getSingleloginParam(final Context context, final String urlString,
			final ThreadCallback threadCallback) {

		new Thread() {

			@Override
			public void run() {

				// Single sign-on parameter fetch by GET; net_cancel has no branch of its own and
				// falls into the parsing branch.
				if (mSaxParse == null) {

					mSaxParse = SaxParse.newInstance();
				}

				String respose = requestServer("GET", urlString, null);

				if ("net_error".equals(respose)) {

					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.SINGLELOGIN_GETPARAM);

				} else if ("net_timeout".equals(respose)) {

					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.SINGLELOGIN_GETPARAM);

				} else {

					MyDefaultHandler myDefaultHandler = new MyDefaultHandler();

					mSaxParse.parse(respose, myDefaultHandler);
					List<Map<String, String>> mList = myDefaultHandler
							.getNodeList();

					// 提取有效信息
					for (Map<String, String> map : mList) {

						// The first node with a parameters field is reported under
						// SINGLELOGIN_GETPARAM; if none has one, no callback is made.
						String parameters = map.get("parameters");

						if (parameters != null) {

							threadCallback.onCallback(parameters, true, Constants.SINGLELOGIN_GETPARAM);
							break;

						}

					}

				}
			}

		}.start();
	}

	/**
	 * 
	 * @Title: refreshSinglelogin
	 * @Description: 更新刷新token
	 * @param context
	 * @param urlString
	 * @param threadCallback
	 * @return void
	 * @throws
	 */
	public void refreshSinglelogin(final Context context,
			final String urlString, final ThreadCallback threadCallback) {

		new Thread() {

			@Override
			public void run() {

				if (mSaxParse == null) {

					mSaxParse = SaxParse.newInstance();
				}

				// Same transport handling as getSingleloginParam; there is likewise no separate
				// net_cancel branch.
				String respose = requestServer("GET", urlString, null);

				if ("net_error".equals(respose)) {

					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.SINGLELOGIN_REFRESH);

				} else if ("net_timeout".equals(respose)) {

					threadCallback.onCallback(
							context.getString(R.string.shortcut_neterror),
							false, Constants.SINGLELOGIN_REFRESH);

				} else {

					MyDefaultHandler myDefaultHandler = new MyDefaultHandler();

					mSaxParse.parse(respose, myDefaultHandler);
					List<Map<String, String>> mList = myDefaultHandler
							.getNodeList();

					// 提取有效信息
					for (Map<String, String> map : mList) {

						// The loop only ever reads the first node: its success value, null if
						// absent, is sent with isSuccess true, so the caller judges the outcome
						// from the value. An empty list gives no callback.
						String success = map.get("success");
						threadCallback.onCallback(success, true, Constants.SINGLELOGIN_REFRESH);
						break;

					}

				}
			}

		}.start();
	}

	/**
	 * 
	 * @Title: requestServer
	 * @Description: 请求服务器数据
	 * @param methodName
	 * @param urlString
	 * @param map
	 * @return String
	 * @throws
	 */

	private String requestServer(String methodName, String urlString,
			Map<String, String> map) {

		// Both GET and POST go through NetworkConnector.doPost, with map null for GET; the methods
		// above compare its result against the net_error, net_timeout and net_cancel markers
		// before parsing.
		Log.d("", methodName + "  " + urlString);
		return NetworkConnector.doPost(methodName, urlString, map);

	}

}
