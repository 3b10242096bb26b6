/*
 * Runs the main screen: a TabHost with six child activities, a custom bottom bar that mirrors the
 * selected tab, and a draggable floating button that opens a sliding web bar. It also keeps a
 * background sign-on alive. getSingleloginParam asks for parameters, onCallback loads the login
 * page in a hidden WebBrowser, and a JavaScript bridge checks the returned HTML. A timer refreshes
 * the token. After repeated refresh failures, a second timer replays the full login chain (server
 * list, validate list, UI params, verify, token). Timer threads post codes to mHandler, so all UI
 * work runs on the main thread. Shared state lives in Constants statics, the "im"
 * SharedPreferences and the ActivityManagerUtil registry.
 */
package com.gardevik.gmpp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.gardevik.gmpp.adapter.WebviewAdapter;
import com.gardevik.gmpp.bean.AppTree;
import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.bean.Employee;
import com.gardevik.gmpp.service.EmployeeService;
import com.gardevik.gmpp.service.RequestAPI;
import com.gardevik.gmpp.service.ThreadCallback;
import com.gardevik.gmpp.service.UpdateManager;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.util.DESedeUtil;
import com.gardevik.gmpp.util.DialogUtil;
import com.gardevik.gmpp.util.NetworkUtil;
import com.gardevik.gmpp.util.ProgressUtil;
import com.gardevik.gmpp.util.UpdateUI;
import com.gardevik.gmpp.util.UpdateVersionAsyncTask;
import com.gardevik.gmpp.util.Util;
import com.gardevik.gmpp.widget.BottomBar;
import com.gardevik.gmpp.widget.WebBrowser;
import com.gardevik.gmpp.widget.WebPopView;
import com.gardevik.gmpp.widget.WebviewItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主界面
 */
public class MainTabActivity extends TabActivity implements ThreadCallback {
    /**
     * Set in onCreate and set to null in onDestroy; getCurrentTab and setCurrentTab both use it,
     * so neither may run after destroy.
     */
    public TabHost mTabHost;

    /**
     * Opened lazily as the "im" store by getState, getBooleanState, saveState and
     * getSysSetTabState. onDestroy sets it to null; the next access reopens it.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * Random value from the CABINDORVERIFY callback, appended after "|" in the CA verification
     * input that verifyCAInfo encrypts.
     */
    private String mRandomCode;

    /**
     * Taken from the second '&'-separated field of the GETSERVERLIST reply and passed to every
     * later request in the login chain.
     */
    private String mRoot_url = null;

    private Context mContext;

    /**
     * Failed token refreshes tolerated before switching to timed re-login. retryGetTokenTime goes
     * 0→1→2→3 on the first three failures, and the fourth consecutive failure finds it equal to 3
     * and starts beginTimerReLogin.
     */
    static final byte RELOGIN_TIMES = 3;

    /**
     * Set true on a LOGIN callback and false on a forced quit and in onDestroy.
     */
    public boolean mNetRequest = true;

    /**
     * Kept current by NetworkListener on every connectivity broadcast.
     */
    public boolean isOpenNetWork;

    /**
     * True until the first switch to TAB_HOME, which then shows the web bar after a 200 ms delay
     * instead of at once.
     */
    public boolean isFirst = true;

    /**
     * Static, so it outlives the instance; onDestroy resets it to an empty string.
     */
    public static String mCurrentTab = "";

    /**
     * Consecutive failed SINGLELOGIN_REFRESH replies; reset to 0 by a "true" refresh reply or a
     * LOGIN callback.
     */
    public int retryGetTokenTime = 0;

    public RequestAPI mRequestAPI;

    private EmployeeService mEmployeeService;

    /**
     * Field descriptors from the GETLOGINUIPARAMS reply. Handler case 1 writes the username and
     * password values into them, and getNewList rebuilds the list with a CA entry.
     */
    private List<Map<String, String>> mLoginUIParams;


    /**
     * Token refresh timer, owned by beginTimerGetToken and cancelTimerGetToken.
     */
    private Timer mTimer;
    /**
     * Re-login timer, owned by beginTimerReLogin and cancelTimerReLogin; a LOGIN callback stops
     * it.
     */
    private Timer mAutoLoginTimer;


    private NetworkListener mNetworkListener;

    // 版本更新
    private UpdateManager updateManager;

    /**
     * Non-cancelable forced update dialog. onResume checks it and rebuilds it from verisonInfo, so
     * it reappears when the user returns.
     */
    public Dialog noticeDialog;

    /**
     * Cancelable update offer built by showNoticeDialog; its buttons dismiss it through this
     * field.
     */
    public Dialog updateDialog;

    /**
     * Text of the last forced update dialog, kept so onResume can rebuild it.
     */
    public String verisonInfo;

    // T6登陆
    boolean getSingleParam = true;
    // 标记webview是否已经初始化过
    boolean webviewInitial = false;
    // 单点登录的webview
    WebBrowser mWebView;
    // 单点登录次数
    int singleLoginRetries = 0;


    private static final long serialVersionUID = 1L;

    /**
     * Handler codes 7 to 13 sit above the literal codes 1 to 6 handled in mHandler, so the two
     * sets never collide.
     */
    public static final int SHOWWEBBAR = 7;

    public static final int MOVE_LEFT = 8;

    public static final int MOVE_RIGHT = 9;

    public static final int MOVE_LEFT_OVER = 10;

    public static final int MOVE_RIGHT_OVER = 11;

    public static final int JUMP_TO_WEB = 12;

    public static final int SHOW_WEBVIEWLIST = 13;

    /**
     * Last index passed to setCurrentTab. While setCurrentTab runs, it still holds the previous
     * tab until the end of that method.
     */
    private int currentTab;
    /**
     * bd is built from this drawable in onCreate and drawn behind the selected bottom-bar button
     * in changeTab.
     */
    int imgId = R.drawable.main_bottombar_label_bg;
    Drawable bd;
    /**
     * Web pages opened so far. addWebItem appends to it, and its size is the count shown on the
     * bottom bar.
     */
    ArrayList<WebviewItem> arrayWebItem = new ArrayList<WebviewItem>();

    /**
     * Sliding web bar; non-null only while showPopupWebBar's popup exists. dismissPopupWebBar
     * clears it.
     */
    PopupWindow mPopupWebBar = null;

    /**
     * Floating 45 dp toggle button; replaced on each showPopupWebBarButton call and cleared by
     * dismissPopupWebBar.
     */
    PopupWindow popupButton = null;

    /**
     * Drives the opening slide of the web bar; at most one runs, because beginOpenTimer cancels
     * any earlier one.
     */
    Timer openTimer = null;

    /**
     * Drives the closing slide of the web bar, with the same single-instance rule as openTimer.
     */
    Timer closeTimer = null;

    /**
     * Horizontal offset of the floating button, fixed at 165 dp each time it is shown.
     */
    private int mCurrentX;

    /**
     * Offset of the floating button and web bar from the screen bottom (Gravity.BOTTOM). -1 means
     * not yet placed, so the first show uses minY; later shows reuse the dragged height.
     */
    private int mCurrentY = -1;

    /**
     * Tick period in milliseconds for both slide timers; 15 ms gives about 66 animation steps per
     * second.
     */
    public int animiTime = 15;

    /**
     * Tab that was showing when startToJump was called, read back through getBeforeCurrentTab.
     */
    int beforeCurrentTab = 0;

    /**
     * 主线程Handler，用来接收其它线程消息并响应
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        // Runs on the main thread. Codes 1 to 6 come from onCallback; the rest come from the slide
        // timers, setCurrentTab and sendMessage.
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String sessionID = null;
                    // sessionID is picked up from any map as the loop passes it, so the map
                    // carrying it must come before the password entry; otherwise sessionID is
                    // still null when the password is encrypted.
                    for (int i = 0; i < mLoginUIParams.size(); i++) {
                        Map<String, String> map = mLoginUIParams
                                .get(i);
                        if (map.get("sessionID") != null)
                            sessionID = map.get("sessionID");
                        if (map.get("input") != null && "username".equals(map.get("id"))) {
                            mLoginUIParams.get(i).put("value", Constants.currentUsercode);


                        } else if (map.get("input") != null && "password".equals(map.get("id"))) {
                            // The password is encrypted with a value derived from the server's
                            // sessionID, so it differs on each login attempt.
                            mLoginUIParams.get(i).put("value", DESedeUtil.encryptMode(
                                    DESedeUtil.toBase64(sessionID, 5), Constants.currentPassword));
                        }
                    }
                    // Sends the filled list; a success comes back as VERIFYLOGININFO in
                    // onCallback.
                    mRequestAPI.verifyLoginInfo(MainTabActivity.this,
                            mRoot_url, mLoginUIParams, MainTabActivity.this);
                    break;

                case 3:// 连接超时
                    DialogUtil.showToast(MainTabActivity.this,
                            getString(R.string.connect_toast1));
                    break;
                case 4:// 网络错误
                    showDialog(getString(R.string.connect_toast3),
                            getString(R.string.exit));
                    break;
                case 5:// 网络错误
                    DialogUtil.showToast(MainTabActivity.this,
                            getString(R.string.connect_toast2));
                    break;
                case 6: // 被踢掉
                    String errorMsg = (String) msg.obj;
                    // Util.getReason must return a decimal integer string for this message;
                    // otherwise Integer.parseInt throws NumberFormatException.
                    int reason = Integer.parseInt(Util.getReason(errorMsg));
                    DialogUtil.showForceQuitDialog(MainTabActivity.this, reason);
                    break;
                case SHOWWEBBAR:
                    // The web bar is offered only on the home and browser tabs, and only if one is
                    // not already shown.
                    if (!DialogUtil.webBarisShown()) {
                        if (getCurrentTab() == Constants.TAB_HOME ||getCurrentTab() == Constants.TAB_BROSWER)
                            showPopupWebBarButton(MainTabActivity.this, R.layout.webbar,currentTab);
                    }
                    break;
                // One opening step: makes the view visible, shows the pressed left arrow and
                // advances the slide.
                case MOVE_LEFT: {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> animiMap = (HashMap<String, Object>) msg.obj;
                    WebPopView wv = (WebPopView) animiMap.get("webpopview");
                    Button btn = (Button) animiMap.get("button");
                    wv.setVisibility(View.VISIBLE);
                    btn.setBackgroundResource(R.drawable.arrow_left_pressed);
                    wv.moveLeft();
                    break;
                }
                // One closing step: hides the touch strip beside the view and advances the slide
                // right.
                case MOVE_RIGHT: {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> animiMap = (HashMap<String, Object>) msg.obj;
                    WebPopView wv = (WebPopView) animiMap.get("webpopview");
                    View parent = (View) wv.getParent();
                    LinearLayout layout = (LinearLayout) parent.findViewById(R.id.webpopview_touch);
                    layout.setVisibility(View.GONE);
                    wv.setVisibility(View.VISIBLE);
                    wv.moveRight();
                    break;
                }
                // Opening has finished: stops the open timer, shows the touch strip, hides the
                // view and switches the button to the right arrow.
                case MOVE_LEFT_OVER: {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> animiMap = (HashMap<String, Object>) msg.obj;
                    WebPopView wv = (WebPopView) animiMap.get("webpopview");
                    View parent = (View) wv.getParent();
                    LinearLayout layout = (LinearLayout) parent.findViewById(R.id.webpopview_touch);
                    layout.setVisibility(View.VISIBLE);
                    wv.setVisibility(View.GONE);
                    ((Button) animiMap.get("button")).setBackgroundResource(R.drawable.arrow_right_pressed);
                    cancelOpenTimer();
                    wv.moveLeftOver();
                    break;
                }
                // Closing has finished: stops the close timer, removes the bar and shows the
                // floating button again at the stored height.
                case MOVE_RIGHT_OVER: {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> animiMap = (HashMap<String, Object>) msg.obj;
                    WebPopView wv = (WebPopView) animiMap.get("webpopview");
                    ((Button) animiMap.get("button")).setBackgroundResource(R.drawable.arrow_left_default);
                    cancelCloseTimer();
                    wv.moveRightOver();
                    wv.setVisibility(View.GONE);
                    dismissPopupWebBar();
                    showPopupWebBarButton(MainTabActivity.this, R.layout.webbar,currentTab);
                    break;
                }
                case JUMP_TO_WEB:
                    jumpToWeb();
                    break;
                case SHOW_WEBVIEWLIST:
                    // The list opens only if it is not already shown and the bottom bar reports at
                    // least one web page.
                    if (!DialogUtil.PopWebViewListShown()&& getBottombar().getmWebviewNum() >0)
                            DialogUtil.showPopupWebviewList(MainTabActivity.this, getWebItemList(), R.layout.webviewlist);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the user globals that onSaveInstanceState wrote, and marks the user as logged
        // in, so a recreated process can keep working without a new login.
        if (savedInstanceState != null) {
            Constants.currentUserid = savedInstanceState.getString("userid");
            Constants.currentUsercode = savedInstanceState.getString("usercode");
            Constants.currentPassword = savedInstanceState.getString("userpassword");
            Constants.currentUsername = savedInstanceState.getString("username");
            Constants.T6_SERVER = savedInstanceState.getString("t6");
            Constants.DeviceType = savedInstanceState.getInt("devicetype");
            Constants.model = savedInstanceState.getString("model");
            Constants.currentLoginState = true;
        }

        synchronized (Constants.currentPage) {
            // The JavaScript bridge in onCallback reads this value to decide whether to reload the
            // browser.
            Constants.currentPage = "MainTabActivity";
        }

        // 开启硬件加速
        if (Build.VERSION.SDK_INT > 10)
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Builds the selected-tab background from three copies of the same drawable, sized to one
        // quarter of the screen width through dip2px to match the four bottom-bar buttons in
        // changeTab.
        bd = Util.spliceBitmaps(this, imgId, imgId, imgId, Util.dip2px(this,
                (Util.getScreenWidth() / 4)));

        mContext = this;
        isFirst = true;
        updateManager = new UpdateManager(this);

        // 实例化WebView
        mWebView = new WebBrowser(this);

        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        // Clears any notifications that are still showing when the main screen opens.
        mNotificationManager.cancelAll();

        IntentFilter filter = new IntentFilter();

        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        mNetworkListener = new NetworkListener();

        // Registered here and unregistered in onDestroy; it stops token refresh when connectivity
        // is lost.
        this.registerReceiver(mNetworkListener, filter);

        // Reuses an EmployeeService already in the registry and creates one only if none is there.
        mEmployeeService = (EmployeeService) ActivityManagerUtil
                .getObject("EmployeeService");

        if (mEmployeeService == null) {
            mEmployeeService = new EmployeeService();
        }

        if (mRequestAPI == null) {
            mRequestAPI = RequestAPI.newInstance();
        }

        // Registers this activity only if no entry exists yet. setTitle and other screens fetch it
        // through this key, and onDestroy removes it.
        if (ActivityManagerUtil.getObject("MainTabActivity") == null) {
            ActivityManagerUtil.putObject("MainTabActivity", this);
        }

        // 登录后启动推送服务
        Intent push = new Intent(this, com.gardevik.gmpp.service.PushService.class);
        // The push service gets the telephony device id, or the Android id when that is null.
        push.putExtra("device_id", getDeviceIdentifier());
        push.putExtra("pushserver_ip", Constants.pushserver_ip);
        push.putExtra("pushserver_port", Constants.pushserver_port);
        startService(push);

        // 无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Content is set after the no-title window feature request above, because Android requires
        // window features to be requested before content is added.
        setContentView(R.layout.maintab);
        mTabHost = getTabHost();
        // Shrinks the host's bottom padding by 5 px.
        mTabHost.setPadding(mTabHost.getPaddingLeft(),
                mTabHost.getPaddingTop(), mTabHost.getPaddingRight(),
                mTabHost.getPaddingBottom() - 5);
        mTabHost = getTabHost();
        Intent mainmenu = new Intent(this, MainMenuActivity.class);

        // Tabs are added in this order, so their TabHost indices run from 0 for the office menu to
        // 5 for the home page. setCurrentTab passes Constants.TAB_* values straight to
        // mTabHost.setCurrentTab, so those values index into this order.
        mTabHost.addTab(mTabHost.newTabSpec("tab_office")
                .setIndicator(null, null).setContent(mainmenu));


        Intent shortcutBrowser = new Intent(this, ShortcutBrowser.class);

        mTabHost.addTab(mTabHost.newTabSpec("tab_webview")
                .setIndicator(null, null).setContent(shortcutBrowser));


        Intent setting = new Intent(this, SettingActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec("tab_setting")
                .setIndicator(null, null).setContent(setting));

        Intent changePwd = new Intent(this, ChangePasswordActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec("tab_modifyPassword")
                .setIndicator(null, null).setContent(changePwd));

        Intent about = new Intent(this, AboutActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec("tab_about")
                .setIndicator(null, null).setContent(about));

        Intent homePage = new Intent(this, HomePageActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec("tab_homepage")
                .setIndicator(null, null).setContent(homePage));

        setTitle();
        // getBooleanState defaults to true, so when "is_free" was never stored the app opens on
        // TAB_MAINTAB; only a stored false opens TAB_HOME.
        if (!getBooleanState("is_free")) {
            currentTab = Constants.TAB_HOME;
            setCurrentTab(Constants.TAB_HOME);
        } else {
            currentTab = Constants.TAB_MAINTAB;
            setCurrentTab(Constants.TAB_MAINTAB);
        }

        // 与服务器版本比较，检测是否需要更新
        new UpdateVersionAsyncTask(MainTabActivity.this, NetworkUtil.getVersionName(this)).execute("");

        // Starts the sign-on chain; the reply arrives in onCallback as SINGLELOGIN_GETPARAM.
        this.getSingleloginParam();
        getBottombar().setWebNumber(0);
    }

    /**
     * 跳转到web页面
     */
    public void startToJump(String url) {
        // The URL goes through the "web_url" preference, and the switch is posted to mHandler, so
        // jumpToWeb always runs on the main thread.
        saveState("web_url", url);
        beforeCurrentTab = getCurrentTab();
        mHandler.sendEmptyMessage(JUMP_TO_WEB);
    }

    public int getBeforeCurrentTab() {
        return beforeCurrentTab;
    }

    /**
     * The tab switch happens before the registry lookup, so the browser tab is on screen when init
     * loads the URL. The ShortcutBrowser must already be registered under that key.
     */
    public void jumpToWeb() {
        String url = getState("web_url");
        Log.d("", "jump " + url);
        setCurrentTab(Constants.TAB_BROSWER);
        ShortcutBrowser broswer = (ShortcutBrowser) ActivityManagerUtil.getObject("ShortcutBrowser");
        broswer.init(url, "");
    }

    /**
     * 打开定时器
     */
    public void beginOpenTimer(final WebPopView wv, final Button btn) {
        // Cancels any running opening slide first. The task then ticks every animiTime ms on the
        // timer thread. Each tick asks moveLeftOver whether the slide is done and posts MOVE_LEFT
        // (another step) or MOVE_LEFT_OVER (finish) to the main thread. The same map object
        // carries the view and button in every message.
        cancelOpenTimer();
        openTimer = new Timer();
        final HashMap<String, Object> map = new HashMap<>();
        openTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (!(wv.moveLeftOver())) {
                    Message msg = new Message();
                    msg.what = MOVE_LEFT;
                    map.put("webpopview", wv);
                    map.put("button", btn);
                    msg.obj = map;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = MOVE_LEFT_OVER;
                    map.put("webpopview", wv);
                    map.put("button", btn);
                    msg.obj = map;
                    mHandler.sendMessage(msg);
                }

            }
        }, 0, animiTime);
    }

    /**
     * 取消打开定时器
     */
    private void cancelOpenTimer() {
        // Setting the field to null makes a second cancel a no-op and lets beginOpenTimer start
        // cleanly.
        if (openTimer != null) {
            openTimer.cancel();
        }
        openTimer = null;
    }

    /**
     * 关闭定时器
     */
    public void beginCloseTimer(final WebPopView wv, final Button btn) {
        // Mirror of beginOpenTimer for closing: each tick asks moveRightOver whether the slide is
        // done and posts MOVE_RIGHT for another step or MOVE_RIGHT_OVER to finish. Any earlier
        // close timer is cancelled first.
        cancelCloseTimer();
        closeTimer = new Timer();
        final HashMap<String, Object> map = new HashMap<>();
        closeTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (!(wv.moveRightOver())) {
                    Message msg = new Message();
                    msg.what = MOVE_RIGHT;
                    map.put("webpopview", wv);
                    map.put("button", btn);
                    msg.obj = map;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = MOVE_RIGHT_OVER;
                    map.put("webpopview", wv);
                    map.put("button", btn);
                    msg.obj = map;
                    mHandler.sendMessage(msg);
                }
            }
        }, 0, animiTime);
    }

    /**
     * 取消关闭定时器
     */
    private void cancelCloseTimer() {
        // Setting the field to null makes a second cancel a no-op.
        if (closeTimer != null) {
            closeTimer.cancel();
        }
        closeTimer = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the user globals that onCreate reads back after recreation.
        // Constants.currentUsercode must be non-null here because trim is called on it.
        outState.putInt("screenwidth", Util.getScreenWidth());
        outState.putInt("screenheight", Util.getScreenHeight());
        outState.putString("userid", Constants.currentUserid);
        outState.putString("usercode", Constants.currentUsercode.trim());
        outState.putString("userpassword", Constants.currentPassword);
        outState.putString("username", Constants.currentUsername);
        outState.putString("t6", Constants.T6_SERVER);
        outState.putInt("devicetype", Constants.DeviceType);
        outState.putString("model", Constants.model);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {

        // If a forced update dialog exists, it is dismissed and rebuilt from the stored text;
        // showUpdateDialog replaces noticeDialog with the new one.
        if (noticeDialog != null) {
            noticeDialog.dismiss();
            showUpdateDialog(verisonInfo);
        }
        super.onResume();
    }


    /**
     * Fills the main_titlebar with the main tab title, through the activity instance registered
     * under "MainTabActivity".
     */
    public void setTitle() {
        String title = getString(R.string.tab_maintab);
        UpdateUI.newInstance().setTitleBar(
                (MainTabActivity) ActivityManagerUtil
                        .getObject("MainTabActivity"), R.id.main_titlebar, 0,
                null, title, null, null, null);
    }

    /**
     * Sets up the title bar's left button as a "back one level" control for the MainMenuActivity
     * app tree, and returns it.
     */
    public Button getLeftButton() {
        Button mLeft_button = (Button) findViewById(R.id.left_button);
        mLeft_button.setText(this.getString(R.string.talk_titlebar__button));
        mLeft_button
                .setBackgroundResource(R.drawable.titlebar_button_background3);

        mLeft_button.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Holds Constants.mutex while changing the tree, so other code locking the same
                // object does not see it mid-step.
                synchronized (Constants.mutex) {
                    MainMenuActivity mainMenuActivity = (MainMenuActivity) ActivityManagerUtil
                            .getObject("MainMenuActivity");
                    AppTree appTree = mainMenuActivity.getAppTree();
                    // At a node with no father there is nothing to go back to, so the click does
                    // nothing.
                    if (appTree.getReceintRoot().getFather() != null) {
                        appTree.stepUp(appTree.getReceintRoot());
                        mainMenuActivity.setNoChildrenBackground(false);
                        if (!appTree.isRoot()) {
                            setTitleText(appTree.getReceintRoot().getName());
                        }
                        mainMenuActivity.updateUI(appTree.getReceintRoot()
                                .getChildGroups());

                        // After stepping up to the root, the main title is restored and the button
                        // hidden, because there is no higher level left.
                        if (appTree.isRoot()) {
                            setTitleText(getString(R.string.tab_maintab));
                            mLeft_button.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        return;
                    }
                }

            }

        });

        return mLeft_button;
    }

    /**
     * Truncates by device type. On a phone, names longer than 10 characters keep their first 8
     * plus "...", so a 12-character name shows as 11 characters. On a pad, names of 15 or more
     * keep 11 plus "...". Any other device type shows the name unchanged.
     */
    public void setTitleText(String name) {
        if (Constants.DeviceType == Constants.DEVICE_TYPE_PHONE) {
            if (name.length() > 10) {
                name = name.substring(0, 8) + "...";
            }
        } else if (Constants.DeviceType == Constants.DEVICE_TYPE_PAD) {
            if (name.length() >= 15) {
                name = name.substring(0, 11) + "...";
            }
        }

        TextView mTitle_textView = (TextView) findViewById(R.id.title_textView);
        mTitle_textView.setText(name);
        mTitle_textView.setVisibility(View.VISIBLE);
    }

    /**
     * 判断app是否在前台
     *
     * @return bool 是否在前台
     */
    @SuppressWarnings("deprecation")
    public boolean isAppOnForeground() {
        // True only if a running process has this package's name and foreground importance. A null
        // process list gives false.
        boolean result = false;
        ActivityManager activityManager = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(getPackageName())
                        && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }


    /**
     * 点击菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Closes any open DialogUtil popup before showing the single exit item, with id 0.
        DialogUtil.dismissPopupWindow();
        menu.add(0, 0, 0, R.string.exit).setIcon(R.drawable.menu_exit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item id 0 is the exit entry added in onCreateOptionsMenu; DialogUtil.confirmExit handles
        // the exit.
        boolean result = false;
        switch (item.getItemId()) {
            case 0:
                DialogUtil.confirmExit(mEmployeeService, this);
                result = true;
                break;
            default: {
                result = super.onContextItemSelected(item);
            }
        }
        return result;
    }

    /**
     * 销毁
     */
    @Override
    protected void onDestroy() {

        // The receiver is unregistered, and getSingleParam is set false so any later
        // getSingleloginParam call returns at once.
        if (mNetworkListener != null) {
            this.unregisterReceiver(mNetworkListener);
        }
        if (popupButton != null) {
            popupButton.dismiss();
        }
        getSingleParam = false;
        mWebView = null;
        mNetworkListener = null;
        mTabHost = null;
        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancelAll();
        mEmployeeService = null;
        mRequestAPI = null;
        mRoot_url = null;
        mLoginUIParams = null;
        mNetRequest = false;
        mSharedPreferences = null;
        // Both timers are cancelled so their tasks, which call mRequestAPI, stop running after
        // destroy.
        cancelTimerGetToken();
        cancelTimerReLogin();
        mCurrentTab = "";
        isFirst = false;
        // Drops the registry entry added in onCreate.
        ActivityManagerUtil.remove("MainTabActivity");
        ModifiPassword.newInstance().onDestroy();
        super.onDestroy();
    }

    private String getDeviceIdentifier() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony device id can be null; in that case the Settings.Secure "android_id" value
        // is used instead.
        String deviceId = telephonyManager.getDeviceId();
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(getBaseContext().getContentResolver(),
                    "android_id");
        }
        return deviceId;
    }

    /**
     * CA校验信息
     */
    private void verifyCAInfo(String szPIN) {

        // Builds the CA entry. Its value is DESedeUtil.encryptMode called with szPIN and with the
        // device id's toBase64 form joined by "|" to the random code from the CABINDORVERIFY
        // reply.
        Map<String, String> map = new HashMap<String, String>();
        map.put("input", "input");
        map.put("id", "encrypt");
        map.put("value", DESedeUtil.encryptMode(szPIN, DESedeUtil
                .toBase64(getDeviceIdentifier(), 3)
                + "|"
                + mRandomCode));


        // getNewList drops any older "encrypt" entry and puts this one right after the password
        // field.
        mLoginUIParams = getNewList(map);

        mRequestAPI.verifyCAInfo(this, mRoot_url, mLoginUIParams, this);
    }

    /**
     * 从验证UI信息参数中返回一个新的List
     *
     * @param newMap encryMap 密图参数
     * @return List 返回新的List
     */
    private List<Map<String, String>> getNewList(Map<String, String> newMap) {
        // Copies every map except an "encrypt" one, and adds newMap after each input map whose id
        // is "password". For example, [username, password, old encrypt] becomes [username,
        // password, newMap]. With no password input, newMap is never added; with two, it is added
        // twice.
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (int i = 0; i < mLoginUIParams.size(); i++) {
            Map<String, String> map = mLoginUIParams.get(i);

            //清除CA验证信息
            if (map.get("id") != null && "encrypt".equals(map.get("id"))) {

            } else {
                list.add(map);
            }
            //添加CA验证信息
            if (map.get("input") != null
                    && map.get("id") != null
                    && "password".equals(map
                    .get("id"))) {
                list.add(newMap);
            }
        }
        return list;
    }

    /**
     * 接口回调函数，用于处理各种HTTP请求返回的消息
     *
     * @param content 返回消息的内容
     * @param flag    返回消息的标识
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCallback(Object content, boolean flag, int callid) {

        // 返回消息messgae，用来通知主线程
        Message msg = new Message();

        // On success, callid selects the step of the login or refresh chain. Work that must touch
        // the UI is posted to mHandler. On failure, only SINGLELOGIN_GETPARAM is retried, by
        // asking for the parameters again.
        if (flag) {
            // 根据callid处理各种HTTP请求的返回消息
            switch (callid) {

                case Constants.SINGLELOGIN_GETPARAM:
                    // The hidden WebBrowser is set up only once. Its session cookies are removed
                    // so the login page starts fresh, JavaScript is enabled, and a bridge object
                    // named "local_obj" receives the page source.
                    if (webviewInitial == false) {
                        // 首先始初化mWebView，等待一定时间后再访问Url
                        CookieSyncManager.createInstance(this);
                        CookieSyncManager.getInstance().startSync();
                        CookieManager.getInstance().removeSessionCookie();

                        webviewInitial = true;
                        // 添加一个js,用于得到加载后的网页源码
                        mWebView.getSettings().setJavaScriptEnabled(true);
                        mWebView.addJavascriptInterface(
                                new Object() {
                                    @SuppressWarnings("unused")
                                    @JavascriptInterface
                                    public void showSource(String html) {
                                        Log.d("Html", html);
                                        if (html.toLowerCase().indexOf(
                                                "success") == -1) {
                                            // 登录失败时重试，最多5次
                                            if (singleLoginRetries != 5) {
                                                singleLoginRetries++;
                                                getSingleloginParam();
                                            }
                                        } else {
                                            if (Constants.currentPage.equals("ShortcutBrowser")){
                                                ShortcutBrowser browser = (ShortcutBrowser) ActivityManagerUtil.getObject("ShortcutBrowser");
                                                browser.reload();
                                            }
                                            if (Constants.IS_FROM_IM)
                                                mHandler.sendEmptyMessage(JUMP_TO_WEB);
                                            if (getCurrentTab() == Constants.TAB_HOME) {
                                                HomePageActivity home = (HomePageActivity) ActivityManagerUtil.getObject("HomePageActivity");
                                                home.loadHomePage();
                                            }
                                        }
                                    }
                                }, "local_obj");

                        mWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                // After each page finishes loading, this script passes the page's
                                // HTML element contents to local_obj.showSource, which decides
                                // success or retry.
                                view.loadUrl("javascript:window.local_obj.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                            }
                        });

                    }

                    String url = "Mobile/System/LoginVerify.aspx";
                    try {
                        // The path has no '?', so one is added, then the server's parameter
                        // string, then fixed flags. tt is the current epoch time in whole seconds
                        // (milliseconds divided by 1000). URLEncoder.encode declares
                        // UnsupportedEncodingException, so it sits in the try.
                        String loginUrl = Constants.T6_SERVER
                                + "/"
                                + (url.indexOf('?') == -1 ? url + "?" : url)
                                + content.toString()
                                + "&fromMobile=1&fromIM=1&device=2&tt="
                                + (new Date().getTime() / 1000)
                                + "&titleName="
                                + URLEncoder.encode("title", "UTF-8")
                                + "&sso=1&ssoProvider=TokenSSO&noaudit=1&enforceLogin=1";
                        mWebView.loadUrl(loginUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case Constants.SINGLELOGIN_REFRESH:
                    //刷新单点登录
                    String information = String.valueOf(content);
                    Log.d("information", information);

                    // Only "true", ignoring case and surrounding spaces, counts as success; it
                    // resets the counter and repeats the sign-on. Other replies raise the counter
                    // until RELOGIN_TIMES, after which timed re-login replaces token refresh.
                    if (information.trim().toLowerCase().equals("true")) {
                        retryGetTokenTime = 0;
                        this.getSingleloginParam();
                    } else {
                        if (retryGetTokenTime == RELOGIN_TIMES) {
                            // 重试次数用完，改为定时重新登录
                            beginTimerReLogin();
                            cancelTimerGetToken();
                        } else {
                            retryGetTokenTime++;
                        }
                    }
                    break;

                case Constants.VERIFYLOGININFO:// 获取Token成功
                    // The verified ticket is turned into a token by NetworkUtil.getToken, which
                    // passes this activity as its callback.
                    String ticket = content.toString();
                    NetworkUtil.getToken(ticket, this);
                    break;

                case Constants.FORCE_QUIT:// 被踢掉
                    // On a forced logout, auto-login data and the registry entry are removed, and
                    // code 6 is posted so the dialog appears on the main thread.
                    mNetRequest = false;
                    mEmployeeService.deleteAutoLogin(this);
                    ActivityManagerUtil.remove("MainTabActivity");
                    msg.what = 6;
                    msg.obj = content;
                    mHandler.sendMessage(msg);

                    break;
                case Constants.GETSERVERLIST:// 获取密图返回，root_url
                    String ticketsrting = (String) content;
                    // Uses the second '&'-separated field as the root URL; for "a&b&c" it is "b".
                    // A null or empty reply, or one with no '&', ends the chain here without any
                    // message.
                    if (ticketsrting != null && !ticketsrting.equals("")
                            && ticketsrting.split("&").length > 1) {
                        mRoot_url = ticketsrting.split("&")[1];
                        mRequestAPI.getValidateList(this, mRoot_url, this);
                    }
                    break;
                case Constants.GETVALIDATE:// 获取密图UI参数
                    mRequestAPI.getLoginUIParams(this, mRoot_url, content
                            .toString(), this);
                    break;
                case Constants.GETLOGINUIPARAMS:// 获取UI参数成功
                    // Stores the descriptors, then posts code 1 so the handler fills in
                    // credentials and sends the verification.
                    mLoginUIParams = (List<Map<String, String>>) content;
                    msg.what = 1;
                    msg.obj = content;
                    mHandler.sendMessage(msg);
                    break;

                case Constants.LOGIN:// 登录成功
                    // A full login succeeded: the counter resets, the user globals are updated,
                    // re-login stops and periodic token refresh starts.
                    retryGetTokenTime = 0;
                    Employee employee = (Employee) content;
                    Constants.currentUsername = employee.getUsername();
                    Constants.currentUserid = employee.getUserid();
                    Constants.currentLoginState = true;
                    mNetRequest = true;
                    if (!Constants.IS_FROM_IM) {
                        ProgressUtil.dismissProgressDialog();
                    }
                    // 停止重新登录，开始定时刷新Token
                    cancelTimerReLogin();
                    beginTimerGetToken();

                    break;

                case Constants.CABINDORVERIFY:// 返回AC的随机数
                    mRandomCode = (String) content;
                    // getState returns "0" when no key is stored, so CA verification runs only
                    // when a stored "cabind_key" exists.
                    String szPIN = getState("cabind_key");
                    if (!"0".equals(szPIN)) {
                        verifyCAInfo(szPIN);
                    }
                    break;

                default:
                    break;
            }
        } else {
            if (callid == Constants.SINGLELOGIN_GETPARAM) {
                this.getSingleloginParam();
            }
        }
    }

    /**
     * T6 SingleLogin 单点登录
     */
    public void getSingleloginParam() {
        // Returns without a request after onDestroy has cleared getSingleParam. The cmd=3 request
        // carries the current token encrypted by DESedeUtil.encryptToken.
        if (!getSingleParam)
            return;
        mRequestAPI.getSingleloginParam(this, Constants.T6_SERVER
                + "/Services/Identification/Server/httpRequest.ashx?"
                + "cmd=3&lang=2052&encAlgo=2&token="
                + DESedeUtil.encryptToken(Constants.currentToken)
                + "&ssoProvider=TokenSSO", this);
    }

    /**
     * 5分钟后开始，每20分钟刷新一次T6的Token
     */
    public void beginTimerGetToken() {
        // Cancels any earlier timer, then waits 1000*60*5 = 300000 ms (5 minutes) and repeats
        // every 1200000 ms (20 minutes). Each tick sends a cmd=4 refresh only while the user is
        // logged in; the reply arrives as SINGLELOGIN_REFRESH.
        cancelTimerGetToken();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (Constants.currentLoginState) {
                    mRequestAPI.refreshSinglelogin(MainTabActivity.this,
                            Constants.T6_SERVER
                                    + "/Services/Identification/Server/httpRequest.ashx?"
                                    + "cmd=4&lang=2052&encAlgo=2&token="
                                    + DESedeUtil.encryptToken(Constants.currentToken)
                                    + "&timeout=9", MainTabActivity.this);
                }
            }
        }, 1000 * 60 * 5, 1000 * 60 * 20);

    }

    /**
     * 间隔5秒开始登录，直到成功为止
     */
    public void beginTimerReLogin() {
        // Cancels any earlier timer, then requests the server list after 5000 ms and every 5000 ms
        // after that. The LOGIN callback stops it once the chain succeeds.
        cancelTimerReLogin();
        mAutoLoginTimer = new Timer();
        mAutoLoginTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mRequestAPI.getServerList(MainTabActivity.this,
                        Constants.GETSERVERLIST_URL, MainTabActivity.this);
            }
        }, 5000, 5000);

    }

    /**
     * 取消刷新T6的Token
     */
    public void cancelTimerGetToken() {
        // Setting the field to null lets beginTimerGetToken and later cancels tell that no timer
        // is running.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * 取消重新登录
     */
    public void cancelTimerReLogin() {
        // Same pattern as cancelTimerGetToken, for the re-login timer.
        if (mAutoLoginTimer != null) {
            mAutoLoginTimer.cancel();
            mAutoLoginTimer = null;
        }
    }

    /**
     * 显示Dialog对话框
     */
    public void showDialog(String message, String button) {
        // Shows a one-button message dialog whose button only closes it; handler code 4 uses it
        // for network errors.
        final Dialog dialog = DialogUtil.showDialog(MainTabActivity.this,
                R.layout.login_dialog, "");
        TextView login_dialogmessage = (TextView) dialog
                .findViewById(R.id.login_dialogmessage);
        login_dialogmessage.setText(message);
        Button login_dialogbutton = (Button) dialog
                .findViewById(R.id.login_dialogbutton);
        login_dialogbutton.setText(button);
        login_dialogbutton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });
    }


    /**
     * 显示确认更新对话框
     */
    public void showNoticeDialog(String versionSn, String versionInfo, String address, String port) {

        // Cancelable update offer. Cancel only closes it; OK closes it and opens the download
        // dialog of updateManager.
        updateDialog = DialogUtil.showDialog(MainTabActivity.this,
                R.layout.upgrade_confirmdialog, "");
        updateDialog.setCancelable(true);

        TextView upgrade_confirmdialog_title = (TextView) updateDialog
                .findViewById(R.id.upgrade_confirmdialog_title);
        upgrade_confirmdialog_title.setText((mContext.getString(R.string.updateMsg) + versionSn));

        TextView upgrade_confirmdialog_text = (TextView) updateDialog
                .findViewById(R.id.upgrade_confirmdialog_text);
        upgrade_confirmdialog_text.setText(versionInfo);

        Button upgrade_confirmdialog_cancel = (Button) updateDialog
                .findViewById(R.id.upgrade_confirmdialog_cancel);
        upgrade_confirmdialog_cancel
                .setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateDialog.dismiss();
                    }

                });

        Button upgrade_confirmdialog_ok = (Button) updateDialog
                .findViewById(R.id.upgrade_confirmdialog_ok);
        upgrade_confirmdialog_ok
                .setOnClickListener(new Button.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        updateDialog.dismiss();
                        updateManager.showDownloadDialog();
                    }

                });
    }

    /**
     * 显示不可取消的更新提示对话框
     */
    public void showUpdateDialog(String versionInfo) {
        // Non-cancelable dialog whose only button starts the download. The text is stored in
        // verisonInfo so onResume can show it again.
        AlertDialog.Builder updateBuilder = new AlertDialog.Builder(mContext);
        updateBuilder.setTitle(mContext.getString(R.string.app_name));
        updateBuilder.setMessage(mContext.getString(R.string.updateServerMsg)
                + "\n" + versionInfo);
        updateBuilder.setPositiveButton(mContext.getString(R.string.download),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        updateManager.showDownloadDialog();
                    }

                });
        verisonInfo = versionInfo;
        noticeDialog = updateBuilder.create();
        noticeDialog.setCancelable(false);
        noticeDialog.show();
    }


    /**
     * 无网络情况
     */
    class NetworkListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // With no active network, available stays false. Losing the network stops token
            // refresh. Nothing here restarts it when the network returns; refresh resumes only
            // when beginTimerGetToken runs again, as after a LOGIN callback.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
                    .getAction())) {
                ConnectivityManager manager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                boolean available = false;
                if (manager.getActiveNetworkInfo() != null) {
                    available = manager.getActiveNetworkInfo().isAvailable();
                }
                if (available) {

                    isOpenNetWork = true;
                } else if (!available) {
                    isOpenNetWork = false;

                    // 无网络情况下停止刷新Token
                    cancelTimerGetToken();

                }

            }

        }

    }

    /**
     * Returns "0" when the key is absent; callers such as the CA step treat "0" as "no value
     * stored".
     */
    public String getState(String key) {
        if (mSharedPreferences == null) {
            mSharedPreferences = getSharedPreferences("im",
                    Context.MODE_PRIVATE);
        }
        return mSharedPreferences.getString(key, "0");
    }

    /**
     * Returns true when the key is absent, which is why onCreate opens TAB_MAINTAB unless
     * "is_free" was stored as false.
     */
    public boolean getBooleanState(String key) {
        if (mSharedPreferences == null) {
            mSharedPreferences = getSharedPreferences("im",
                    Context.MODE_PRIVATE);
        }
        return mSharedPreferences.getBoolean(key, true);
    }

    /*
     * 保存状态
     */

    private void saveState(String key, String state) {
        // commit writes synchronously, so jumpToWeb can read "web_url" right after startToJump
        // stores it.
        if (mSharedPreferences == null)
            mSharedPreferences = getSharedPreferences("im", MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, state);
        editor.commit();

    }

    /*
     * 获取相关系统设置参数
     */

    public int getSysSetTabState(String key) {
        // Settings are stored per user: key "tab" for user "42" reads "tab_42", defaulting to 0.
        if (mSharedPreferences == null)
            mSharedPreferences = getSharedPreferences("im", MODE_PRIVATE);
        return mSharedPreferences.getInt(key + "_" + Constants.currentUserid, 0);
    }

    public BottomBar getBottombar() {
        // Looked up again on every call instead of being cached.
        return ((BottomBar) findViewById(R.id.bottombar));
    }

    // 切换BottomBar上按钮的选中状态
    public void changeTab(int currentTab) {
        // Buttons 0 to 3 are home, app list, web view and settings. The selected one gets its
        // pressed image and the bd background on its parent; the others get default images and no
        // background. Indices outside these four leave the bar unchanged.
        ImageButton[] mTabList = getBottombar().getTabListButton();
        if (currentTab == Constants.TAB_HOME) {
            mTabList[0].setBackgroundResource(R.drawable.bottom_home_pressed);
            ((View) mTabList[0].getParent()).setBackgroundDrawable(bd);
            mTabList[1].setBackgroundResource(R.drawable.bottom_applist_default);
            ((View) mTabList[1].getParent()).setBackgroundDrawable(null);
            mTabList[2].setBackgroundResource(R.drawable.bottom_webview_default);
            ((View) mTabList[2].getParent()).setBackgroundDrawable(null);
            mTabList[3].setBackgroundResource(R.drawable.bottom_setting_default);
            ((View) mTabList[3].getParent()).setBackgroundDrawable(null);
        } else if (currentTab == Constants.TAB_MAINTAB) {
            mTabList[0].setBackgroundResource(R.drawable.bottom_home_default);
            ((View) mTabList[0].getParent()).setBackgroundDrawable(null);
            mTabList[1].setBackgroundResource(R.drawable.bottom_applist_pressed);
            ((View) mTabList[1].getParent()).setBackgroundDrawable(bd);
            mTabList[2].setBackgroundResource(R.drawable.bottom_webview_default);
            ((View) mTabList[2].getParent()).setBackgroundDrawable(null);
            mTabList[3].setBackgroundResource(R.drawable.bottom_setting_default);
            ((View) mTabList[3].getParent()).setBackgroundDrawable(null);
        } else if (currentTab == Constants.TAB_BROSWER) {
            mTabList[0].setBackgroundResource(R.drawable.bottom_home_default);
            ((View) mTabList[0].getParent()).setBackgroundDrawable(null);
            mTabList[1].setBackgroundResource(R.drawable.bottom_applist_default);
            ((View) mTabList[1].getParent()).setBackgroundDrawable(null);
            mTabList[2].setBackgroundResource(R.drawable.bottom_webview_pressed);
            ((View) mTabList[2].getParent()).setBackgroundDrawable(bd);
            mTabList[3].setBackgroundResource(R.drawable.bottom_setting_default);
            ((View) mTabList[3].getParent()).setBackgroundDrawable(null);
        } else if (currentTab == Constants.TAB_SETTING) {
            mTabList[0].setBackgroundResource(R.drawable.bottom_home_default);
            ((View) mTabList[0].getParent()).setBackgroundDrawable(null);
            mTabList[1].setBackgroundResource(R.drawable.bottom_applist_default);
            ((View) mTabList[1].getParent()).setBackgroundDrawable(null);
            mTabList[2].setBackgroundResource(R.drawable.bottom_webview_default);
            ((View) mTabList[2].getParent()).setBackgroundDrawable(null);
            mTabList[3].setBackgroundResource(R.drawable.bottom_setting_pressed);
            ((View) mTabList[3].getParent()).setBackgroundDrawable(bd);
        }
    }


    public void setCurrentTab(int index) {
        // The bar is updated first; each branch then closes the popups that do not belong on the
        // new tab and sets the title bar's visibility.
        changeTab(index);
        if (index == Constants.TAB_MAINTAB) {
            dismissPopupWebBar();
            DialogUtil.dismissPopupWindow();
            DialogUtil.dismissPopUpWebList();
            setTitleBarVisible(true);
            // currentTab still holds the previous tab here, so office counts refresh only when
            // coming back from the browser.
            if (currentTab == Constants.TAB_BROSWER) {
                MainMenuActivity mainMenuActivity = (MainMenuActivity) ActivityManagerUtil.getObject("MainMenuActivity");
                if (mainMenuActivity != null)
                    mainMenuActivity.batchGetOfficeCount();
            }
        } else if (index == Constants.TAB_SETTING) {
            DialogUtil.dismissPopupWindow();
            DialogUtil.dismissPopUpWebList();
            if (Constants.DeviceType == Constants.DEVICE_TYPE_PHONE) {
                dismissPopupWebBar();
            }
            setTitleBarVisible(false);
        } else if (index == Constants.TAB_BROSWER) {
            DialogUtil.dismissPopupWindow();
            dismissPopupWebBar();
            DialogUtil.dismissPopUpWebList();
            setTitleBarVisible(false);
            if (ActivityManagerUtil.getObject("ShortcutBrowser") != null){
                ShortcutBrowser browser = (ShortcutBrowser) ActivityManagerUtil.getObject("ShortcutBrowser");
                if (browser.isShowTimeoutDialogue())
                {
                    browser.showTimeoutDialogue();
                }
            }
            // The browser tab shows its timeout dialog if one is pending, then asks for the web
            // bar through the handler.
            mHandler.sendEmptyMessage(SHOWWEBBAR);
        } else if (index == Constants.TAB_HOME) {
            DialogUtil.dismissPopupWindow();
            DialogUtil.dismissPopUpWebList();
            setTitleBarVisible(false);
            // The first home visit posts SHOWWEBBAR with a 200 ms delay. Later visits remove the
            // current bar and post it at once.
            if (isFirst) {
                isFirst = false;
                mHandler.sendEmptyMessageDelayed(SHOWWEBBAR, 200);
            } else {
                dismissPopupWebBar();
                mHandler.sendEmptyMessage(SHOWWEBBAR);
            }
        } else{
            setTitleBarVisible(false);
        }

        currentTab = index;
        // The field is stored before the TabHost switch, so after this call the field and the
        // TabHost index agree.
        mTabHost.setCurrentTab(currentTab);
    }

    public int getCurrentTab() {
        return mTabHost.getCurrentTab();
    }

    public void setTitleBarVisible(boolean visible) {
        LinearLayout titleBar = (LinearLayout) findViewById(R.id.main_titlebar);
        // GONE, not INVISIBLE, so the hidden bar gives its space to the content.
        if (visible)
            titleBar.setVisibility(View.VISIBLE);
        else
            titleBar.setVisibility(View.GONE);

    }

    public ArrayList<WebviewItem> getWebItemList() {
        return arrayWebItem;
    }

    /**
     * The new item also becomes WebviewAdapter's current item, and the bottom bar shows the new
     * total.
     */
    public void addWebItem(String WebName, String WebUrl) {
        WebviewItem wi = new WebviewItem();
        wi.setWebName(WebName);
        wi.setWebUrl(WebUrl);
        arrayWebItem.add(wi);
        WebviewAdapter.currentWebViewItem = wi;
        getBottombar().setWebNumber(arrayWebItem.size());
    }

    public void sendMessage(int what) {
        // Lets other screens post handler codes such as SHOW_WEBVIEWLIST to this activity's
        // main-thread handler.
        mHandler.sendEmptyMessage(what);
    }

    /**
     * 显示触碰button
     */
    public void showPopupWebBarButton(final Activity context, final int layoutId, final int currentTab) {
        // Builds a 45 dp square button. The status bar height comes from the top of the visible
        // frame. The lowest allowed position is 100 dp above the bottom on a "PAD" model and 60 dp
        // otherwise.
        Button button = new Button(context);
        button.setWidth(Util.dip2px(context, 45));
        button.setHeight(Util.dip2px(context, 45));
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        final int statusBarHeight = frame.top;
        final int minY;
        if (Constants.model != null && Constants.model.equals("PAD"))
            minY = Util.dip2px(context, 100);
        else
            minY = Util.dip2px(context, 60);

        View.OnTouchListener clickListener = new View.OnTouchListener() {
            private float mTouchStartY;
            private boolean isMoved;
            private float mDy;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isMoved = false;
                        mTouchStartY = event.getRawY();
                        // mDy keeps the button's offset from the finger so it does not jump. With
                        // a 1920 px window, mCurrentY 180 and a touch at 1700, mDy is 40. Moving
                        // to 1500 gives mCurrentY = 1920 - 1540 = 380.
                        mDy = context.getWindow().getDecorView().getHeight() - mCurrentY - mTouchStartY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 拖动超过5像素才算移动，位置限制在最低点与状态栏下方之间
                        if (Math.abs(mTouchStartY - event.getRawY()) > 5) {
                            isMoved = true;
                            mCurrentY = context.getWindow().getDecorView().getHeight() - (int) (event.getRawY() + mDy);
                            if (mCurrentY < minY)
                                mCurrentY = minY;
                            else if (event.getRawY() + mDy < statusBarHeight + 90)
                                mCurrentY = context.getWindow().getDecorView().getHeight() - (statusBarHeight + 90);
                            // Passing -1 for width and height moves the popup while keeping its
                            // size.
                            popupButton.update(mCurrentX, mCurrentY, -1, -1);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A press without a drag counts as a tap: other popups and this button are
                        // removed, and the sliding bar opens.
                        if (!isMoved) {
                            DialogUtil.dismissPopupWindow();
                            DialogUtil.dismissPopUpWebList();
                            popupButton.dismiss();
                            showPopupWebBar(context, layoutId, currentTab);

                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the button's own handling still
                // runs.
                return false;
            }

        };
        button.setOnTouchListener(clickListener);
        popupButton = new PopupWindow(button, Util.dip2px(context, 45), Util.dip2px(context, 45));
        popupButton.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        button.setBackgroundResource(R.drawable.arrow_left_default);
        // x is fixed; y keeps the dragged height between shows and falls back to minY while still
        // unset.
        mCurrentX = Util.dip2px(context, 165);
        if (mCurrentY == -1) {
            mCurrentY = minY;
        }
        popupButton.showAtLocation(button,
                Gravity.BOTTOM, mCurrentX, mCurrentY);

    }

    /**
     * 显示底部上拉菜单
     */
    public void showPopupWebBar(final Activity context, int layoutId, int currentTab) {
        // Removes any existing bar first, then inflates a 295 by 45 dp bar and starts the opening
        // slide right away. Its arrow starts the closing slide. The home or browser tab sets the
        // state of its buttons before it is shown at the floating button's height.
        DialogUtil.dismissPopupWindow();
        dismissPopupWebBar();
        LayoutInflater inflater = context.getLayoutInflater();
        View parentView = inflater.inflate(layoutId, null);

        mPopupWebBar = new PopupWindow(parentView,
                Util.dip2px(context, 295), Util.dip2px(context, 45));
        mPopupWebBar.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        final WebPopView wv = (WebPopView) parentView.findViewById(R.id.webpopview_view);
        final Button btn = (Button) parentView.findViewById(R.id.webpopview_btn);
        ((MainTabActivity) context).beginOpenTimer(wv, btn);
        btn.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogUtil.dismissPopupWindow();
                DialogUtil.dismissPopUpWebList();
                ((MainTabActivity) context).beginCloseTimer(wv, btn);
            }

        });

        if (currentTab == Constants.TAB_HOME) {
            HomePageActivity hpa = (HomePageActivity) ActivityManagerUtil.getObject("HomePageActivity");
            hpa.checkButtonState(parentView);
        } else if (currentTab == Constants.TAB_BROSWER) {
            ShortcutBrowser broswer = (ShortcutBrowser) ActivityManagerUtil.getObject("ShortcutBrowser");
            broswer.checkButtonState(parentView);
        }
        mPopupWebBar.showAtLocation(parentView,
                Gravity.BOTTOM, Util.dip2px(context, 120), mCurrentY);

    }

    public void dismissPopupWebBar() {
        // Closes both popups if they are showing and clears both fields; with neither present it
        // only sets the fields to null.
        if (mPopupWebBar != null && mPopupWebBar.isShowing())
            mPopupWebBar.dismiss();
        if (popupButton != null && popupButton.isShowing())
            popupButton.dismiss();
        mPopupWebBar = null;
        popupButton = null;
    }


}
