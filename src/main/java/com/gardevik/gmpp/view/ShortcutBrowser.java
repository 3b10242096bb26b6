/*
 * Hosts a web page inside a tab of MainTabActivity and bridges that page to native features. init
 * builds a fresh WebBrowser and loads the URL. Its WebViewClient watches navigations for jsbridge
 * commands, camera or gallery requests and downloadable files, and a 30 s timer started on each
 * page start raises a timeout dialog through mHandler unless the page finishes first. Images
 * captured, picked or edited come back through onActivityResult and are handed to a page
 * JavaScript callback. Upload broadcasts drive a progress dialog through upHandler only while
 * isRun is true. Other screens and services are looked up by name in ActivityManagerUtil.
 */
package com.gardevik.gmpp.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.gardevik.gmpp.view.R;
import com.gardevik.gmpp.adapter.WebviewAdapter;
import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.service.EmployeeService;
import com.gardevik.gmpp.service.PushService;
import com.gardevik.gmpp.service.ThreadCallback;
import com.gardevik.gmpp.service.UploadService;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.util.Base64;
import com.gardevik.gmpp.util.DialogUtil;
import com.gardevik.gmpp.util.ProgressUtil;
import com.gardevik.gmpp.util.Util;
import com.gardevik.gmpp.widget.WebBrowser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 快捷方式界面
 */
public class ShortcutBrowser extends Activity implements WebBrowser.OnTouchListeners,
		Animation.AnimationListener, View.OnClickListener, ThreadCallback {
	/**
	 * Taken from the shared ActivityManagerUtil lookup in onCreate, or created and stored there if
	 * absent; onCallback uses it to delete the auto-login on a forced quit.
	 */
	private EmployeeService mEmployeeService;
	/**
	 * Host tab activity read from ActivityManagerUtil; init, onKeyDown, close and the handlers
	 * dereference it, so "MainTabActivity" must be stored before they run.
	 */
	private MainTabActivity mMainTabActivity;
	public ProgressBar mProgress;
	public Dialog uploadFileDialog;
	public ProgressUploadFileList progressUploadFile;
	/**
	 * Gates ProgressUploadFileList: broadcasts are acted on only while true. showUploadFileDialog
	 * sets it; cancel, success, failure and forced quit clear it. Volatile because it is written
	 * from listeners and read in the receiver.
	 */
	private volatile boolean isRun = false;
	/**
	 * Static, so it is shared by every instance; it serialises starting and cancelling the timeout
	 * timer between page callbacks and mHandler.
	 */
	public static final Object mutex = new Object();
	/**
	 * Set when the load timeout fires and cleared by showTimeoutDialogue, so a timeout that
	 * happens while another tab is showing can still be reported later through
	 * isShowTimeoutDialogue.
	 */
	private boolean showTimeoutDialogue;
	private Timer timeoutTimer;
	private Timer mTimer;
	public WebBrowser mWebView;
	Button btn_Back, btn_Forward, btn_Reflesh, btn_Close;
	/**
	 * After init this holds the address actually loaded, including any "&fromIM=1" suffix and
	 * server prefix.
	 */
	public String mUrl;// 传过来的url
	private Timer mSingleloginTimer;
	Handler handler = new Handler();
	public static final int MSG_TIME_OUT = 1;
	/**
	 * Page load timeout in milliseconds (30 s), measured from onPageStarted.
	 */
	public static final long TIME_OUT = 30000;
	/**
	 * Delay in milliseconds (5 s) after opening a downloaded file before checking whether the app
	 * went to the background.
	 */
	public static final long GO_BACKGROUND = 5000;
	public static final int MSG_BACKGROUND = 20;
	/**
	 * isEdit becomes true when a started page URL contains "isedit=1" and is consumed by the next
	 * successful download, which then starts the background timer; change is set after the camera
	 * is launched.
	 */
	boolean change;
	boolean isEdit;
	private Timer showDialogTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		// Registers this activity by name so other components can find it; onDestroy removes the
		// entry.
		ActivityManagerUtil.putObject("ShortcutBrowser",this);
		mMainTabActivity = (MainTabActivity) ActivityManagerUtil
				.getObject("MainTabActivity");
		// Makes sure an EmployeeService exists and is shared, since onCallback calls it without a
		// null check.
		if (null == mEmployeeService) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		// init and setLoadingFrameVisible look up views from this layout, so they work only after
		// onCreate has run.
		setContentView(R.layout.shortcutbrowser);
		// Registered once here and unregistered in onDestroy.
		registerBroadcastReceiver();
	}

	/**
	 * 初始化WebView
	 */
	public synchronized void init(String url, String title) {
		// Synchronized because it replaces mWebView and mUrl; close calls it again to switch to
		// another web item.
		ProgressUtil.dismissProgressDialog();
		setBrowserBlank(false);
		mUrl = url;
		Constants.currentPage = "ShortcutBrowser";
		LinearLayout layout = (LinearLayout) findViewById(R.id.webviewlayout);
		// A new WebBrowser is added on every call; close calls removeWebView first so the layout
		// does not hold two.
		mWebView = new WebBrowser(this);
		ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		mWebView.setLayoutParams(lParams);
		mWebView.setBackgroundResource(R.drawable.shortcutbrowser_bg);
		layout.addView(mWebView);
		// The loading animation stays up until onPageFinished hides it.
		setLoadingFrameVisible(true);
		mWebView.requestFocus();
		mWebView.setScrollBarStyle(android.R.style.Theme_NoDisplay);
		// 一些控制
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Used only for pages that do not declare their own charset.
		mWebView.getSettings().setDefaultTextEncodingName("gb2312");
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setSaveFormData(false);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		// MainMenuActivity must be stored in ActivityManagerUtil, or the path below cannot be
		// built.
		MainMenuActivity mainMenuActivity = (MainMenuActivity) ActivityManagerUtil.getObject("MainMenuActivity");
		// Gives a per-user database folder such as <external
		// storage>/GMPP/<address>/<userid>/webdata.
		String dir = (Environment.getExternalStorageDirectory().getPath() + "/GMPP/" + 
				mainMenuActivity.getAddressContent()) + "/" + Constants.currentUserid + "/webdata";
		File file = new File(dir);
		if(!file.exists()){
			// mkdir creates only the last folder, so the folders above webdata must already exist
			// for this to succeed.
			file.mkdir();
		}
		mWebView.getSettings().setDatabasePath(dir);
		mWebView.getSettings().setRenderPriority(
				WebSettings.RenderPriority.HIGH);
		// getDir creates a private app folder if needed and returns it; the app cache is kept
		// there.
		String cacheDirPath = ShortcutBrowser.this.getDir("netCache",
				Context.MODE_PRIVATE).getAbsolutePath();
		Log.d("", "netcache = " + cacheDirPath);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setAppCachePath(cacheDirPath);
		// Exposed to page scripts as window.local_obj. editImg passes the image address through a
		// static field and opens TuyaActivity with request code 5; onActivityResult later calls
		// the named imgCallBack function with ImgData.
		mWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			@SuppressWarnings("unused")
			public void editImg(String imgUrl, String proportion, String imgCallBack) {
				Intent intent = new Intent(ShortcutBrowser.this, TuyaActivity.class);
				// 图片地址通过静态字段传给TuyaActivity
				TuyaActivity.imgUrl = imgUrl;
				intent.putExtra("proportion", proportion);
				intent.putExtra("imgCallBack", imgCallBack);
				startActivityForResult(intent, 5);
			}
		}, "local_obj");
		
		// 加载url
		if (title == null || title.equals("")) {
			mWebView.loadUrl(mUrl);
		} else {
			// Matches "http" anywhere in the lowercased address, not only at its start.
			if (mUrl.trim().toLowerCase().indexOf("http") != -1) {
				mUrl += "&fromIM=1";
				mWebView.loadUrl(mUrl);
			} else {
				mUrl += "&fromIM=1";
				mWebView.loadUrl(Constants.T6_SERVER + mUrl);
				// Reassigned after loading so mUrl holds the full server address too.
				mUrl = Constants.T6_SERVER + mUrl;
			}
		}
		mWebView.setOnTouchListeners(this);
		mWebView.setWebViewClient(new WebViewClient() {
			// 加载资源
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				Log.d("", "url = " + url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("", "url = " + url);
				boolean handled = false;
				// Returns to the main tab unless the page was opened from IM, where the address is
				// still swallowed but nothing else happens.
				if (url.toLowerCase().contains("jsbridge://backappnotification")) {
					handled = true;
					if (!Constants.IS_FROM_IM) {
						mMainTabActivity.setCurrentTab(Constants.TAB_MAINTAB);
					}
				} else if (url.contains("FileID") && url.contains("ViewGuid")
						&& url.contains("&ct")) {
					new DownloadFileTask().execute(url);
					handled = true;
				} else if (url.toLowerCase().trim().indexOf("callcamera=1") != -1) {
					String[] params = url.trim().split("&");
					for (String param : params) {
						if (param.toLowerCase().indexOf("callback") != -1) {
							String name = param.split("=")[1];
							setMethodName(name);
						}
					}
					// The camera writes into the fixed imgPath; the picture returns via
					// IMAGE_CAPTURE in onActivityResult.
					callbackCamera(imgPath);
					return true;
				} else if (url.toLowerCase().trim().indexOf("callcamera=2") != -1) {
					String[] params = url.trim().split("&");
					for (String param : params) {
						if (param.toLowerCase().indexOf("callback") != -1) {
							String name = param.split("=")[1];
							setMethodName(name);
						}
					}
					switchGarrery();
					return true;
				} else if (url.toLowerCase().contains("jsbridge://closewebnotification")) {
					mMainTabActivity.setCurrentTab(Constants.TAB_MAINTAB);
					handled = true;
				} else if (url.toLowerCase().contains("jsbridge://reloginnotification")) {
					PushService pushService = (PushService) ActivityManagerUtil.getObject("PushService");
					if(pushService != null) {
						pushService.onDestroys();
					}
					mMainTabActivity = (MainTabActivity) ActivityManagerUtil
							.getObject("MainTabActivity");
					mMainTabActivity.mNetRequest = false;
					ActivityManagerUtil.clearData();
					mMainTabActivity.cancelTimerGetToken();
					Intent intent = new Intent();
					intent.setClass(mMainTabActivity, LoginActivity.class);
					mMainTabActivity.startActivity(intent);
					mMainTabActivity.finish();
					handled = true;
				} else {
					int index = url.lastIndexOf("/");
					String fileName = url.substring(index + 1, url.length());
					int dotIndex = fileName.indexOf(".");
					String fileTyle = fileName
							.substring(dotIndex + 1, fileName.length());
					if (!Util.getMIMEType(fileTyle).equals("")) {
						new DownloadFileTask(fileName).execute(url);
						handled = true;
					} else {
						handled = false;
					}
				}
				return handled;
			}

			// 页面加载完成
			@Override
			public void onPageFinished(WebView view, String url) {
				// Cancels the pending 30 s timeout and hides the loading frame under the same lock
				// beginTimeoutTimer uses.
				synchronized (mutex) {
					cancelTimeoutTimer();
					setLoadingFrameVisible(false);
				}
				super.onPageFinished(view, url);
				// 定义goBack()，页面有doBack()时优先调用
				String injection = "javascript:" + "function goBack() {"
						+ "if(typeof (doBack) != 'undefined') {" + "doBack();"
						+ "} else {" + "window.history.go(-1);" + "}};";
				view.loadUrl(injection);
				view.requestFocus();
			}

			// 页面加载开始
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Only ever sets the flag; it stays true until a finished download clears it.
				if (url.toLowerCase().trim().indexOf("isedit=1") != -1) {
					isEdit = true;
				}
				// Every page start restarts the 30 s timer, so a redirect chain is timed from its
				// last start.
				synchronized (mutex) {
					beginTimeoutTimer();
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.d("", "errorcode = " + errorCode + "\n + errormessage = "
						+ description);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				// Cancelling aborts the load on any SSL error, so such pages do not display.
				handler.cancel();
			}

		});
		mWebView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				// Downloads need mounted external storage; otherwise only a centred toast is
				// shown.
				String sdcardState = Environment.getExternalStorageState();
				if (!sdcardState.equals(Environment.MEDIA_MOUNTED)) {
					Toast toast = Toast.makeText(ShortcutBrowser.this,
							getString(R.string.isSDcardExit), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					new DownloadFileTask().execute(url);
				}
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}

			// Grants twice the size the page asked for. Example: an estimated 5 MB gives a 10 MB
			// quota.
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {   
			    quotaUpdater.updateQuota(estimatedSize * 2);   
			}  
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		// In IM mode the normal bottom bar is replaced by a two-button bar: the left button
		// finishes the activities and kills the process, and the right one restores the normal
		// bar, returns to the previous tab and leaves IM mode.
		if(Constants.IS_FROM_IM) {
			mMainTabActivity.getBottombar().setVisibility(View.GONE);
			final RelativeLayout relativeLayout = (RelativeLayout)mMainTabActivity.findViewById(R.id.web_jump_bottombar);
			relativeLayout.setVisibility(View.VISIBLE);
			Button btn_back = (Button) relativeLayout.findViewById(R.id.web_jump_bottom_left);
			Button btn_stay = (Button)relativeLayout.findViewById(R.id.web_jump_bottom_right);
			btn_back.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					ActivityManagerUtil.finishActivity();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
			btn_stay.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					relativeLayout.setVisibility(View.GONE);
					mMainTabActivity.getBottombar().setVisibility(View.VISIBLE);
					mMainTabActivity.setCurrentTab(mMainTabActivity.getBeforeCurrentTab());
					Constants.IS_FROM_IM = false;
				}
			});
		}
	}

	/**
	 * Cancelling first leaves at most one pending timeout. The TimerTask runs on a timer thread,
	 * so it posts MSG_TIME_OUT to mHandler instead of touching views itself.
	 */
	private void beginTimeoutTimer() {
		if (timeoutTimer != null) {
			cancelTimeoutTimer();
		}
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {
			public void run() {
				mHandler.sendEmptyMessage(MSG_TIME_OUT);
			}
		}, TIME_OUT);
	}
	
	/**
	 * One-shot check 5 s after a downloaded file was opened for editing: if the app is no longer
	 * in the foreground, MSG_BACKGROUND carries the file path to mHandler, which shows the upload
	 * dialog. If the app is still in front, nothing more happens.
	 */
	private void beginBackgroundTimer(final String filepath) {
		if (showDialogTimer != null) {
			cancelBackgroundTimer();
		}
		showDialogTimer = new Timer();
		showDialogTimer.schedule(new TimerTask() {
			public void run() {
				if(!isAppOnForeground()) {
					Message msg = new Message();
					msg.what = MSG_BACKGROUND;
					msg.obj = filepath;
					mHandler.sendMessage(msg);
				}
			}
		}, GO_BACKGROUND);
	}
	
	private void cancelBackgroundTimer() {
		if (showDialogTimer != null) {
			// cancel stops the timer thread, purge drops cancelled tasks, and nulling lets
			// beginBackgroundTimer tell that none is pending.
			showDialogTimer.cancel();
			showDialogTimer.purge();
			showDialogTimer = null;
		}
	}
	
	private void cancelTimeoutTimer() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer.purge();
			timeoutTimer = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			mMainTabActivity.setCurrentTab(Constants.TAB_MAINTAB);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Outside IM mode the back key is consumed: it steps back in web history, or switches to
		// the main tab when there is none. In IM mode and for other keys the default handling
		// applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && !Constants.IS_FROM_IM) {
			if (mWebView != null && mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				mMainTabActivity.setCurrentTab(Constants.TAB_MAINTAB);
			}
			result = true;
		} else if(Constants.IS_FROM_IM){
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 设置动画
	 */
	public void setLoadingFrameVisible(boolean visible) {
		// browser_animation's background must be an AnimationDrawable for the cast below.
		ImageView imageView = (ImageView) findViewById(R.id.browserbgimageview);
		ImageView loadingFrame = (ImageView) findViewById(R.id.browser_animation);
		AnimationDrawable animationDrawable = (AnimationDrawable) loadingFrame
				.getBackground();
		if (visible) {
			imageView.setVisibility(View.VISIBLE);
			loadingFrame.setVisibility(View.VISIBLE);
			animationDrawable.setOneShot(false);
			// Stopping before starting restarts the loop from its first frame, because start has
			// no effect on an animation that is already running.
			animationDrawable.stop();
			animationDrawable.start();
		} else {
			imageView.setVisibility(View.GONE);
			loadingFrame.setVisibility(View.GONE);
			animationDrawable.stop();
		}
	}

	/**
	 * 关闭单点续接定时器
	 */
	public void canceSingleloginTimer() {
		if (mSingleloginTimer != null) {
			mSingleloginTimer.cancel();
			mSingleloginTimer = null;
		}
	}

	/*
	 * 清除Cookie
	 */
	private void clearCookie() {
		// The sync manager is created and started before CookieManager is used; afterwards every
		// cookie the app's WebViews hold is removed.
		CookieSyncManager cookieSyncManager = CookieSyncManager
				.createInstance(this);
		cookieSyncManager.startSync();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}

	/**
	 * 注册广播
	 */
	public void registerBroadcastReceiver() {
		// Listens for the upload Start, Progress, Done and failure actions; what each one does is
		// in ProgressUploadFileList.
		progressUploadFile = new ProgressUploadFileList();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Start");
		filter.addAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Progress");
		filter.addAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Done");// 下载成功:Done
		filter.addAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.failure");
		registerReceiver(progressUploadFile, filter);
	}

	/**
	 * 显示上传文件对话框
	 */
	public void showUploadFileDialog(Context context, final String filePath,
			final int position) {
		// The dialog cannot be dismissed by back; only its cancel button, success or failure close
		// it.
		uploadFileDialog = DialogUtil.showDialog(context,
				R.layout.uploadfile_performdialog, "");
		// From here on upload broadcasts are forwarded to upHandler.
		isRun = true;
		uploadFileDialog.setCancelable(false);
		mProgress = (ProgressBar) uploadFileDialog
				.findViewById(R.id.file_performdialog_progress);
		Button file_performdialog_cancel = (Button) uploadFileDialog
				.findViewById(R.id.file_performdialog_cancel);
		file_performdialog_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				uploadFileDialog.dismiss();
				isRun = false;
				UploadService uploadService = (UploadService) ActivityManagerUtil
						.getObject("UploadService");
				if (uploadService != null) {
					uploadService.onDestroys();
				}
			}
		});
        new Thread(){
        	public void run() {
        		super.run();
				Intent intent = new Intent(ShortcutBrowser.this,UploadService.class);	
				// Name and type come from the last "/" and last ".". Example:
				// "/sdcard/docs/plan.docx" gives "plan.docx" and "docx"; with no dot the whole
				// path is sent as the type.
				intent.putExtra("filename", filePath.substring(filePath.lastIndexOf("/")+1));   //文件名称Name	
				intent.putExtra("filepath", filePath);   //文件路径Url
				intent.putExtra("filetype", filePath.substring(filePath.lastIndexOf(".")+1)); //文件后缀type
				intent.putExtra("position", position);
				ShortcutBrowser.this.startService(intent);
        	};
		}.start();

	}

	/**
	 * 更新进度条
	 */
	private Handler upHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (mProgress != null) {
					mProgress.setProgress(0);
					mProgress.setMax(msg.arg1);
				}
				break;
			case 1:
				if (mProgress != null) {
					mProgress.setProgress(msg.arg1);
				}
				break;
			case 2:
				isRun = false;
				if (uploadFileDialog != null) {
					uploadFileDialog.dismiss();
				}
				DialogUtil.showToast(ShortcutBrowser.this,
						getString(R.string.uploadFileSuccess));
				break;
			case 3:
				isRun = false;
				if (uploadFileDialog != null) {
					uploadFileDialog.dismiss();
				}
				DialogUtil.showToast(ShortcutBrowser.this,
						getString(R.string.uploadFileFail));
				break;
			}
		}
	};

	/**
	 * 退出销毁
	 */
	public void onDestroy() {
		// Unregistering first stops broadcasts from reaching the fields nulled below.
		unregisterReceiver(progressUploadFile);
		UploadService uploadService = (UploadService)ActivityManagerUtil.getObject("UploadService");
		if(uploadService != null) {
			uploadService.onDestroys();
		}
		progressUploadFile = null;
		mProgress = null;
		uploadFileDialog = null;
		// With mHandler null, onCallback ignores later calls.
		mHandler = null;
		canceTimer();
		canceSingleloginTimer();
		cancelTimeoutTimer();
		ActivityManagerUtil.remove("ShortcutBrowser");
		mEmployeeService = null;
		mTimer = null;
		mSingleloginTimer = null;
		if (mWebView != null) {
			// History, form data and find matches are cleared before destroy releases the WebView.
			mWebView.clearHistory();
			mWebView.clearFormData();
			mWebView.clearMatches();
			mWebView.destroy();
			Runtime.getRuntime().gc();
			mWebView = null;
		}
		super.onDestroy();
	}

	/**
	 * Only Constants.FORCE_QUIT is handled: it stops any running upload, clears the host's request
	 * flag, deletes the auto-login and drops MainTabActivity from the lookup, then posts what 4 so
	 * the force-quit dialog is shown on the main thread.
	 */
	public void onCallback(Object object, boolean success, int callid) {
		if (mHandler != null) {
			MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
					.getObject("MainTabActivity");
			Message msg = new Message();
			switch (callid) {
			case Constants.FORCE_QUIT:
				isRun = false;
				UploadService uploadService = (UploadService) ActivityManagerUtil
						.getObject("UploadService");
				if (uploadService != null) {
					if (uploadFileDialog != null) {
						uploadService.onDestroys();
						uploadFileDialog.dismiss();
					}
				}
				mainTabActivity.mNetRequest = false;
				mEmployeeService.deleteAutoLogin(this);
				ActivityManagerUtil.remove("MainTabActivity");
				msg.what = 4;
				msg.obj = object;
				mHandler.sendMessage(msg);
				break;
			}
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationEnd(Animation animation) {
	}

	/**
	 * 关闭定时器
	 */
	public void canceTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public void showNaviBar() {
		// mHandler has no case for 2, so this message reaches its default branch.
		mHandler.sendEmptyMessage(2);
	}

	/**
	 * Main-thread handler for timer and callback messages. On timeout the dialog appears only if
	 * the browser tab is current; otherwise the flag stays set for later.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_TIME_OUT:
				synchronized (mutex) {
					cancelTimeoutTimer();
					setShowTimeoutDialogue(true);
					if (mMainTabActivity.getCurrentTab() == Constants.TAB_BROSWER) {
						showTimeoutDialogue();
					}
				}
				break;
			case 4:
				String errorMsg = (String) msg.obj;
				// The reason Util.getReason extracts must be numeric, or parseInt throws
				// NumberFormatException.
				int reason = Integer.parseInt(Util.getReason(errorMsg));
				DialogUtil.showForceQuitDialog(ShortcutBrowser.this, reason);
				break;
			case MSG_BACKGROUND:
				cancelBackgroundTimer();
				DialogUtil.showUploadDialog(ShortcutBrowser.this, String.valueOf(msg.obj));
			default:
				break;
			}
		}
	};

	public void loadData(String data, String mimeType, String encoding) {
		// Requires init to have run, since mWebView is null before that and after removeWebView.
		mWebView.loadData(data, mimeType, encoding);
	}

	/**
	 * 退出时从容器内移除WebView
	 */
	public void removeWebView() {
		if (mWebView != null) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.webviewlayout);
			layout.removeView(mWebView);
			mWebView = null;
		}
	}

	/**
	 * 是否显示超时对话框
	 */
	public boolean isShowTimeoutDialogue() {
		return showTimeoutDialogue;
	}

	public void setShowTimeoutDialogue(boolean showTimeoutDialogue) {
		this.showTimeoutDialogue = showTimeoutDialogue;
	}

	/**
	 * 显示超时对话框
	 */
	public void showTimeoutDialogue() {
		// Clearing the flag first means a timeout is reported once.
		setShowTimeoutDialogue(false);
		DialogUtil.showDialog(ShortcutBrowser.this, getString(R.string.loading_error),
				getString(R.string.login_dialogbutton));
	}

	/**
	 * JavaScript function name taken from a callcamera URL; the encoded image is passed to it
	 * after PhotoActivity returns.
	 */
	String methodName;
	/**
	 * Fixed camera output path, so each capture replaces the previous one.
	 */
	String imgPath = Environment.getExternalStorageDirectory()
			+ "/GMPP/img/test.jpg";


	/**
	 * Creates missing folders and deletes any old file so the capture starts fresh; EXTRA_OUTPUT
	 * makes the camera write the full image to that path.
	 */
	public void callbackCamera(String path) {
		File file = new File(path);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		if (file.exists()) {
			file.delete();
		}
		Uri uri = Uri.fromFile(new File(path));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		this.startActivityForResult(intent, IMAGE_CAPTURE);
		change = true;
	}

	public static final int IMAGE_CAPTURE = 1;

	/**
	 * Opens a picker for any image type; the chosen URI returns with Constants.ACTIVITY_GET_IMAGE.
	 */
	public void switchGarrery() {
		Intent mIntent = new Intent(Intent.ACTION_GET_CONTENT);
		mIntent.addCategory(Intent.CATEGORY_OPENABLE);
		mIntent.setType("image/*");
		startActivityForResult(mIntent, Constants.ACTIVITY_GET_IMAGE);
	}

	/**
	 * Starts empty; when request 5 returns, its text is passed as the single argument to the
	 * page's imgCallBack function.
	 */
	public static String ImgData = "";
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 5 comes from editImg and needs a non-null data intent carrying "imgCallBack".
		if(requestCode == 5) {
			String callBack = data.getStringExtra("imgCallBack");
			mWebView.loadUrl("javascript:" + callBack + "('" + ImgData + "')");
		}else {
			// A captured photo goes to PhotoActivity first; its result comes back as
			// Constants.ACTIVITY_SEND_IMG.
			if (requestCode == IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(ShortcutBrowser.this,
						PhotoActivity.class);
				intent.putExtra("filePath", imgPath);
				intent.putExtra("type", "send_img");
				startActivityForResult(intent, Constants.ACTIVITY_SEND_IMG);
			}
			if (requestCode == Constants.ACTIVITY_GET_IMAGE && data != null) {
				Uri originalUri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				if (originalUri != null
						&& originalUri.toString().startsWith("content:/")) {
					Cursor cursor = managedQuery(originalUri, proj, null, null,
							null);
					if (cursor != null) {
						try {
							int column_index = cursor
									.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							cursor.moveToFirst();
							String path = cursor.getString(column_index);
							if (new File(path).exists()) {
								// Only these lowercase extensions pass, compared case-sensitively.
								// Example: "/DCIM/a.jpg" gives "jpg" and is accepted, while
								// "/DCIM/a.JPG" gives "JPG" and shows the unsupported toast.
								if (path != null
										&& path.indexOf(".") != -1
										&& ("jpg".equals(path.substring(path
												.lastIndexOf(".") + 1))
												|| "jpeg".equals(path
														.substring(path
																.lastIndexOf(".") + 1))
												|| "png".equals(path
														.substring(path
																.lastIndexOf(".") + 1))
												|| "bmp".equals(path
														.substring(path
																.lastIndexOf(".") + 1)) || "gif"
												.equals(path.substring(path
														.lastIndexOf(".") + 1)))) {
									Intent intent = new Intent(this,
											PhotoActivity.class);
									// The copy goes to a timestamped file in the user's image
									// folder; copyImage returns null if that file cannot be
									// opened.
									intent.putExtra("filePath", copyImage(path));
									intent.putExtra("type", "send_img");
									startActivityForResult(intent, Constants.ACTIVITY_SEND_IMG);
								} else {
									DialogUtil.showToast(this,
											getString(R.string.noSupportFile));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} else if (originalUri != null
						&& originalUri.toString().startsWith("file://")
						&& originalUri.getPath() != null) {
					String path = originalUri.getPath();
					if (path != null
							&& path.indexOf(".") != -1
							&& ("jpg".equals(path.substring(path
									.lastIndexOf(".") + 1))
									|| "jpeg".equals(path.substring(path
											.lastIndexOf(".") + 1))
									|| "png".equals(path.substring(path
											.lastIndexOf(".") + 1))
									|| "bmp".equals(path.substring(path
											.lastIndexOf(".") + 1)) || "gif"
										.equals(path.substring(path
												.lastIndexOf(".") + 1)))) {
						Intent intent = new Intent(this, PhotoActivity.class);
						intent.putExtra("filePath", copyImage(path));
						intent.putExtra("type", "send_img");
						startActivityForResult(intent, Constants.ACTIVITY_SEND_IMG);
					} else {
						DialogUtil.showToast(this,
								getString(R.string.noSupportFile));
					}
				}

			} else if (requestCode == Constants.ACTIVITY_SEND_IMG && data != null) {
				// Reads the whole image into memory in 1280-byte chunks, then calls the stored
				// function through eval with a "data:image/png;base64,..." URL; the png label is
				// used whatever the real image type.
				String filepath = data.getStringExtra("filepath");
				final File file = new File(filepath);
				FileInputStream fis;
				try {
					fis = new FileInputStream(file);
					byte[] buffer = new byte[1280];
					int length = 0;
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					while (true) {
						length = fis.read(buffer);
						if (length == -1) {
							break;
						}
						baos.write(buffer, 0, length);
					}
					fis.close();
					Log.d("", "method name = " + getMethodName());
					mWebView.loadUrl("javascript:eval("
							+ getMethodName()
							+ "('data:image/png;base64,"
							+ Base64.encode(baos.toByteArray(), 0,
									baos.size()) + "'));");
					baos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * True only when a running process named like this package has foreground importance; a null
	 * process list counts as background.
	 */
	public boolean isAppOnForeground() {
	    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
	            .getRunningAppProcesses();
	    if (appProcesses != null) {
		   for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
		        if (appProcess.processName.equals(getPackageName())
		                && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
		            return true;
		        }
		   }
	    }
	    return false;
	}
	
	/**
	 * 文件重命名
	 */
	public String generatePath(String filepath) {
		String fileExtension = null;
		if (filepath.lastIndexOf(".") != -1) {
			fileExtension = filepath.substring(filepath.lastIndexOf("."));
		}
		DateFormat df = new DateFormat();
		CharSequence time = df.format("yyyyMMdd_hhmmss",
				Calendar.getInstance(Locale.CHINA));
		String fileName = time + fileExtension;
		String path = (Environment.getExternalStorageDirectory() + "/GMPP"
				+ "/" + Constants.currentUserid + "/image/" + fileName);
		File file = new File(path);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return path;
	}

	/**
	 * Returns the new path even if an IOException stopped the copy part way; null only when the
	 * output file cannot be opened.
	 */
	private String copyImage(String filepath) {
		FileOutputStream fos;
		try {
			String path = generatePath(filepath);
			// 将图片复制到上面生成的路径
			fos = new FileOutputStream(new File(path));
			try {
				FileInputStream fis = new FileInputStream(filepath);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = fis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				fis.close();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return path;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		return null;

	}

	public String getMethodName() {
		return methodName;
	}

	public WebBrowser getWebView() {
		return mWebView;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void reload() {
		if (mWebView != null)
			mWebView.reload();
	}

	/**
	 * While the bottom bar reports open web items, calls the injected goBack(), so the page's
	 * doBack() wins; otherwise it uses native history.
	 */
	public void goBack() {
		if (mWebView != null) {
			if(mMainTabActivity.getBottombar().getmWebviewNum() > 0 ){
				mWebView.loadUrl("javascript:goBack()");
			}else{
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
			}
		}
	}

	public void goForword() {
		if (mWebView != null) {
			if (mWebView.canGoForward()) {
				mWebView.goForward();
			}
		}
	}

	public void reflesh() {
		if (mWebView != null) {
			mWebView.reload();
		}
	}

	/**
	 * Removes the current item from the host's list. If none remain, it shows the blank view and
	 * dims close and refresh; otherwise it opens the first remaining item with init. The loop
	 * breaks at once because removal shifts later indices.
	 */
	public void close() {
		if (mWebView != null) {
			if (mMainTabActivity.getBottombar().getmWebviewNum() != 0) {
				for (int i = 0; i < mMainTabActivity.getWebItemList().size(); i++) {
					if (mMainTabActivity.getWebItemList().get(i)
							.equals(WebviewAdapter.currentWebViewItem)) {
						mMainTabActivity.getWebItemList().remove(i);
						if (mMainTabActivity.getWebItemList().size() == 0) {
							removeWebView();
							WebviewAdapter.currentWebViewItem = null;
							setBrowserBlank(true);
							setButtonAlpha(btn_Close, false);
					        setButtonAlpha(btn_Reflesh, false);
						} else {
							removeWebView();
							WebviewAdapter.currentWebViewItem = mMainTabActivity.getWebItemList().get(0);
							init(WebviewAdapter.currentWebViewItem.getWebUrl(),
									WebviewAdapter.currentWebViewItem.getWebName());
						}
						break;
					}
				}
				// Keeps the bottom bar's counter equal to the list size after removal.
				mMainTabActivity.getBottombar().setWebNumber(mMainTabActivity.getWebItemList().size());
			} else {
				removeWebView();
			}
		}
	}

	public void setRefleshAndExitDarkness() {
		setButtonAlpha(btn_Reflesh, false);
		setButtonAlpha(btn_Close, false);
	}

	/**
	 * Binds the four popup buttons each time the popup view is passed in. They are drawn opaque
	 * when a current web item exists and dimmed otherwise, but stay clickable; close does nothing
	 * in IM mode.
	 */
	public void checkButtonState(View view) {
		btn_Back = (Button) view.findViewById(R.id.webpopview_btn_back);
		btn_Forward = (Button) view.findViewById(R.id.webpopview_btn_forward);
		btn_Reflesh = (Button) view.findViewById(R.id.webpopview_btn_reflash);
		btn_Close = (Button) view.findViewById(R.id.webpopview_btn_exit);
		if (WebviewAdapter.currentWebViewItem != null) {
			setButtonAlpha(btn_Back, true);
			setButtonAlpha(btn_Forward, true);
			setButtonAlpha(btn_Reflesh, true);
			setButtonAlpha(btn_Close, true);
		} else {
			setButtonAlpha(btn_Back, false);
			setButtonAlpha(btn_Forward, false);
			setButtonAlpha(btn_Reflesh, false);
			setButtonAlpha(btn_Close, false);
		}

		btn_Back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});

		btn_Forward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goForword();
			}
		});

		btn_Reflesh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reflesh();
			}
		});

		btn_Close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!Constants.IS_FROM_IM) {
					close();
				}
			}
		});

	}

	/**
	 * 255 is fully opaque; 30 of 255 leaves about 12% opacity. postInvalidate asks for a redraw.
	 */
	private void setButtonAlpha(Button button, boolean alpha) {
		if (button != null) {
			if (alpha) {
				button.getBackground().setAlpha(255);
			} else {
				button.getBackground().setAlpha(30);
			}
			button.postInvalidate();
		}
	}

	/**
	 * true shows the blank placeholder, false hides it.
	 */
	public void setBrowserBlank(boolean alpha) {
		if (alpha) {
			findViewById(R.id.browser_blank).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.browser_blank).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch-down on the activity dismisses the popup window.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			DialogUtil.dismissPopupWindow();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 下载文件
	 */
	private class DownloadFileTask extends AsyncTask<String, Void, String> {
		/**
		 * Empty means the name is taken from the response.
		 */
		private String fileName = "";

		public DownloadFileTask() {
		}

		public DownloadFileTask(String fileName) {
			this.fileName = fileName;
		}

		@Override
		protected String doInBackground(String... params) {
			// This local shadows the field; the result is written back to this.fileName.
			String fileName = null;
			String url = params[0];
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				HttpResponse response = httpClient.execute(httpGet);
				if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					// Prefers the RawFileName header, falls back to the last URL segment, then
					// URL-decodes it. Example: ".../files/My%20Report.doc" without the header
					// gives "My Report.doc".
					if (this.fileName.equals("")) {
						Header rawFileName = response.getFirstHeader("RawFileName");
						fileName = rawFileName != null ? rawFileName.getValue() : null;
						if (fileName == null || fileName.equals("")) {
							fileName = url.substring(url.lastIndexOf("/") + 1,
									url.length());
						}
						this.fileName = URLDecoder.decode(fileName);
					}
					String dirPath = (Environment.getExternalStorageDirectory()
							+ "/GMPP" + "/" + Constants.currentUserid
							+ "/shortcutfile");
					String path = (dirPath + "/" + this.fileName);
					File file = new File(path);
					// The resolved path must stay under shortcutfile; a name such as "../x"
					// resolves outside it, returns null and leads to the error toast.
					if (!isInsideFolder(file, new File(dirPath))) {
						inputStream.close();
						return null;
					}
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					file = new File(path);
					Util.writeToSDCard(file, inputStream);
					inputStream.close();
					return this.fileName;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A non-200 status or any exception ends here and makes onPostExecute show the
			// download error toast.
			return null;
		}

		private boolean isInsideFolder(File file, File folder) throws IOException {
			// The trailing separator stops a sibling such as "shortcutfile2" from matching;
			// canonical paths resolve ".." and links before comparing.
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Util.closeProgressDialog();
			if (result == null) {
				Toast toast = Toast.makeText(ShortcutBrowser.this,
						getString(R.string.downloadfile_error),
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				// Rebuilds the path doInBackground wrote to from the returned name.
				String path = (Environment.getExternalStorageDirectory()
						+ "/GMPP" + "/" + Constants.currentUserid
						+ "/shortcutfile" + "/" + result);
				File file = new File(path);
				try {
					Intent intent = Util.getFileIntent(file);
					startActivity(intent);
					// For an edited document, the flag is consumed and the 5 s background check
					// starts, so the upload dialog appears if the user moved to another app to
					// edit.
					if(isEdit) {
						isEdit = false;
						beginBackgroundTimer(path);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast toast = Toast.makeText(ShortcutBrowser.this,
							getString(R.string.downloadfile_nosupport),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Util.showProgressDialog(ShortcutBrowser.this);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}

	/**
	 * 接收上传文件的广播
	 */
	class ProgressUploadFileList extends BroadcastReceiver {
		/**
		 * Runs on the main thread and forwards nothing unless isRun is true.
		 */
		public void onReceive(Context context, Intent intent) {
			if (isRun) {
				Message msg = new Message();
				if (intent.getAction().equals(
						"com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Start")) {
					msg.what = 0;
					msg.arg1 = intent.getIntExtra("totalsize", 0);
					msg.arg2 = intent.getIntExtra("position", 0);
					upHandler.sendMessage(msg);
				} else if (intent.getAction().equals(
						"com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Progress")) {
					msg.what = 1;
					msg.arg1 = intent.getIntExtra("size", 0);
					msg.arg2 = intent.getIntExtra("position", 0);
					upHandler.sendMessage(msg);
				} else if (intent.getAction().equals(
						"com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Done")) { // 上传成功
					// The format-and-parse round trip drops milliseconds; c then holds the current
					// time plus one calendar month, sent as the second date.
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String filedate = sdf.format(new Date());
					Calendar c = Calendar.getInstance();
					try {
						Date date = sdf.parse(filedate);
						c.setTime(date);
						c.add(Calendar.MONTH, 1);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					String fileID = intent.getStringExtra("FileID");
					msg.arg2 = intent.getIntExtra("position", 0);
					String ViewGuid = intent.getStringExtra("ViewGuid");
					String EditGuid = intent.getStringExtra("EditGuid");
					String OrigName = intent.getStringExtra("OrigName");
					int filesize = intent.getIntExtra("totalsize", 0);
					// Tells the page about the uploaded document with escaped values, the size and
					// an empty last argument.
					mWebView.loadUrl("javascript:MblODM.Common.mblODMDocBack('"
							+ HomePageActivity.escapeJs(fileID) + "','"
							+ HomePageActivity.escapeJs(ViewGuid) + "','"
							+ HomePageActivity.escapeJs(EditGuid) + "','"
							+ HomePageActivity.escapeJs(OrigName) + "','" + filesize + "','"
							+ "')");
					String fName = null;
					// Strips only the last extension. Example: "plan.v2.docx" gives "plan.v2"; a
					// name without a dot is used whole. OrigName must be present.
					if (OrigName.contains(".")) {
						fName = OrigName.substring(0, OrigName.lastIndexOf("."));
					} else {
						fName = OrigName;
					}
					// The dialog closes with a success toast before the SOAP call below runs.
					msg.what = 2;
					upHandler.sendMessage(msg);
					// Runs synchronously in the receiver. Constants.currentUserid and FileID must
					// be numeric strings, or parseInt throws.
					String result = Util
							.sendFileForSOAP(
									context,
									ViewGuid,
									fName,
									Constants.currentOrgid + "",
									Constants.currentUsername,
									Integer.parseInt(Constants.currentUserid),
									Constants.currentOrgid + "", filesize,
									filedate, sdf.format(c.getTime()),
									ViewGuid, Constants.currentOrgid + "",
									Integer.parseInt(Constants.currentUserid),
									Constants.currentUsername, OrigName,
									Integer.parseInt(fileID), ViewGuid,
									EditGuid, filesize, "");
					result.equals("1");
				} else if (intent.getAction().equals(
						"com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.failure")) {
					// A failed upload closes the dialog with a failure toast.
					msg.what = 3;
					msg.arg2 = intent.getIntExtra("position", 0);
					upHandler.sendMessage(msg);
				}
			}

		}
	}
}
