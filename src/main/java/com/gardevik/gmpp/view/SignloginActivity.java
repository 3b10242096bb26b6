/*
 * Drives sign-in with a Bluetooth signing token. It reuses the device remembered under "device" in
 * the "sign" preferences, or scans for one, then pairs, connects and logs into the token. Each
 * hardware step runs on its own background thread and posts a numbered message to handler, which
 * updates the status text on the main thread and starts the next step, so the chain 0, 1, 3, 5
 * (and 7) must keep that order. The chosen device and session live in signTokenMng and are read by
 * every step. signlogin then does a two-round XML exchange over HTTP POST, signs the server's
 * challenge with the token and passes the returned ticket to NetworkUtil.getToken, with this
 * activity as the callback that opens the main tabs.
 */
package com.gardevik.gmpp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvazo.app.SenseKeyDev;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.bean.Employee;
import com.gardevik.gmpp.service.ThreadCallback;
import com.gardevik.gmpp.util.NetworkUtil;
import com.gardevik.gmpp.util.ProgressUtil;
import com.gardevik.gmpp.util.SignCodeUtil;
import com.valtador.dvemng.DeviceManager;
import com.valtador.encrypt.DynByteArray;
import com.valtador.encrypt.Session;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SignloginActivity extends Activity implements ThreadCallback {
	private SharedPreferences sp;
	private SharedPreferences usersp;
	// 蓝牙设备数组
	private ArrayList<SenseKeyDev> devicesList;
	private DeviceManager devMng;
	private LinearLayout lySignScanLayout;
	private LinearLayout lySignConnectLayout;
	private String userbonePin = "12345678";
	private byte[] userPin = { '1', '2', '3', '4', '5', '6', '7', '8' };
	// 服务器地址
	private String serverAdress;
	// 服务器端口
	private String serverPort;
	// 返回的签名输出
	private DynByteArray vsignDATA = new DynByteArray();

	private ImageView imgSignStateImg;
	private TextView txSignStateInfor;
	private TextView txSignName;
	private TextView txSignInfor;
	private TextView txCustomlogin;
	private Button btnsignlogin;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message codes: 0 scan finished, 1 paired, 2 pairing failed, 3 connected, 4
			// connection failed, 5 token login ok, 6 token login failed, 7 certificate cached, 8
			// cache or server sign-in failure.
			switch (msg.what) {
			case 0:
				// Only the first device the scan returns is used, even if several were found.
				if (devicesList.size() > 0) {
					SenseKeyDev device = devicesList.get(0);
					setContentState(device);
					bondDevice();
				} else {
					txSignStateInfor.setText("没有配对到设备");
				}
				break;
			case 1:
				txSignStateInfor.setText("配对成功");
				txSignStateInfor.setText("正在连接……");
				connectToken();
				break;
			case 2:
				txSignStateInfor.setText("配对失败");
				break;
			case 3:
				txSignStateInfor.setText("连接成功");
				txSignStateInfor.setText("正在初始设备……");
				login();
				break;
			case 4:
				txSignStateInfor.setText("连接失败");
				break;
			case 5:
				// The certificate cache is fetched only when the session lacks it; in that case
				// the connected state is shown now and shown again when message 7 arrives.
				if (signTokenMng.session.isCertCache() == false) {
					getCertCache();
				}
				setContentedState();
				SharedPreferences.Editor etdit = sp.edit();
				// Remembering the device name lets onCreate find it among the paired devices on
				// the next launch and skip scanning and pairing.
				etdit.putString("device", signTokenMng.dev.name);
				etdit.commit();
				break;
			case 6:
				txSignStateInfor.setText("登录失败");
				break;
			case 7:
				setContentedState();
				SharedPreferences.Editor editer = sp.edit();
				editer.putString("device", signTokenMng.dev.name);
				editer.commit();
				break;
			case 8:
				// Code 8 is posted both by a failed certificate cache and by any failure in
				// signlogin, so this toast does not tell them apart.
				Toast.makeText(SignloginActivity.this, "登陆失败", Toast.LENGTH_LONG)
						.show();
				break;

			}
		}

	};

	private void setContentState(SenseKeyDev dev) {
		// Stores the device in signTokenMng first, because bondDevice and connectToken read the
		// device from there rather than taking it as a parameter.
		signTokenMng.dev = dev;
		lySignScanLayout.setVisibility(View.GONE);
		lySignConnectLayout.setVisibility(View.VISIBLE);

		imgSignStateImg.setImageResource(R.drawable.sign_connect);
		String devName = dev.name;
		// Address and signal strength joined by a single space.
		String devDetail = dev.addr + " " + dev.Rssi;

		txSignName.setText(devName);
		txSignInfor.setText(devDetail);
		txSignStateInfor.setText("正在连接蓝牙加密锁");
	}

	private void setContentedState() {
		// The sign-in button is enabled here, which is reached only after a successful token login
		// (code 5) or certificate cache (code 7).
		btnsignlogin.setEnabled(true);
		imgSignStateImg.setImageResource(R.drawable.sign_sucess);
		txSignStateInfor.setTextColor(Color.rgb(22, 150, 14));
		txSignStateInfor.setText("已成功连接到蓝牙锁");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signlogin);
		// 纪录扫描到的设备
		sp = getSharedPreferences("sign", MODE_PRIVATE);
		// 第一次登入
		SharedPreferences.Editor editor = sp.edit();
		// This flag is written as true every time the screen is created.
		editor.putBoolean("signlogin", true);// 表明登陆标志
		editor.commit();
		usersp = getSharedPreferences("im", MODE_PRIVATE);
		// Address and port come from the "im" preferences, which StartActivity fills from launch
		// extras; a missing key gives an empty string.
		serverAdress = usersp.getString("server_adress", "");
		serverPort = usersp.getString("server_port", "");

		imgSignStateImg = (ImageView) findViewById(R.id.signStateImg);
		txSignStateInfor = (TextView) findViewById(R.id.signStateInfor);
		txSignName = (TextView) findViewById(R.id.signName);
		txSignInfor = (TextView) findViewById(R.id.signInfor);
		txCustomlogin = (TextView) findViewById(R.id.tvscanDev);
		// 添加下划线
		txCustomlogin.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		devMng = DeviceManager.getInstance(this);
		// The session must exist before any background step runs, since every step calls into it.
		signTokenMng.session = Session.createSession(this);
		btnsignlogin = (Button) findViewById(R.id.btnsignlogin);
		lySignScanLayout = ((LinearLayout) findViewById(R.id.signScanLayout));
		lySignConnectLayout = ((LinearLayout) findViewById(R.id.signConnectLayout));
		String devName = sp.getString("device", "");
		// An empty name means no device was remembered, so the paired list is not searched.
		if (!devName.equals("")) {
			ArrayList<SenseKeyDev> pairedDevices = devMng.getPairedDevices();
			if (pairedDevices != null && pairedDevices.size() != 0) {
				for (SenseKeyDev device : pairedDevices) {

					// Devices are matched by name only; the first paired device with that name is
					// taken.
					if (device.name.equals(devName)) {
						signTokenMng.dev = device;
						break;
					}
				}
			}
		}
		// With no match a scan starts; with a match pairing is skipped and the flow goes straight
		// to connecting, resuming at code 3.
		if (signTokenMng.dev == null) {
			scanDev();
		} else {
			setContentState(signTokenMng.dev);
			connectToken();
		}
	}

	public void scanDev() {
		new Thread() {
			public void run() {
				// The scan blocks, so it runs off the main thread; the list is stored before code
				// 0 is posted because the handler reads devicesList.
				devicesList = devMng.scan(3, 1, 15000);

				sendMessage(0, null);
			}
		}.start();
	}

	private void bondDevice() {

		// An already paired device skips the pairing thread and posts code 1 at once.
		if (devMng.isPaired(signTokenMng.dev)) {

			sendMessage(1, null);
			return;
		}
		// 创建一个线程
		new Thread() {
			@SuppressLint("NewApi")
			public void run() {
				// Pairs using userbonePin; 0 means success (code 1), anything else gives code 2.
				int ret = signTokenMng.session.paird(signTokenMng.dev, null,
						userbonePin);
				if (ret == 0) {
					sendMessage(1, null);
				} else {

					sendMessage(2, null);
				}
			}
		}.start();
	}

	/**
	 * 连接蓝牙签名锁
	 */
	private void connectToken() {// 创建线程

		new Thread() {
			public void run() {
				// A return value of 0 means connected (code 3); anything else gives code 4.
				int ret = signTokenMng.session.connectToToken(signTokenMng.dev);
				if (ret == 0) {
					sendMessage(3, null);
				} else {

					sendMessage(4, null);
				}
			}
		}.start();
	}

	/**
	 * 初始化蓝牙锁
	 */
	private void login() {
		// 创建线程

		new Thread() {
			public void run() {
				int ret;
				synchronized (SignloginActivity.this) {
					// The login call holds the activity's monitor while it runs; 0 leads to code
					// 5, anything else to code 6.
					ret = signTokenMng.session.login(userPin);
				}
				if (ret == 0) {
					sendMessage(5, null);
				} else {

					sendMessage(6, null);
				}
			}
		}.start();

	}

	/**
	 * 获取蓝牙锁缓存
	 */
	private void getCertCache() {
		// 创建线程
		new Thread() {
			public void run() {
				// Success posts code 7, which shows the connected state and saves the device name;
				// failure posts code 8.
				int ret = signTokenMng.session.cacheCert();
				if (ret == 0) {
					sendMessage(7, null);
				} else {

					sendMessage(8, null);
				}
			}
		}.start();
	}

	/**
	 * 重新扫描设备
	 * 
	 * @param v
	 */
	public void driversrefresh(View v) {
		// Switches back to the scan layout and rescans; the result arrives as code 0, and the flow
		// restarts from there.
		txSignStateInfor.setText("正在扫描蓝牙锁……");
		lySignScanLayout.setVisibility(View.VISIBLE);
		lySignConnectLayout.setVisibility(View.GONE);
		scanDev();
	}

	/**
	 * 自定义登陆界面
	 * 
	 * @param v
	 */
	public void customlogin(View v) {
		Intent intent = new Intent();
		// Opens LoginActivity without finishing this screen, so back returns here.
		intent.setClass(SignloginActivity.this, LoginActivity.class);
		startActivity(intent);
	}

	/**
	 * 签名登陆验证
	 * 
	 * @param v
	 */
	public void signlogin(View v) {
		// The dialog is shown on the main thread and dismissed from the worker thread: once on the
		// success path before returning, otherwise at the end of run.
		final ProgressDialog pd = new ProgressDialog(this);
		// 设置不可取消
		pd.setCanceledOnTouchOutside(false);
		pd.setIndeterminate(true);
		pd.setMessage("登录中，请稍后……");
		pd.show();

		new Thread() {
			public void run() {

				try {
					// URL 参数
					String url;
					// clientRandom is sent in step 1 and is later appended after the server's
					// random to form the data that gets signed.
					String clientRandom = "5B3B12BC-D5A2-4ED9-A9AC-229AB164C496";
					String clientRequest1 = "";
					String clientRequest2 = "";
					String sessionId = "";
					String serverRandom = "";
					String clientsign = "";
					// clientRequest拼装，第一次的xml的发送
					clientRequest1 = "<?xml version='1.0' encoding='utf-8'?><request command='4' provider='GTP_Identify_Provider_CSP' tag='android' lang='2052' >"
							+ "<inputData step='1' provider='GTP_Identify_Provider_CSP' sessionID='' >"
							+ "<inputs><input id='clientrandom' value='"
							+ clientRandom
							+ "' />"
							+ "</inputs>" + "</inputData></request>";
					// 签名登陆的接口
					String adres = "Services/Identification/Server/httpRequest.ashx?cmd=0";
					url = String.format("http://%s:%s/%s", serverAdress, serverPort,adres);
					// The body is a form post with one field, clientRequest, holding the
					// URL-encoded XML.
					String data = "clientRequest="
							+ URLEncoder.encode(clientRequest1, "utf-8");

					String responseXMLData = httpPostRequest(url, data);// 发送
					XmlPullParserFactory factory = XmlPullParserFactory
							.newInstance();
					XmlPullParser xpp = factory.newPullParser();
					StringReader sr = new StringReader(responseXMLData);
					xpp.setInput(sr);// 开始解析
					// next() moves from the start of the document to the root element, whose
					// attributes success and credential are read; a missing success attribute
					// returns null and the resulting exception ends in code 8.
					xpp.next();// 读到第一行的下一行
					// 出错
					if (xpp.getAttributeValue(null, "success").equals("True") == false) {
						throw new Exception();
					}
					serverRandom = xpp.getAttributeValue(null, "credential");// 邮戳(serverrandom)
					// The following event is expected to be the element that carries sessionID.
					xpp.next();
					// 读到第二行的下一行
					sessionId = xpp.getAttributeValue(null, "sessionID");// sessionId
					// 待签名的随机串签名
					String signcode = serverRandom + clientRandom;
					int ret;
					// The signature is written into vsignDATA, and 0 means signing succeeded.
					ret = signTokenMng.session.signBySignCert(
							signcode.getBytes("UTF-16LE"), vsignDATA);// 签名
					if (ret == 0) {// 签名成功并验证
						// Converts the signature bytes to a string so it can be placed in the XML
						// attribute.
						clientsign = SignCodeUtil.signCode(vsignDATA);
						// 第二次的xml的XML的发送
						clientRequest2 = "<?xml version='1.0' encoding='utf-8'?><request command='4' provider='GTP_Identify_Provider_CSP' tag='android'  lang='2052' >"
								+ "<inputData step='2' provider='GTP_Identify_Provider_CSP' sessionID='"
								+ sessionId
								+ "' >"
								+ "<inputs>"
								+ "<input id='serverrandom' value='"
								+ serverRandom
								+ "' />"
								+ "<input id='clientsign' value='"
								+ clientsign
								+ "' />"
								+ "</inputs>"
								+ "</inputData></request>";
						// 签名登陆的接口
						adres = "Services/Identification/Server/httpRequest.ashx?cmd=0";
						url = String.format("http://%s:%s/%s",
								serverAdress, serverPort, adres);
						data = "clientRequest="
								+ URLEncoder.encode(clientRequest2, "utf-8");

						// The same parser is reused, reset onto the second response.
						responseXMLData = httpPostRequest(url, data);
						sr = new StringReader(responseXMLData);
						xpp.setInput(sr);
						xpp.next();// 读到第一行的下一行

						// 解析成功标志
						if (xpp.getAttributeValue(null, "success").equals(
								"True") == false) {
							throw new Exception();
						}
						// The ticket on the root element is what NetworkUtil.getToken exchanges
						// for the user's details.
						String ticket = xpp.getAttributeValue(null, "ticket");

						// Returning here skips the trailing dismiss, so the dialog is dismissed
						// exactly once on success.
						pd.dismiss();
						NetworkUtil.getToken(ticket, SignloginActivity.this);
						return;
					} else {// 签名失败
						sendMessage(8, null);
					}
				} catch (Exception e) {
					// Any exception, including network, parse or a missing attribute, ends in code
					// 8.
					sendMessage(8, null);
				}
				pd.dismiss();
			}
		}.start();

	}

	@Override
	public void onCallback(Object content, boolean success, int callid) {
		// The success flag and callid are not checked; content is cast to Employee and its fields
		// are stored as the current user.
		Constants.currentLoginState = true;
		Intent intent = new Intent();
		Employee employee = (Employee) content;
		Constants.currentUserid = employee.getUserid();// 保存用户账号
		Constants.currentUsername = employee.getUsername();// 保存用户名
		Constants.currentOrgid = employee.getOrgid();// 保存企业号
		intent.setClass(this, MainTabActivity.class);
		// NEW_TASK with CLEAR_TOP, followed by finish, removes this screen from the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// Closes the dialog held by ProgressUtil, which is separate from the one signlogin
		// creates.
		ProgressUtil.dismissProgressDialog();
		finish();
	}

	private void sendMessage(int what, String obj) {
		// Message.obtain takes a pooled message, and posting it to handler moves the result from
		// the worker thread to the thread that created handler.
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	/**
	 * Posts postData and returns the response body with the line breaks removed; for example, the
	 * lines "a" and "b" come back as "ab".
	 */
	private String httpPostRequest(String urlAddress, String postData)
			throws IOException {
		StringBuffer stringbuffer = new StringBuffer();
		String strLine = null;

		// 1,创建URL实例
		URL url = new URL(urlAddress);

		// 2,建立URL连接
		HttpURLConnection httpUrlConnection = (HttpURLConnection) url
				.openConnection();
		// 3,配置参数
		httpUrlConnection.setDoOutput(true);
		httpUrlConnection.setDoInput(true);
		// writeBytes below writes only the low byte of each character, which is enough because the
		// body is URL-encoded ASCII.
		httpUrlConnection.setRequestMethod("POST");// 采用POST模式
		httpUrlConnection.setUseCaches(false);// 设置不适用缓存
		// 4，获取URL连接响应流
		DataOutputStream out = new DataOutputStream(
				httpUrlConnection.getOutputStream());

		// 5，发送POST参数
		out.writeBytes(postData);

		// 6，取出流
		BufferedReader bufferReader = new BufferedReader(
				new InputStreamReader(httpUrlConnection.getInputStream()));
		// 7 ，读取流
		while ((strLine = bufferReader.readLine()) != null) {
			// readLine strips line ends, so the response lines are joined without separators.
			stringbuffer.append(strLine);
		}

		return stringbuffer.toString();
	}

}
