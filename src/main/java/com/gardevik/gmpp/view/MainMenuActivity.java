/*
 * Shows a grid of application shortcuts built from an AppTree and handles what happens when one is
 * tapped. onCreate registers the download receiver, loads a cached XML tree from external storage
 * through getDataByDB, builds the grid in initShortcutUI, and then starts a worker thread whose
 * run() calls onCallback(GETSHORTCUTLIST) to fetch a fresh tree. updateUI turns the current
 * level's Elements into map rows and posts ACTION_REFLESH, so mHandler swaps the adapter data on
 * the main thread. Taps and the back key move through appTree while holding Constants.mutex.
 * Timers, download-service broadcasts and server callbacks all report back through mHandler
 * messages.
 */
package com.gardevik.gmpp.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.gmpp.view.R;
import com.gardevik.gmpp.adapter.MainBaseAdapter;
import com.gardevik.gmpp.bean.AppTree;
import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.bean.Element;
import com.gardevik.gmpp.service.AsyncImageLoader;
import com.gardevik.gmpp.service.DownloadApkService;
import com.gardevik.gmpp.service.EmployeeService;
import com.gardevik.gmpp.service.ImageLoaderCallback;
import com.gardevik.gmpp.service.RequestAPI;
import com.gardevik.gmpp.service.ThreadCallback;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.util.Base64;
import com.gardevik.gmpp.util.DialogUtil;
import com.gardevik.gmpp.util.NetworkUtil;
import com.gardevik.gmpp.util.ProgressUtil;
import com.gardevik.gmpp.util.Util;
import com.gardevik.gmpp.widget.DownloadImageView;
import com.gardevik.gmpp.widget.DownloadProssesListener;
import com.gardevik.gmpp.widget.WebviewItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainMenuActivity extends Activity implements Runnable,
		AdapterView.OnItemClickListener, View.OnClickListener, ThreadCallback,
		ImageLoaderCallback {
	/**
	 * Set true the first time onCreate shows the not-logged-in dialog, so a repeat run of onCreate
	 * skips it; nothing in this class resets it.
	 */
	public boolean isShowing = false;
	/**
	 * Message codes that mHandler handles. The SIGN_ codes come from DownloadApkReceiver,
	 * REFLESH_UI_DONE comes from the timer started in beginTimer, and PROTECT_TIMEON comes from
	 * beginProtectTimer.
	 */
	public static final int ACTION_REFLESH = 0;

	public static final int ACTION_QUIT = 1;

	public static final int SIGN_DOWNLOADING = 3;

	public static final int SIGN_DOWNLOAD_DONE = 4;

	public static final int SIGN_DOWNLOAD_FAILURE = 5;

	public static final int SIGN_DOWNLOAD_INTERRUPT = 6;

	public static final int SIGN_DOWNLOAD_START = 2;

	public static final int REFLESH_UI_DONE = 7;

	public static final int PROTECT_TIMEON = 8;

	/**
	 * Tree of menu elements. getReceintRoot() is the level currently on screen, and
	 * stepDown/stepUp change it as the user moves through groups.
	 */
	public AppTree appTree;

	public EmployeeService mEmployeeService;

	/**
	 * Grid rows use the keys id, name, url, img, img_url, itemtype, num and hasInstalled. updateUI
	 * replaces the whole list, and ACTION_REFLESH hands the new reference to the adapter.
	 */
	public List<Map<String, Object>> mAppList = new ArrayList<Map<String, Object>>();

	private MainTabActivity mMainTabActivity;
	private AsyncImageLoader mAsyncImageLoader; // 异步加载图片の类
	private RequestAPI mRequestAPI; // 请求接口构件类
	private MainBaseAdapter mAppAdapter;

	/**
	 * Used for its class when starting the service in startDownload, and for stopDownload calls.
	 */
	DownloadApkService downloadApkService = new DownloadApkService();

	/**
	 * Set when no cached tree file exists, then passed to NetworkUtil.getAppTree on the next
	 * fetch.
	 */
	boolean reflesh = false;

	/**
	 * Part of the cache file path, so each menu id reads and writes its own cached tree.
	 */
	long menuId = -1;

	public long getMenuId() {
		return menuId;
	}

	public void setMenuId(long menuId) {
		this.menuId = menuId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shared instances are looked up by name in the ActivityManagerUtil registry instead of
		// being passed in.
		mMainTabActivity = (MainTabActivity) ActivityManagerUtil
				.getObject("MainTabActivity");
		if (mMainTabActivity != null) {
			MainTabActivity.mCurrentTab = "MainMenuActivity";
		}
		// Reuses the registered EmployeeService, or creates one and registers it so that other
		// screens share it.
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService",
					mEmployeeService);
		}
		// Registers this activity only if no instance is registered yet; onDestroy removes the
		// entry again.
		if (ActivityManagerUtil.getObject("MainMenuActivity") == null) {
			ActivityManagerUtil.putObject("MainMenuActivity", this);
		}
		if (mRequestAPI == null) {
			mRequestAPI = RequestAPI.newInstance();
		}
		mAsyncImageLoader = new AsyncImageLoader();

		// Must run before any download starts so progress broadcasts reach this activity;
		// onDestroy unregisters the receiver.
		registerBroadcaseReciver();

		if (Constants.currentLoginState) {
			ProgressUtil.showProgressDialog(MainMenuActivity.this,
					getString(R.string.group_dialog_wait));

			// Must come before initShortcutUI, because the adapter is built around mAppList, which
			// this call fills from the cache.
			getDataByDB();

			initShortcutUI();
			// appTree stays null when there is no cache file or it is empty; the network fetch
			// below fills it later.
			if (appTree != null) {
				updateUI(appTree.getReceintRoot().getChildGroups());
			}
			( new Thread(this)).start();
		} else {
			if (!isShowing) {
				isShowing = true;
			DialogUtil
					.showDialog(this, getString(R.string.shortcut_neterror),
							getString(R.string.login_dialogbutton));
			}

		}
	}

	/**
	 * Re-reads the cached tree for the current menuId and shows its current level again, without a
	 * network request.
	 */
	public void changePortal() {
		getDataByDB();
		if (appTree != null) {
			updateUI(appTree.getReceintRoot().getChildGroups());
		}
	}

	Timer timer;
	Timer countTimer;
	Timer protectTimer;

	/**
	 * First run after 10 s and then every 150 s, on the Timer's own thread. Each run requests
	 * counts, and the answer comes back through onCallback(GETOFFICECOUNT).
	 */
	private void beginCountRefleshTimer() {
		cancelCountRefleshTimer();
		countTimer = new Timer();
		countTimer.schedule(new TimerTask() {

			@Override
			public void run() {

				batchGetOfficeCount();

			}

		}, 10000, 150000);
	}

	/**
	 * Can be called when no timer exists; it leaves countTimer null either way.
	 */
	private void cancelCountRefleshTimer() {
		if (countTimer != null) {
			countTimer.cancel();
		}
		countTimer = null;
	}

	/**
	 * A fallback that closes the progress dialog: about 20 s after a tree request, PROTECT_TIMEON
	 * cancels this timer and dismisses the dialog. So the timer fires once unless something
	 * cancels it earlier.
	 */
	private void beginProtectTimer() {
		cancelProtectTimer();
		protectTimer = new Timer();
		protectTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				mHandler.sendEmptyMessage(PROTECT_TIMEON);
			}

		}, 20000, 20000);
	}

	private void cancelProtectTimer() {
		if (protectTimer != null) {
			protectTimer.cancel();
			protectTimer = null;
		}
	}

	boolean startTimer;

	/**
	 * The first tick, at 1 s, only clears startTimer and returns. The second tick, at 4 s, posts
	 * REFLESH_UI_DONE, whose handler cancels this timer and closes the progress dialog about 4 s
	 * after the tree is shown.
	 */
	private void beginTimer() {
		cancelTimer();
		timer = new Timer();
		startTimer = true;
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (startTimer) {
					startTimer = false;
					return;
				} else {
					mHandler.sendEmptyMessage(REFLESH_UI_DONE);
				}
			}

		}, 1000, 3000);
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public void saveToDataDB(String xmlString) {
		String path = Environment.getExternalStorageDirectory().getPath() + "/"
				+ "GMPP" + "/" + getAddressContent() + "/"
				+ Constants.currentUserid + "/" + getMenuId() + "/" + "data"
				+ Constants.currentUserid;
		File dataFile = new File(path);
		if (dataFile.exists()) {
			dataFile.delete();
		}

		// createNewFile throws IOException when the parent directories are missing, so they are
		// created first.
		if (!dataFile.getParentFile().exists()) {
			dataFile.getParentFile().mkdirs();
		}
		try {
			dataFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(dataFile);
			fos.write(xmlString.getBytes());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the stored server address into a single path segment by replacing '/' and '.' with
	 * '_'. For example, "host.com/app" becomes "host_com_app", and an unset address ("0") stays
	 * "0".
	 */
	public String getAddressContent() {
		String content = getState("server_adress");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < content.length(); i++) {
			char c = content.charAt(i);
			if (c == '/' || c == '.') {
				sb.append('_');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private void getDataByDB() {
		// Reads the whole cache file in 1 KB chunks and then decodes it as UTF-8.
		byte[] buffer = new byte[1024];
		String xmlString = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			String path = Environment.getExternalStorageDirectory().getPath()
					+ "/" + "GMPP" + "/"
					+ getAddressContent() + "/" + Constants.currentUserid + "/"
					+ getMenuId() + "/" + "data" + Constants.currentUserid;
			FileInputStream fis = new FileInputStream(new File(path));

			int length;
			while (true) {
				length = fis.read(buffer);
				if (length != -1) {
					baos.write(buffer, 0, length);
				} else {
					xmlString = new String(baos.toByteArray(), "UTF-8");
					fis.close();
					baos.close();
					break;
				}

			}

		} catch (FileNotFoundException e) {
			// A missing cache is not an error: the flag is handed to the next network fetch
			// instead.
			reflesh = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// When the file is missing or empty, appTree and mAppList are left unchanged.
		if (xmlString != null && !xmlString.equals("")) {

			// Rows are appended to mAppList without clearing it first, and only for the current
			// root's direct children.
			appTree = new AppTree(xmlString, this);
			ArrayList<Element> elementList = appTree.getReceintRoot()
					.getChildGroups();

			for (int i = 0; i < elementList.size(); i++) {
				Element element = elementList.get(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", element.getAppId());
				map.put("name", element.getName());
				map.put("url", element.getUrl());
				map.put("img_url", element.getIcon());
				map.put("img", element.getIcon());
				map.put("itemtype", element.getItemType() + "");
				if (element.getClientAppId() != null) {
					// hasInstalled is stored only for elements that carry a client app id, meaning
					// client programs.
					map.put("hasInstalled", element.isHasInstalled() + "");
				}
				mAppList.add(map);
			}
		}
	}

	/**
	 * 请求应用列表
	 */
	@Override
	public void run() {
		// Runs on the worker thread started in onCreate, so the blocking tree request in
		// onCallback happens off the main thread.
		onCallback(null, true, Constants.GETSHORTCUTLIST);

	}

	/**
	 * Reads the "im" preferences file. A missing key returns "0", which callers such as
	 * sendPkgMessage treat as unset.
	 */
	public String getState(String key) {
		return getSharedPreferences("im", MODE_PRIVATE).getString(key, "0");
	}

	/**
	 * Extras given to a launched client program: user code, trimmed password, server address and
	 * port, and cabind_key only when it has been stored.
	 */
	private Bundle sendPkgMessage() {
		Bundle bundle = new Bundle();
		bundle.putString("name", Constants.currentUsercode);
		bundle.putString("password", Constants.currentPassword.trim());
		bundle.putString("server_adress", getState("server_adress"));
		bundle.putString("port", getState("server_port"));
		if (!getState("cabind_key").equals("0")) {
			bundle.putString("cabind_key", getState("cabind_key"));
		}
		return bundle;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int index,
			long id) {

		// Holds the same lock as onKeyDown, so tap navigation and back navigation don't move
		// appTree at the same time.
		synchronized (Constants.mutex) {
			// The URL is read from the tapped item's url view, which the adapter filled from the
			// row's data.
			TextView office_list_url = (TextView) view
					.findViewById(R.id.office_list_url);
			String url = office_list_url.getText().toString();

			Element receintRoot = appTree.getReceintRoot();
			// index matches the current root's child list, the same list updateUI used to build
			// the grid.
			Element receintElement = receintRoot.getChildGroups().get(index);
			final String title = receintElement.getName();
			appTree.setReceintElement(receintElement);
			if (receintElement.getItemType() == 0) { // 分组：进入下一级
				mMainTabActivity.getLeftButton().setVisibility(View.VISIBLE);
				mMainTabActivity.setTitleText(title);
				appTree.stepDown(receintElement);
				updateUI(receintElement.getChildGroups());
				if (receintElement.getChildGroups().size() == 0) {
					// An empty group shows the placeholder layout; onKeyDown hides it again when
					// going back.
					setNoChildrenBackground(true);
				}
				return;
			} else if (receintElement.getItemType() == 2) {// 对客户端程序进行判断是否完成跳转或是跳转下载页面
				String clientAppId = receintElement.getClientAppId();
				if (clientAppId == null || clientAppId.equals("")) {
					return;
				}
				if (clientAppId.indexOf(',') == -1) {
					DialogUtil
							.showDialog(this,
									getString(R.string.app_code_error),
									getString(R.string.login_dialogbutton));
				} else {
					String packageName = clientAppId.split(",")[0];
					String mainClassName = clientAppId.split(",")[1];
					// 判断是否在后台运行着该应用
					String className = getRunningBackgroundClassName(packageName);
					if (className != null) {
						Intent runBg = new Intent();
						runBg.setAction(Intent.ACTION_MAIN);
						runBg.addCategory(Intent.CATEGORY_LAUNCHER);
						ComponentName cn = new ComponentName(packageName,
								mainClassName);
						runBg.setComponent(cn);
						runBg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						startActivity(runBg);
					} else {
						ComponentName cn = new ComponentName(packageName,
								mainClassName);
						Intent intent = new Intent();
						Bundle bundle = sendPkgMessage();
						intent.putExtras(bundle);
						intent.setComponent(cn);
						// startActivity throws when the component is not installed, and that
						// failure is what leads to the download offer.
						try {
							startActivity(intent);
						} catch (Exception e) {
							if (receintElement.getDownloadUrl() != null) {
								if (receintElement.getDownloadUrl().toLowerCase().trim().indexOf("http://") == -1
										&& receintElement.getDownloadUrl().toLowerCase().trim().indexOf("https://") == -1) {
									// A relative download URL gets Constants.T6_SERVER in front,
									// with a '/' added only if the URL lacks one. Both
									// "files/a.apk" and "/files/a.apk" become T6_SERVER +
									// "/files/a.apk". The element keeps the rewritten URL, so
									// later taps skip this step.
									receintElement.setDownloadUrl(Constants.T6_SERVER
											+ (receintElement.getDownloadUrl()
													.indexOf('/') == 0 ? ""
													: "/")
											+ receintElement.getDownloadUrl());
								}

								DialogUtil.showStartDownloadDialogue(this,title);

								// startDownload reads this value back through getDownloadUrl.
								setDownloadUrl(receintElement.getDownloadUrl());
							} else {
								DialogUtil
										.showDialog(
												this,
												getString(R.string.null_address),
												getString(R.string.login_dialogbutton));
							}
						}
					}
				}
			} else if (receintElement.getItemType() == 1) {// 类型为1显示在WebView中，显示的同时放进按钮集合，看按钮集合是否已经包含他的信息了
				// Web items are added to the browser tab's list only when no item already has the
				// same title and URL. The browser is then reloaded with the tapped URL.
				boolean exist = false;
				List<WebviewItem> list = mMainTabActivity.getWebItemList();
				for (WebviewItem wi : list) {
					if (wi.getWebName() != null && wi.getWebUrl() != null) {
						if (wi.getWebName().equals(title)
								&& wi.getWebUrl().equals(url)) {
							exist = true;
							break;
						}
					}
				}
				if (!exist) {
					mMainTabActivity.addWebItem(title, url);
				}
				mMainTabActivity.setCurrentTab(Constants.TAB_BROSWER);
				ShortcutBrowser browser = (ShortcutBrowser) ActivityManagerUtil
						.getObject("ShortcutBrowser");
				browser.removeWebView();
				browser.init(url, title);
			}
		}
	}

	private String getRunningBackgroundClassName(String packageName) {
		String className = null;
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Looks at no more than the 20 running tasks returned, and returns the top activity class
		// of the first task from the package, or null. onItemClick only checks whether the result
		// is null; the launch itself uses mainClassName.
		List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(20);
		for (ActivityManager.RunningTaskInfo info : list) {
			if (info.topActivity.getPackageName().equals(packageName)) {
				className = info.topActivity.getClassName();
				break;// 找到其中一个即可
			}

		}

		return className;
	}

	/**
	 * 转换Icon图片
	 * 
	 * @param elementList
	 * @return
	 */
	private List<Map<String, Object>> getShortcutGalleryData(
			List<Element> elementList) {
		// Builds the grid rows and writes icons to files as needed. Labels are split over two
		// lines. A 12-character name "ABCDEFGHIJKL" becomes "ABCDE\nFGHI...", a 7-character name
		// "ABCDEFG" becomes "ABCDE\nFG", and a name of 5 or fewer characters gets a trailing "\n",
		// so every label takes two lines.
		int len = elementList.size();
		List<Map<String, Object>> allShortcut = new ArrayList<Map<String, Object>>();

		for (int i = 0; len > i; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", elementList.get(i).getAppId() + "");
			map.put("img", elementList.get(i).getIcon());
			String name = elementList.get(i).getName();
			if (name == null) {
				name = "";
			}
			if (name.length() > 10) {// 换行显示
				name = name.substring(0, 5) + "\n" + name.substring(5, 9) + "...";
			} else if (name.length() > 5 && name.length() <= 10) {
				name = name.substring(0, 5) + "\n"
						+ name.substring(5, name.length());
			} else {
				name = name + "\n";
			}
			map.put("name", name);
			map.put("url", elementList.get(i).getUrl());

			AsyncImageLoader loader = new AsyncImageLoader();
			// An icon string longer than 20 characters with no saved file is Base64-decoded and
			// written by loader.download, which returns the file path. The path is stored on the
			// element so later updates reuse the file. A shorter icon string with no saved file
			// gets no img_url.
			if (elementList.get(i).getIcon() != null
					&& elementList.get(i).getImgUrl() == null
					&& elementList.get(i).getIcon().toString().trim().length() > 20) {
				String img_base64 = elementList.get(i).getIcon().toString()
						.trim();
				String icon_Url;
				try {
					icon_Url = loader.download(Base64.decode(img_base64, 0,
							img_base64.length()));
					map.put("img_url", icon_Url);
					elementList.get(i).setImgUrl(icon_Url);
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else if (elementList.get(i).getImgUrl() != null) {

				String imgPath = elementList.get(i).getImgUrl();
				File imgFile = new File(imgPath);
				// The saved file was deleted, so the icon is decoded and written again.
				if (!imgFile.exists()) {
					String img_base64 = elementList.get(i).getIcon().toString()
							.trim();
					String icon_Url;
					try {
						icon_Url = loader.download(Base64.decode(img_base64, 0,
								img_base64.length()));
						map.put("img_url", icon_Url);
						elementList.get(i).setImgUrl(icon_Url);
					} catch (IOException e) {
						e.printStackTrace();
					}

				} else {
					map.put("img_url", imgPath);
				}

			}

			map.put("itemtype", elementList.get(i).getItemType() + "");
			// The count badge value is added only when it is non-zero.
			if (elementList.get(i).getCount() != 0) {
				map.put("num", elementList.get(i).getCount());
			}
			if (elementList.get(i).getClientAppId() != null) {
				map.put("hasInstalled", elementList.get(i).isHasInstalled()
						+ "");
			}
			allShortcut.add(map);

		}
		return allShortcut;
	}

	/**
	 * 删除图片缓存
	 */
	public void deleteAllImageFiles() {
		java.io.File file;
		// Per-user icon folder. Unlike the tree cache path, it has no server-address segment.
		String filedir = Environment.getExternalStorageDirectory() + "/"
				+ "GMPP" + "/" + Constants.currentUserid
				+ "/shortcuticon/";
		file = new java.io.File(filedir);
		if (file.exists()) {
			File[] files = file.listFiles();
			for (File child : files) {
				child.delete();
			}
		} else {
			return;
		}
	}

	public void initShortcutUI() {
		setContentView(R.layout.mainmenu);
		office_app_gallery = (GridView) findViewById(R.id.office_app_gallery);
		// Pads get 3, 5 or 6 columns depending on screen size. For example, 600x1024 gives 5,
		// 1080x1600 or larger gives 3, and other pad sizes give 6. Phones always get 3.
		if (Constants.DeviceType == Constants.DEVICE_TYPE_PAD) {
			if (Util.getScreenWidth() == 720 || Constants.model.equals("GT-I9220")) {
				office_app_gallery.setNumColumns(3);
			} else if (Util.getScreenWidth() == 600 && Util.getScreenHeight() == 1024) {
				office_app_gallery.setNumColumns(5);
			} else if (Util.getScreenWidth() >= 1080 && Util.getScreenHeight() >= 1600) {
				office_app_gallery.setNumColumns(3);
			} else {
				office_app_gallery.setNumColumns(6);
			}
		} else {
			office_app_gallery.setNumColumns(3);
		}
		// The item layout is chosen separately from the column count: 720x1280 or that model uses
		// the note layout, 1080x1600 or larger uses the dynamic layout, and everything else uses
		// the default layout.
		if (Util.getScreenWidth() == 720 && Util.getScreenHeight() == 1280
				|| Constants.model != null && Constants.model.equals("GT-I9220")) {
			mAppAdapter = new MainBaseAdapter(this,
					R.layout.mainmenuitem_note, getShortViewIds(), mAppList);
		} else if (Util.getScreenWidth() >= 1080 && Util.getScreenHeight() >= 1600){
			mAppAdapter = new MainBaseAdapter(this,
					R.layout.mainmenuitem_dynamic, getShortViewIds(), mAppList);
		} else {
			mAppAdapter = new MainBaseAdapter(this,
					R.layout.main_menu_item, getShortViewIds(), mAppList);
		}
		// The adapter calls imageLoaded on this activity so it can set icons or their fallbacks.
		mAppAdapter.setImageLoadedListener(this);
		office_app_gallery.setAdapter(mAppAdapter);

		office_app_gallery.setOnItemClickListener(this);
		office_app_gallery.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					DialogUtil.dismissPopupWindow();
					break;
				}
				// Returning false leaves scrolling and item clicks to the grid; the listener only
				// closes any open popup.
				return false;
			}

		});
	}

	/**
	 * Ids of the item layout's child views that MainBaseAdapter fills; onItemClick later reads
	 * office_list_url back from the tapped view.
	 */
	private List<Integer> getShortViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.office_list_imgurl);
		viewIds.add(R.id.office_list_img);
		viewIds.add(R.id.office_list_id);
		viewIds.add(R.id.office_list_num);
		viewIds.add(R.id.office_list_url);
		viewIds.add(R.id.office_list_name);
		return viewIds;
	}

	GridView office_app_gallery;

	@Override
	public void onClick(View v) {
		if(Constants.DeviceType == Constants.DEVICE_TYPE_PHONE){
			DialogUtil.dismissPopupWindow();
		}
		
		// Assumes the clicked view is a Button. Only the button whose text matches
		// talk_titlebar__button closes the activity.
		final String titlename = ((Button) v).getText().toString();
		if (getString(R.string.talk_titlebar__button).equals(titlename))
		{
			finish();
		}
	}

	private void startBrowser(String url, String title) {
		if (Constants.currentLoginState) {
			if (ActivityManagerUtil.getObject("ShortcutBrowser") != null) {
				// When a link is already recorded, the existing browser page is shown without
				// calling init again.
				if (getLinkUrl() != null) {
					mMainTabActivity.setCurrentTab(Constants.TAB_BROSWER);
				} else {
					ShortcutBrowser broswer = (ShortcutBrowser) ActivityManagerUtil
							.getObject("ShortcutBrowser");
					broswer.init(url, title);
					mMainTabActivity.setCurrentTab(Constants.TAB_BROSWER);
				}
				setLinkUrl(url);
			} else {
				mMainTabActivity.setCurrentTab(Constants.TAB_BROSWER);
				ShortcutBrowser broswer = (ShortcutBrowser) ActivityManagerUtil
						.getObject("ShortcutBrowser");
				broswer.init(url, title);
				setLinkUrl(url);
			}

		} else {
			DialogUtil
					.showDialog(this, getString(R.string.shortcut_neterror),
							getString(R.string.login_dialogbutton));

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// At the top level, or with no tree, back asks to confirm leaving the app. Otherwise it
		// moves up one level and shows that level again. The key is handled either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			synchronized (Constants.mutex) {
				if (appTree == null
						|| appTree.getReceintRoot().getFather() == null
						|| appTree.isRoot()) {
					DialogUtil.dismissPopupWindow();
					DialogUtil.confirmExit(mEmployeeService, (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity"));
					return true;
				}
				setNoChildrenBackground(false);
				appTree.stepUp(appTree.getReceintRoot());
				// Below the root the title becomes the parent group's name. At the root the main
				// title comes back and the left button is hidden.
				if (!appTree.isRoot()) {
					mMainTabActivity.setTitleText(appTree.getReceintRoot()
							.getName());
				}
				updateUI(appTree.getReceintRoot().getChildGroups());
				if (appTree.isRoot()) {
					mMainTabActivity.setTitleText(getString(R.string.tab_maintab));
					mMainTabActivity.getLeftButton().setVisibility(View.INVISIBLE);
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * 异步更新UI
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case ACTION_REFLESH:
				mAppAdapter.mDataList = mAppList;
				mAppAdapter.notifyDataSetChanged();
				office_app_gallery.setScrollbarFadingEnabled(true);
				break;
			case ACTION_QUIT:
				String content = (String) msg.obj;
				// The numeric reason taken from the server content decides which force-quit dialog
				// is shown.
				int flag = Integer.parseInt(Util.getReason(content));
				DialogUtil.showForceQuitDialog(MainMenuActivity.this, flag);
				break;
			case SIGN_DOWNLOAD_START:
				if (downloadProcessListener != null) {
					((DownloadImageView) downloadProcessListener)
							.setAppDownloadType(Constants.APP_DOWNLOADING);
					((DownloadImageView) downloadProcessListener).invalidate();
				}
				break;
			case SIGN_DOWNLOADING:
				int totalSize = msg.arg1;
				// The service's byte position arrives as a string in obj, and the total size
				// arrives in arg1.
				long position = Long.parseLong(msg.obj.toString());
				if (downloadProcessListener != null) {
					downloadProcessListener.refleshProcess(position, totalSize);
				}
				break;
			case SIGN_DOWNLOAD_DONE:
				DialogUtil.dismissDialog();
				String apkdir = (String) msg.obj;
				File apkFile = new File(apkdir);
				openAndInstallApk(apkFile);
				break;
			case SIGN_DOWNLOAD_FAILURE:
				// Partly downloaded files are removed before the user is told of the failure or
				// interruption.
				deleteAllFileFromDir();
				DialogUtil
						.showDialog(MainMenuActivity.this, MainMenuActivity.this.getString(R.string.download_failed), MainMenuActivity.this
								.getString(R.string.login_dialogbutton));
				break;
			case SIGN_DOWNLOAD_INTERRUPT:
				deleteAllFileFromDir();
				DialogUtil.showInterruptDownloadDialogue(MainMenuActivity.this);
				break;
			case REFLESH_UI_DONE:
				MainMenuActivity.this.cancelTimer();
				ProgressUtil.dismissProgressDialog();
				break;
			case PROTECT_TIMEON:
				cancelProtectTimer();
				ProgressUtil.dismissProgressDialog();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Stops all three timers and removes the receiver and the registry entry that onCreate set
		// up.
		mAppList = null;
		cancelCountRefleshTimer();
		cancelTimer();
		cancelProtectTimer();
		unregisterReceiver(downloadApkReceiver);
		ActivityManagerUtil.remove("MainMenuActivity");
		super.onDestroy();
	}

	@Override
	public void onCallback(Object content, boolean isSuccess, int callid) {
		MainTabActivity mainTab = (MainTabActivity) ActivityManagerUtil
				.getObject("MainTabActivity");
		Message msg = new Message();
		switch (callid) {
		case Constants.GETSHORTCUTLIST:
			// Stores the "office_icon" flag as true in preferences before the request.
			DialogUtil.saveState(this, "office_icon", true);

			ProgressUtil.showProgressDialog(MainMenuActivity.this,
					getString(R.string.group_dialog_wait));// 开启

			AppTree tree = NetworkUtil.getAppTree(this, reflesh);

			beginProtectTimer();

			Log.d("","request view tree");
			// On failure the old tree stays. The protect timer is cancelled, and the progress
			// dialog is left open only when Constants.IS_FROM_IM is set.
			if (tree == null) {
				cancelProtectTimer();
				if (!Constants.IS_FROM_IM)
					ProgressUtil.dismissProgressDialog();
				return;
			} else {
				this.appTree = tree;
			}

			// After a successful load: start token renewal, show the tree, start the 4 s dialog
			// close, start count polling, and request counts once right away.
			mMainTabActivity.beginTimerGetToken();

			updateUI(this.appTree.getReceintRoot().getChildGroups());

			beginTimer();

			beginCountRefleshTimer();
			batchGetOfficeCount();

			break;
		case Constants.FORCE_QUIT:// 当收到的消息是强制退出的时候，进行特别提示
			// A force-quit message clears the main tab's network flag, drops auto-login, and
			// removes the main tab from the registry. The dialog is then shown on the main thread.
			mainTab.mNetRequest = false;
			mEmployeeService.deleteAutoLogin(this);
			ActivityManagerUtil.remove("MainTabActivity");
			msg.what = ACTION_QUIT;
			msg.obj = content;
			mHandler.sendMessage(msg);
			break;

		case Constants.GETOFFICECOUNT:
			// Empty counts are ignored. With no tree yet, the tree is loaded instead, and that
			// load requests counts itself.
			if (content == null || content.equals("")) {
				return;
			}
			String jsonCountNum = content.toString();

			Log.d("countnum", "countnum = " + jsonCountNum);
			if (appTree == null) {
				onCallback(null, true, Constants.GETSHORTCUTLIST);
				return;
			}
			appTree.addNumCount(jsonCountNum);

			updateUI(appTree.getReceintRoot().getChildGroups());
			break;
		default:
			break;
		}
	}

	/**
	 * Synchronized so that concurrent callers each replace mAppList whole. The adapter gets the
	 * new list only when ACTION_REFLESH is handled on the main thread.
	 */
	public synchronized void updateUI(ArrayList<Element> elementList) {

		mAppList = getShortcutGalleryData(elementList);

		mHandler.sendEmptyMessage(ACTION_REFLESH);

	}

	/**
	 * Runs the tree request on the caller's thread.
	 */
	public void requestView() {
		Log.d("","request view");
		onCallback(null, true, Constants.GETSHORTCUTLIST);
	}

	@Override
	public void imageLoaded(String url, ImageView imageView, int itemtype) {
		// 对于没有的ico,设置为默认图片
		Drawable drawable = mAsyncImageLoader.loadDrawable(url, imageView);
		if (("http://").equals(url) && drawable == null) {
			imageView.setBackgroundResource(R.drawable.shortcut_gallery_add);
		} else if (!("http://").equals(url) && drawable == null) {
			if (itemtype == 0) {
				imageView.setBackgroundResource(R.drawable.group);
			} else {
				imageView
						.setBackgroundResource(R.drawable.shortcut_gallery_default);
			}
		}

	}

	public AppTree getAppTree() {
		return appTree;
	}

	public void setAppTree(AppTree appTree) {
		this.appTree = appTree;
	}

	public void batchGetOfficeCount() {
		// The result arrives through onCallback(GETOFFICECOUNT) on this activity.
		RequestAPI.newInstance().getCountNum(this);
	}

	String linkUrl;

	public void startDownload(String name) {
		// Starts DownloadApkService with the URL saved by setDownloadUrl. Progress then arrives as
		// broadcasts handled by DownloadApkReceiver.
		service = new Intent(this, downloadApkService.getClass());
		service.putExtra("url", getDownloadUrl());
		service.putExtra("apkname", name);
		startService(service);
		DialogUtil.showDownloadingProgress(this);
	}

	DownloadProssesListener downloadProcessListener;
	Intent service;

	/**
	 * Resets the registered icon view to not downloaded, stops the service's download, and clears
	 * the download folder.
	 */
	public void stopDownload() {
		((DownloadImageView) downloadProcessListener).setAppDownloadType(Constants.APP_NOT_DOWNLOAD);
		((DownloadImageView) downloadProcessListener).invalidate();
		Log.d("service", "download canceled!");
		downloadApkService.stopDownload();
		deleteAllFileFromDir();

	}

	private void openAndInstallApk(File file) {
		Intent it = new Intent();
		it.setAction(Intent.ACTION_VIEW);
		// The intent type comes from Util.getMIMEType for the file, and FLAG_ACTIVITY_NEW_TASK
		// starts the viewer in its own task.
		String type = Util.getMIMEType(file);
		it.setDataAndType(Uri.fromFile(file), type);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
	}

	public void addDownloadAppListener(
			DownloadProssesListener downloadProcessListener) {
		// Only the most recently registered view gets progress updates; it starts in the
		// not-downloaded state.
		this.downloadProcessListener = downloadProcessListener;
		((DownloadImageView) downloadProcessListener).setAppDownloadType(Constants.APP_NOT_DOWNLOAD);
		((DownloadImageView) downloadProcessListener).invalidate();
	}

	/**
	 * Turns the download service's broadcasts into mHandler messages, so view changes happen on
	 * the main thread.
	 */
	public class DownloadApkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			if (intent.getAction().equals("com.gardevik.gmpp.startdownload")) {
				msg.what = SIGN_DOWNLOAD_START;
				Log.d("service", "start download!");
				mHandler.sendMessage(msg);
			} else if (intent.getAction().equals("com.gardevik.gmpp.downloadapk")) {

				// 下载中
				msg.what = SIGN_DOWNLOADING;
				Log.d("total", intent.getIntExtra("totalsize", 0) + "");
				Log.d("position", intent.getIntExtra("position", 0) + "");
				msg.arg1 = intent.getIntExtra("totalsize", 0);
				long position = intent.getLongExtra("position", 0);

				msg.obj = String.valueOf(position);
				Log.d("service", "downloading!");

				// Progress messages are dropped when no icon view is registered to show them.
				if (downloadProcessListener != null) {
					mHandler.sendMessage(msg);
				}
			} else if (intent.getAction().equals("com.gardevik.gmpp.done")) {

				// 下载完成
				msg.what = SIGN_DOWNLOAD_DONE;

				String apkdir = intent.getStringExtra("apkdir");
				msg.obj = apkdir;
				Log.d("service", "download ok!");
				mHandler.sendMessage(msg);
			} else if (intent.getAction().equals("com.gardevik.gmpp.failure")) {

				// 下载失败
				msg.what = SIGN_DOWNLOAD_FAILURE;
				msg.obj = intent.getStringExtra("apkname");
				Log.d("service", "download failure!");
				mHandler.sendMessage(msg);

			}

		}

	}

	private DownloadApkReceiver downloadApkReceiver;

	public void registerBroadcaseReciver() {
		downloadApkReceiver = new DownloadApkReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.gardevik.gmpp.downloadapk");
		filter.addAction("com.gardevik.gmpp.done");
		filter.addAction("com.gardevik.gmpp.failure");
		filter.addAction("com.gardevik.gmpp.startdownload");
		registerReceiver(downloadApkReceiver, filter);
	}

	/**
	 * Starts empty and is set by onItemClick before the download dialog appears.
	 */
	String downloadUrl = "";

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}


	public void refleshInstallInformation(String packageName) {

		// Marks the first client-program element whose package part matches as installed and
		// refreshes the grid. The download folder is cleared whether or not a match is found.
		for (Element element : appTree.getElementList()) {

			if (element.getItemType() != 2 || element.getClientAppId() == null
					|| element.getClientAppId().equals("")) {
				continue;
			}
			Log.d("elementadd", element.getClientAppId());
			if (element.getClientAppId().split(",")[0].equals(packageName)) {

				element.setHasInstalled(true);
				updateUI(appTree.getReceintRoot().getChildGroups());
				break;
			}
		}
		deleteAllFileFromDir();
	}

	/**
	 * true shows the empty-group placeholder and false hides it; onItemClick passes true when a
	 * group has no children.
	 */
	public void setNoChildrenBackground(boolean isHasChildren) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainmenu_nochildren);
		if (isHasChildren) {
			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}
	}

	public void refleshRemoveInformation(String packageName) {

		// Counterpart of refleshInstallInformation for removed packages. It leaves the download
		// folder as it is.
		for (Element element : appTree.getElementList()) {

			if (element.getItemType() != 2 || element.getClientAppId() == null
					|| element.getClientAppId().equals("")) {
				continue;
			}
			Log.d("elementremove", element.getClientAppId());
			if (element.getClientAppId().split(",")[0].equals(packageName)) {

				element.setHasInstalled(false);
				updateUI(appTree.getReceintRoot().getChildGroups());
				break;
			}
		}
	}

	/**
	 * 删除下载目录中的文件
	 */
	public void deleteAllFileFromDir() {
		// Deletes the files directly inside GMPP/download. File.delete does not remove non-empty
		// subdirectories.
		String path = Environment.getExternalStorageDirectory().getPath()
				+ "/GMPP/download/";
		File dir = new File(path);
		if (dir.exists()) {
			Log.d("delete", "delete");
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					Log.d("name", "filename = " + file.getName());
					file.delete();
				}
			}
		}
	}

	public static boolean isPkgInstalled(Context ctx, String packageName) {
		PackageManager pm = ctx.getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed, and
			// that exception is what makes the result false.
			pm.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Writes to the same "im" preferences file that getState reads. commit() saves synchronously
	 * before returning.
	 */
	public void saveState(String key, String value) {
		SharedPreferences.Editor editor = getSharedPreferences("im",
				MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}
}
