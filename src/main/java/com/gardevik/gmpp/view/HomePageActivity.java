/*
 * Hosts the portal's web pages in a WebView set up with JavaScript, DOM storage, a per-user
 * database folder and an app cache, and catches special links to switch tabs, log in again, change
 * portal or download a file. Downloads run in an AsyncTask, are saved under the user's
 * shortcutfile folder and opened in another app. If the page was in edit mode, a timer checks five
 * seconds later whether the app has gone to the background and then asks to upload the file.
 * Uploads run in UploadService, whose broadcasts this activity turns, through upHandler, into
 * progress-bar updates and, on success, a page callback and a SOAP record. Objects are shared with
 * other screens through the ActivityManagerUtil registry, and the receiver registered in onCreate
 * is unregistered in onDestroy.
 */
package com.gardevik.gmpp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.service.EmployeeService;
import com.gardevik.gmpp.service.PushService;
import com.gardevik.gmpp.service.UploadService;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.util.DialogUtil;
import com.gardevik.gmpp.util.Util;
import com.gardevik.gmpp.widget.WebBrowser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HomePageActivity extends Activity
{
    /**
     * Taken from the ActivityManagerUtil registry in onCreate and handed to the exit-confirm
     * dialog on the back key.
     */
    EmployeeService mEmployeeService;
    /**
     * Tab host used to return to the main tab; it is looked up again in the relogin branch before
     * it is used there.
     */
    MainTabActivity mMainTabActivity;
    WebBrowser mWebView;
    Button btn_Back;
    Button btn_Reflesh;
    Button btn_Forward;
    Button btn_Close;
    /**
     * Set when a page whose URL holds isedit=1 starts loading, and cleared only after a download
     * has been opened. It therefore stays true across later pages until the next download
     * completes.
     */
    boolean isEdit;

    /**
     * True while an upload this activity started runs: set by showUploadFileDialog, cleared when
     * it is done or has failed, or by the upload dialog's cancel button. The upload broadcasts
     * reach every registered listener, so this activity ignores them while it has no upload of
     * its own.
     */
    private volatile boolean isRun = false;
    /**
     * Message code that the background timer sends to mHandler.
     */
    public static final int MSG_BACKGROUND = 20;
    /**
     * Delay, 5,000 ms, before the timer checks whether the app has left the foreground.
     */
    public static final long GO_BACKGROUND = 5 * 1000;
    /**
     * One-shot timer started by beginBackgroundTimer; null whenever no check is pending.
     */
    private Timer showDialogTimer;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // FLAG_HARDWARE_ACCELERATED exists from API level 11, so it is only added when SDK_INT is
        // 11 or more.
        if (Build.VERSION.SDK_INT > 10)
        {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // 获取服务对象
        mEmployeeService = (EmployeeService) ActivityManagerUtil.getObject("EmployeeService");

        // Registers this activity so that other screens can find it under the key
        // HomePageActivity.
        ActivityManagerUtil.putObject("HomePageActivity", this);
        mMainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");

        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mWebView = new WebBrowser(this);
        mWebView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mWebView.requestFocus();
        mWebView.setScrollBarStyle(android.R.style.Theme_NoDisplay);

        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Pages that declare no charset are decoded as gb2312.
        mWebView.getSettings().setDefaultTextEncodingName("gb2312");

        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setPluginState(PluginState.ON);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);

        MainMenuActivity mainMenuActivity = (MainMenuActivity) ActivityManagerUtil.getObject("MainMenuActivity");
        // Web database path is external storage /GMPP/<address>/<user id>/webdata, so each server
        // address and user gets its own store. mkdir below creates only the last folder of this
        // path.
        String databasePath = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append("/GMPP/")
                .append(mainMenuActivity.getAddressContent()).append("/").append(Constants.currentUserid)
                .append("/webdata").toString();
        File databaseFile = new File(databasePath);
        if (!databaseFile.exists())
        {
            databaseFile.mkdir();
        }
        mWebView.getSettings().setDatabasePath(databasePath);

        mWebView.getSettings().setRenderPriority(RenderPriority.HIGH);
        // getDir returns a private folder for this app, creating it if needed, and the WebView app
        // cache is kept there.
        String appCachePath = getDir("netCache", Context.MODE_PRIVATE).getAbsolutePath();
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setAppCachePath(appCachePath);

        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onLoadResource(WebView view, String url)
            {
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true stops the WebView from loading the URL itself; false lets it
                // load. The jsbridge checks ignore case, while the download check is case
                // sensitive and requires FileID, ViewGuid and &ct all to appear.
                if (url.toLowerCase().contains("jsbridge://backappnotification"))
                {
                    mMainTabActivity.setCurrentTab(Constants.TAB_MAINTAB);// *切换到主页面
                    return true;
                }
                else if (url.toLowerCase().contains("jsbridge://closewebnotification"))
                {
                    mMainTabActivity.setCurrentTab(Constants.TAB_MAINTAB);// *切换到主页面
                    return true;
                }
                else if (url.contains("FileID") && url.contains("ViewGuid") && url.contains("&ct"))
                {// 下载文件
                    new DownloadFileTask().execute(url);
                    return true;
                }
                else if (url.toLowerCase().contains("jsbridge://reloginnotification"))
                {
                    // Relogin stops the push service, clears the tab host's network flag, the
                    // shared registry and its token timer, then starts LoginActivity from the tab
                    // host and finishes it.
                    PushService pushService = (PushService) ActivityManagerUtil.getObject("PushService");
                    if (pushService != null)
                    {
                        pushService.onDestroys();
                    }
                    mMainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
                    mMainTabActivity.mNetRequest = false;
                    ActivityManagerUtil.clearData();
                    mMainTabActivity.cancelTimerGetToken();
                    Intent intent = new Intent();
                    intent.setClass(mMainTabActivity, LoginActivity.class);
                    mMainTabActivity.startActivity(intent);
                    mMainTabActivity.finish();
                    return true;

                }
                else if (url.toLowerCase().contains("portal=") && url.indexOf("?") != -1)
                {
                    // 链接中带portal参数时切换门户
                    String portalParam = url.toLowerCase().trim().split("portal=")[1];
                    // For a URL holding "?x=1&portal=12&y=2", the lowercased text after "portal="
                    // is "12&y=2", and the part before "&" gives menu id 12. A non-numeric value
                    // makes Long.parseLong throw NumberFormatException, which nothing here
                    // catches. The portal only changes when the id differs, and the method still
                    // returns false so the page loads.
                    MainMenuActivity mainMenu = (MainMenuActivity) ActivityManagerUtil
                            .getObject("MainMenuActivity");
                    long menuId = Long.parseLong(portalParam.split("&")[0]);
                    if (mainMenu.getMenuId() != menuId)
                    {
                        mainMenu.setMenuId(menuId);
                        mainMenu.changePortal();
                        mainMenu.requestView();
                    }

                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                // Defines a page-level goBack() after every load: it calls the page's own doBack
                // when the page has one, otherwise it steps back one history entry.
                mWebView.loadUrl("javascript:function goBack() {"
                        + "if(typeof (doBack) != 'undefined') {doBack();} else {window.history.go(-1);}" + "};");
                // 移动T6 自定义 返回 按钮的界面 （返回业务方法）
                if (btn_Back != null)
                {
                    // The buttons are only set once checkButtonState has run, hence the null
                    // checks. Back and forward are dimmed whenever the WebView has no history in
                    // that direction.
                    if (mWebView.canGoBack())
                    {
                        setButtonAlpha(btn_Back, true);
                    }
                    else
                    {
                        setButtonAlpha(btn_Back, false);

                    }
                }

                if (btn_Forward != null)
                {
                    if (mWebView.canGoForward())
                    {
                        setButtonAlpha(btn_Forward, true);
                    }
                    else
                    {
                        setButtonAlpha(btn_Forward, false);
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // url中带“isEdit=1”表示编辑
                if (url.toLowerCase().trim().indexOf("isedit=1") != -1)
                {
                    // isEdit is only ever set to true here; a later page without the flag does not
                    // clear it.
                    isEdit = true;
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // Logs with an empty tag; the default handling then still runs.
                Log.d("", "errorcode = " + errorCode + "\n + errormessage = " + description);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // 证书无效时不继续加载
                handler.cancel();
            }
        });
        mWebView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength)
            {
                // 查看SDCard是否存在
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    Toast t = Toast.makeText(HomePageActivity.this, HomePageActivity.this
                            .getString(R.string.isSDcardExit), Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                    return;
                }
                // 执行下载方法
                new DownloadFileTask().execute(url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                super.onReceivedTitle(view, title);
            }

            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                    long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
            {
                // Grants twice the size the page asked for; an estimate of 5,242,880 bytes gives a
                // quota of 10,485,760 bytes.
                quotaUpdater.updateQuota(estimatedSize * 2);
            }

        });

        layout.addView(mWebView);
        setContentView(layout);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerBroadcastReceiver();

    }

    /**
     * Used by the popup's back button; it does nothing when there is no earlier page.
     */
    public void goBack()
    {
        if (mWebView.canGoBack())
        {
            mWebView.goBack();
        }
    }

    public void goForword()
    {
        if (mWebView.canGoForward())
        {
            mWebView.goForward();
        }
    }

    public boolean canGoForword()
    {
        return mWebView.canGoForward();
    }

    public boolean canGoBack()
    {
        return mWebView.canGoBack();
    }

    /**
     * Clears the memory and disk cache and the history before reloading, so the page is fetched
     * again instead of being served from cache.
     */
    public void reflesh()
    {
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.reload();
    }

    public void close()
    {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is always consumed to show the exit confirmation; any other key is reported
        // as not handled, so the default handling applies.
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            DialogUtil.dismissPopupWindow();
            DialogUtil.confirmExit(mEmployeeService, (MainTabActivity) ActivityManagerUtil
                    .getObject("MainTabActivity"));
        }
        else
        {
            ret = false;
        }
        return ret;
    }

    /**
     * Binds the popup's navigation buttons found in v and keeps them in fields so that
     * onPageFinished can update them. Back and close start dimmed; forward keeps its current look
     * until the next page finishes loading.
     */
    public void checkButtonState(View v)
    {

        btn_Back = (Button) v.findViewById(R.id.webpopview_btn_back);
        btn_Forward = (Button) v.findViewById(R.id.webpopview_btn_forward);
        btn_Reflesh = (Button) v.findViewById(R.id.webpopview_btn_reflash);
        btn_Close = (Button) v.findViewById(R.id.webpopview_btn_exit);

        btn_Back.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBack();
            }
        });
        btn_Forward.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goForword();
            }
        });
        btn_Reflesh.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                reflesh();
            }
        });
        setButtonAlpha(btn_Back, false);
        setButtonAlpha(btn_Close, false);
    }

    /**
     * Fully opaque, 255, marks an enabled button and 30 dims it. Only the drawable's alpha
     * changes; the click listener stays active either way. postInvalidate allows this to be called
     * from any thread.
     */
    private void setButtonAlpha(Button button, boolean isEnable)
    {
        if (isEnable)
        {
            button.getBackground().setAlpha(255);
        }
        else
        {
            button.getBackground().setAlpha(30);
        }
        button.postInvalidate();
    }

    public void loadHomePage()
    {
        // Loads the portal home page at the configured server root, adding the _mbpt=1 query
        // parameter.
        mWebView.loadUrl(new StringBuilder(String.valueOf(Constants.T6_SERVER))
        .append("/Portal/m/home.aspx?_mbpt=1")
                .toString());
    }

    // 线程间 消息通讯机制
    private Handler mHandler = new Handler()
    {
        // TimerTask runs on the Timer's own thread, so the upload dialog is shown from here on the
        // main thread. The timer is cancelled first so that no second check is left pending.
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case MSG_BACKGROUND:
                    // 停止定时器
                    cancelBackgroundTimer();
                    DialogUtil.showUploadDialog(HomePageActivity.this,
                            String.valueOf(msg.obj));
                    break;
            }
        }

    };

    /**
     * Both cancel and purge are called, and the field is set to null so that a later
     * beginBackgroundTimer starts fresh.
     */
    private void cancelBackgroundTimer()
    {
        if (showDialogTimer != null)
        {
            showDialogTimer.cancel();
            showDialogTimer.purge();
            showDialogTimer = null;
        }
    }
    /**
     * 判断应用是否在前台
     * 
     * @return true 在前台 false其他情况
     */
    public boolean isAppOnForeground()
    {
        // The app counts as being in the foreground only when a running process is named after
        // this package and has IMPORTANCE_FOREGROUND. A null process list counts as background.
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses != null)
        {
            for (RunningAppProcessInfo appProcess : appProcesses)
            {
                // 应用程序处于前台直接退出
                if (appProcess.processName.equals(getPackageName())
                        && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any pending check is cancelled before a new one is scheduled, so at most one runs at a time.
     * Five seconds after the file is opened, the upload prompt is posted only if the user has
     * moved to another app; if this app is still in front, nothing happens.
     */
    private void beginBackgroundTimer(final String filepath)
    {
        if (showDialogTimer != null)
        {
            cancelBackgroundTimer();
        }

        showDialogTimer = new Timer();
        showDialogTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if (!isAppOnForeground())
                {
                    Message msg = new Message();
                    msg.what = MSG_BACKGROUND;
                    msg.obj = filepath;
                    mHandler.sendMessage(msg);

                }
            }
        }, GO_BACKGROUND);
    }
    /**
     * Dialog and progress bar of the upload in progress; upHandler updates them and checks each
     * for null before use.
     */
    public Dialog uploadFileDialog;
    public ProgressBar mProgress;
    public ProgressUploadFileList progressUploadFile;

    /**
     * isRun is set before the service starts so that its first broadcast is not ignored. The
     * dialog cannot be dismissed with the back key; only its cancel button or the done or failure
     * broadcasts close it.
     */
    public void showUploadFileDialog(Context context, final String filePath,
            final int position)
    {
        uploadFileDialog = DialogUtil.showDialog(context,
                R.layout.uploadfile_performdialog, "");
        isRun = true;
        uploadFileDialog.setCancelable(false);
        mProgress = (ProgressBar) uploadFileDialog
                .findViewById(R.id.file_performdialog_progress);
        Button file_performdialog_cancel = (Button) uploadFileDialog
                .findViewById(R.id.file_performdialog_cancel);
        file_performdialog_cancel
                .setOnClickListener(new android.view.View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        uploadFileDialog.dismiss();
                        isRun = false;
                        // Cancelling also tells UploadService to stop, if it is registered. isRun
                        // is cleared so that any broadcasts still in flight are ignored.
                        UploadService uploadService = (UploadService) ActivityManagerUtil
                                .getObject("UploadService");
                        if (uploadService != null)
                        {
                            uploadService.onDestroys();
                        }

                    }
                });
        new Thread()
        {
            public void run()
            {
                super.run();
                Intent service = new Intent(HomePageActivity.this,
                        UploadService.class);

                // For "/mnt/x/report.docx" the name is "report.docx" and the type is "docx". With
                // no dot anywhere, lastIndexOf gives -1 and the type becomes the whole path; a dot
                // only in a folder name gives a type that still contains a slash.
                String filename = filePath.substring(
                        filePath.lastIndexOf("/") + 1,
                        filePath.length());
                int dotIndex = filePath.lastIndexOf(".");
                service.putExtra("filename", filename);
                service.putExtra("filepath", filePath);
                service.putExtra("filetype", filePath.substring(dotIndex + 1));
                service.putExtra("position", position);
                startService(service);
            }
        }.start();
    }

    /**
     * Runs on the main thread. Codes 0 to 3 come from the receiver: 0 resets the bar and sets arg1
     * as its maximum, 1 sets arg1 as the current progress, 2 ends with a success toast and 3 ends
     * with a failure toast.
     */
    private Handler upHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    if (mProgress != null)
                    {
                        mProgress.setProgress(0);
                        mProgress.setMax(msg.arg1);
                    }
                    break;
                case 1:
                    if (mProgress != null)
                    {
                        mProgress.setProgress(msg.arg1);
                    }
                    break;
                case 2:
                    isRun = false;
                    if (uploadFileDialog != null)
                    {
                        uploadFileDialog.dismiss();
                    }
                    DialogUtil.showToast(HomePageActivity.this, HomePageActivity.this
                            .getString(R.string.uploadFileSuccess));
                    break;
                case 3:
                    isRun = false;
                    if (uploadFileDialog != null)
                    {
                        uploadFileDialog.dismiss();
                    }
                    DialogUtil.showToast(HomePageActivity.this, HomePageActivity.this
                            .getString(R.string.uploadFileFail));
                    break;
            }
        }
    };

    /**
     * All four upload actions share one receiver; onReceive tells them apart by action name.
     */
    public void registerBroadcastReceiver()
    {
        progressUploadFile = new ProgressUploadFileList();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Start");
        filter.addAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Progress");
        filter.addAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Done");
        filter.addAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.failure");
        registerReceiver(progressUploadFile, filter);
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(progressUploadFile);
        super.onDestroy();
    }

    // 转义JS单引号字符串中的反斜杠和单引号
    static String escapeJs(String value)
    {
        if (value == null)
        {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // 判断文件是否位于指定目录之内
    private static boolean isInsideFolder(File file, File folder) throws IOException
    {
        // Canonical paths resolve "..", "." and symbolic links. A name such as "../x.doc"
        // therefore lands outside the folder and fails, while "sub/x.doc" passes. The separator is
        // appended so that a sibling such as shortcutfile2 does not match, and the folder itself
        // does not count as inside it.
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(folderPath + File.separator);
    }

    class ProgressUploadFileList extends BroadcastReceiver
    {
        @SuppressLint(
        { "SimpleDateFormat", "NewApi" })
        public void onReceive(Context context, Intent intent)
        {
            // The upload broadcasts reach every registered receiver; messages are only forwarded
            // while this activity runs an upload.
            if (isRun)
            {
                Message msg = new Message();
                if (intent.getAction().equals(
                        "com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Start"))
                {
                    msg.what = 0;
                    msg.arg1 = intent.getIntExtra("totalsize", 0);
                    msg.arg2 = intent.getIntExtra("position", 0);
                    upHandler.sendMessage(msg);
                }
                else if (intent.getAction().equals(
                        "com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Progress"))
                {
                    msg.what = 1;
                    msg.arg1 = intent.getIntExtra("size", 0);
                    msg.arg2 = intent.getIntExtra("position", 0);
                    upHandler.sendMessage(msg);
                }
                else if (intent.getAction().equals(
                        "com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Done"))
                {
                    // The time is formatted to whole seconds and parsed back, so c starts from
                    // that same second and is then moved forward one month. filedate and that
                    // later time are sent as the record's two dates.
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    String filedate = sdf.format(new Date());
                    Calendar c = Calendar.getInstance();
                    try
                    {
                        Date date = sdf.parse(filedate);
                        c.setTime(date);
                        c.add(Calendar.MONTH, 1);
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                    String fileID = intent.getStringExtra("FileID");
                    msg.arg2 = intent.getIntExtra("position", 0);
                    String ViewGuid = intent.getStringExtra("ViewGuid");
                    String EditGuid = intent.getStringExtra("EditGuid");
                    String OrigName = intent.getStringExtra("OrigName");
                    int filesize = intent.getIntExtra("totalsize", 0);
                    String fileNames = "";
                    // Each text value is escaped before going inside single-quoted JavaScript
                    // arguments. The size is a number, and fileNames is always empty here.
                    String js = "javascript:MblODM.Common.mblODMDocBack('"
                            + escapeJs(fileID) + "','" + escapeJs(ViewGuid) + "','" + escapeJs(EditGuid)
                            + "','" + escapeJs(OrigName) + "','" + filesize + "','"
                            + fileNames + "')";
                    mWebView.loadUrl(js);
                    String name;
                    // The record name is the original name without its last extension:
                    // "plan.v2.docx" gives "plan.v2", and a name without a dot stays as it is.
                    if (OrigName.contains("."))
                    {
                        name = OrigName.substring(0, OrigName.lastIndexOf("."));
                    }
                    else
                    {
                        name = OrigName;
                    }
                    // The dialog is closed with code 2 before the SOAP call, so the success toast
                    // shows whatever that call returns. A non-numeric user id or FileID makes
                    // Integer.parseInt throw.
                    msg.what = 2;
                    upHandler.sendMessage(msg);
                    String result = Util.sendFileForSOAP(context, ViewGuid,
                            name, Constants.currentOrgid + "",
                            Constants.currentUsername,
                            Integer.parseInt(Constants.currentUserid)
                                    , Constants.currentOrgid + "",
                            
                            filesize, filedate, sdf.format(c.getTime()),
                            ViewGuid, Constants.currentOrgid + "",
                            Integer.parseInt(Constants.currentUserid)
                                    , Constants.currentUsername,
                                    OrigName,
                            Integer.parseInt(fileID), ViewGuid, EditGuid,
                            filesize, "");
                    if (result.equals("1"))
                    {
                    }
                }
                else if (intent.getAction().equals(
                        "com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.failure"))
                {
                    // Failure ends the upload through code 3, which clears isRun and closes the
                    // dialog.
                    msg.what = 3;
                    msg.arg2 = intent.getIntExtra("position", 0);
                    upHandler.sendMessage(msg);
                }
            }
        }
    }

    private class DownloadFileTask extends AsyncTask<String, Void, String>
    {

        /**
         * An empty name means doBackground takes the name from the response; the second
         * constructor fixes it in advance.
         */
        private String fileName = "";

        public DownloadFileTask()
        {
        }

        public DownloadFileTask(String _fileName)
        {
            fileName = _fileName;
        }

        @Override
        protected String doInBackground(String... params)
        {
            String result = null;
            String url = params[0];
            try
            {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                HttpResponse response = httpClient.execute(httpGet);
                if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode())
                {
                    HttpEntity httpEntity = response.getEntity();
                    InputStream inputStream = httpEntity.getContent();

                    if (fileName.equals(""))
                    {
                        Header rawFileName = response.getFirstHeader("RawFileName");
                        fileName = rawFileName != null ? rawFileName.getValue() : null;
                        // 如果获取不到文件名称，从URL的最后一个"/"后面截取文件名称
                        if (fileName == null || fileName.equals(""))
                        {
                            fileName = url.substring(
                                    url.lastIndexOf("/") + 1,
                                    url.length());
                        }
                        fileName = URLDecoder.decode(fileName);
                    }

                    // 保存到指定的路径
                    String baseDir = Environment.getExternalStorageDirectory()
                            + "/GMPP/" + Constants.currentUserid
                            + "/shortcutfile";
                    // Files are saved under external storage /GMPP/<user id>/shortcutfile.
                    // onPostExecute rebuilds this same path from the returned name.
                    String fileFullPath = baseDir + "/" + fileName;
                    File downFile = new File(fileFullPath);
                    // Rejected names close the stream and return null, which onPostExecute reports
                    // as a download error.
                    if (!isInsideFolder(downFile, new File(baseDir)))
                    {
                        inputStream.close();
                        return null;
                    }
                    if (!downFile.getParentFile().exists())
                    {
                        // mkdirs also creates missing parents, which covers names that contain
                        // subfolders.
                        downFile.getParentFile().mkdirs();
                    }
                    // 写入到SDCard
                    File file = new File(fileFullPath);
                    Util.writeToSDCard(file, inputStream);
                    inputStream.close();
                    result = fileName;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            Util.closeProgressDialog();
            if (result == null)
            {
                Toast t = Toast.makeText(HomePageActivity.this, HomePageActivity.this
                        .getString(R.string.downloadfile_error), Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
            else
            {
                String fileFullPath = Environment.getExternalStorageDirectory()
                        + "/GMPP/" + Constants.currentUserid
                        + "/shortcutfile/" + result;
                File f = new File(fileFullPath);

                try
                {
                    // Any exception from building or starting the intent, for example when no app
                    // can open the file, shows the not-supported toast. isEdit is only cleared
                    // after the file has opened; the background check then offers to upload the
                    // edited file.
                    Intent intent = Util.getFileIntent(f);
                    startActivity(intent);
                    if (isEdit)
                    {
                        isEdit = false;
                        beginBackgroundTimer(fileFullPath);
                    }
                }

                catch (Exception e)
                {
                    e.printStackTrace();
                    Toast t = Toast.makeText(HomePageActivity.this, HomePageActivity.this
                            .getString(R.string.downloadfile_nosupport), Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Paired with Util.closeProgressDialog in onPostExecute.
            Util.showProgressDialog(HomePageActivity.this);
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            super.onProgressUpdate(values);
        }
    }

}
