/*
 * Builds the bottom navigation strip from the bottombar layout and turns taps on it into tab
 * switches on MainTabActivity, which it fetches from ActivityManagerUtil at construction. The
 * "is_free" state decides the layout: it sets three or four equal-width cells, hides the home cell
 * when true, and selects which x-ranges map to which tab in onTouchEvent. The page count set
 * through setWebNumber drives both the badge and whether the browser tab is marked blank when
 * opened. On tablets the settings cell opens a popup whose three items are handled by the listener
 * fields.
 */
package com.gardevik.gmpp.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.util.DialogUtil;
import com.gardevik.gmpp.util.Util;
import com.gardevik.gmpp.view.MainTabActivity;
import com.gardevik.gmpp.view.R;
import com.gardevik.gmpp.view.ShortcutBrowser;

/**
 * 底部导航按钮
 * 
 * @Description:里面定义了 首页、应用列表、附加(网站列表)、设置(修改密码)此几个按钮
 */
public class BottomBar extends RelativeLayout implements View.OnClickListener {

    ImageButton mFirstPageButton; // 首页按钮
    ImageButton mAppListButton; // 应用列表
    ImageButton mWebViewButton; // 网站列表
    ImageButton mSettingButton; // 设置按钮
    /**
     * Changed only through setWebNumber; zero hides the badge and makes the browser tab open
     * blank.
     */
    int mWebviewNum; // 网站列表网站数目
    MainTabActivity mMainTabActivity; // tab 框

    /**
     * Fixed order: 0 home, 1 app list, 2 web list, 3 settings. It always has four slots, even when
     * the home cell is hidden.
     */
    ImageButton mTabList[]; // 按钮tag 数组
    TextView mNumberTextField; // 网站条数
    TabButtonList buttonList;
    /**
     * Highlight behind the selected cell, built once in init at one cell's width.
     */
    Drawable bd;
    /**
     * 3 when "is_free" is true, otherwise 4; every cell width and touch boundary divides the
     * screen width by it.
     */
    int bottomButtonNumber; // 底部显示按钮个数
    int imgId = R.drawable.main_bottombar_label_bg;

    public BottomBar(Context context) {
        super(context);
        init(context);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // MainTabActivity must already be registered under this key before a BottomBar is built,
        // because init uses it right away.
        mMainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");

        Log.d("", "isbuulean" + mMainTabActivity.getBooleanState("is_free"));

        // MainTabActivity记录用户登陆的状态，如果是试用则为true，底部按钮就是3个
        if (mMainTabActivity.getBooleanState("is_free")) {
            bottomButtonNumber = 3;
        } else {
            bottomButtonNumber = 4;
        }
        mTabList = new ImageButton[4];

        // Built from the label background resource at one cell's width, e.g. 720 px / 4 = 180 px.
        bd = Util.spliceBitmaps(mMainTabActivity, imgId, imgId, imgId,
                Util.getScreenWidth() / bottomButtonNumber);
        buttonList = new TabButtonList(mMainTabActivity, this);

        // bottombar布局 里面是首页 应用列表 网站列表 设置 四个按钮
        LinearLayout mMainlayout = (LinearLayout) LayoutInflater.from(mMainTabActivity).inflate(R.layout.bottombar, null);
        // Strip height is fixed at 60 dp, converted to pixels for this device.
        mMainlayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, Util.dip2px(mMainTabActivity, 60)));

        // 首页
        mFirstPageButton = (ImageButton) mMainlayout.findViewById(R.id.bottombar_firstpagebutton);
        DisplayMetrics dm = new DisplayMetrics();
        mMainTabActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        LinearLayout firstPageLayout = (LinearLayout) mMainlayout.findViewById(R.id.bottombar_firstpage);
        // Each of the four cell layouts gets the width screenWidth / bottomButtonNumber, so the
        // visible cells fill the strip.
        firstPageLayout.setLayoutParams(new LinearLayout.LayoutParams(Util.getScreenWidth() / bottomButtonNumber, LayoutParams.FILL_PARENT));

        // 应用列表
        mAppListButton = (ImageButton) mMainlayout.findViewById(R.id.bottombar_applistbutton);
        LinearLayout appListLayout = (LinearLayout) mMainlayout.findViewById(R.id.bottombar_applist);
        appListLayout.setLayoutParams(new LinearLayout.LayoutParams(Util.getScreenWidth() / bottomButtonNumber, LayoutParams.FILL_PARENT));

        // 网站列表
        mWebViewButton = (ImageButton) mMainlayout.findViewById(R.id.bottombar_webviewbutton);

        LinearLayout webViewLayout = (LinearLayout) mMainlayout.findViewById(R.id.bottombar_webview);
        webViewLayout.setLayoutParams(new LinearLayout.LayoutParams(Util.getScreenWidth() / bottomButtonNumber, LayoutParams.FILL_PARENT));

        // 设置按钮
        mSettingButton = (ImageButton) mMainlayout.findViewById(R.id.bottombar_settingbutton);
        LinearLayout settingLayout = (LinearLayout) mMainlayout.findViewById(R.id.bottombar_setting);
        settingLayout.setLayoutParams(new LinearLayout.LayoutParams(Util.getScreenWidth() / bottomButtonNumber, LayoutParams.FILL_PARENT));

        mNumberTextField = (TextView) mMainlayout.findViewById(R.id.bottombar_webviewlistnumber);
        mNumberTextField.setTextColor(Color.WHITE);
        addView(mMainlayout);
        // This order must match the indices that onTouchEvent resets and highlights.
        mTabList[0] = mFirstPageButton;
        mTabList[1] = mAppListButton;
        mTabList[2] = mWebViewButton;
        mTabList[3] = mSettingButton;

        // 如果试用，则去掉首页按钮
        if (mMainTabActivity.getBooleanState("is_free")) {
            // With the home cell GONE, the remaining three cells, each a third of the width, span
            // the strip.
            LinearLayout tempLayout = (LinearLayout) mMainlayout.findViewById(R.id.bottombar_firstpage);
            tempLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the tab button list visible before giving it the new tab text.
     */
    public void addTab(String str) {
        buttonList.setVisibility(View.VISIBLE);
        buttonList.setTab(str);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN selects a tab, but every event, including moves and ups, is consumed by
        // returning true.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Four-cell layout: the boundaries are at a quarter, a half and three quarters of the
            // screen width, e.g. 180, 360 and 540 px on a 720 px screen.
            if (!mMainTabActivity.getBooleanState("is_free")) {
                // 根据手机分辨率得出按钮切换的位置
                if (event.getX() <= (Util.getScreenWidth() / bottomButtonNumber)) {
                    // 首页
                    DialogUtil.dismissPopupWindow();
                    // Any open popup is closed before switching to home.
                    mMainTabActivity.setCurrentTab(Constants.TAB_HOME);

                } else if (event.getX() <= (Util.getScreenWidth() / 2)) {
                    // 应用列表
                    mMainTabActivity.setCurrentTab(Constants.TAB_MAINTAB);

                } else if (event.getX() <= (Util.getScreenWidth() * 3 / bottomButtonNumber)) {
                    // 附加
                    mMainTabActivity.setCurrentTab(Constants.TAB_BROSWER);

                    ShortcutBrowser mShortcutBrowser = (ShortcutBrowser) ActivityManagerUtil
                            .getObject("ShortcutBrowser");
                    // With no open pages the browser is told to show a blank page; message 13 is
                    // sent in either case.
                    if (this.getmWebviewNum() == 0) {
                        mShortcutBrowser.setBrowserBlank(true);
                    }
                    mMainTabActivity.sendMessage(13);

                } else {
                    // 设置

                    mTabList[0].setBackgroundResource(R.drawable.bottom_home_default);
                    ((View) mTabList[0].getParent()).setBackgroundDrawable(null);

                    mTabList[1].setBackgroundResource(R.drawable.bottom_applist_default);
                    ((View) mTabList[1].getParent()).setBackgroundDrawable(null);

                    mTabList[2].setBackgroundResource(R.drawable.bottom_webview_default);
                    ((View) mTabList[2].getParent()).setBackgroundDrawable(null);

                    // After the other three cells are reset to their default icons with no
                    // background, settings gets the pressed icon over the bd highlight; the other
                    // branches do not repaint buttons here.
                    mTabList[3].setBackgroundResource(R.drawable.bottom_setting_pressed);
                    ((View) mTabList[3].getParent()).setBackgroundDrawable(bd);

                    // Tablets get a popup anchored to this bar with edit password, about and
                    // switch user items, each id paired by position with the listener at the same
                    // index. Phones switch to the settings tab instead.
                    if (Constants.DeviceType == Constants.DEVICE_TYPE_PAD) {
                        // 点击头像显示修改密码
                        DialogUtil.dismissPopupWindow();
                        DialogUtil.dismissPopUpWebList();
                        DialogUtil.showPopupWindow(mMainTabActivity, R.layout.popwin_moredialog, BottomBar.this,
                                new int[] { R.id.popwin_moredialog_editpassword, R.id.popwin_moredialog_about,
                                R.id.popwin_moredialog_switchuser }, new OnClickListener[] { editpasswordListener, aboutListener,
                                switchuserListener });
                    } else {
                        mMainTabActivity.setCurrentTab(Constants.TAB_SETTING);
                    }
                }
            } else {
                // Trial layout of three cells with no home: on a 720 px screen each cell is 240
                // px, so x up to 240 opens the app list, up to 480 the browser, and anything
                // beyond that settings.
                if (event.getX() <= (Util.getScreenWidth() / bottomButtonNumber)) {

                    mMainTabActivity.setCurrentTab(Constants.TAB_MAINTAB);
                } else if (event.getX() <= (Util.getScreenWidth() * 2 / bottomButtonNumber)) {

                    // Same blank-page check and message 13 as the four-cell browser branch.
                    mMainTabActivity.setCurrentTab(Constants.TAB_BROSWER);

                    ShortcutBrowser mShortcutBrowser = (ShortcutBrowser) ActivityManagerUtil
                            .getObject("ShortcutBrowser");
                    if (this.getmWebviewNum() == 0) {
                        mShortcutBrowser.setBrowserBlank(true);
                    }
                    mMainTabActivity.sendMessage(13);
                } else {

                    mTabList[0].setBackgroundResource(R.drawable.bottom_home_default);
                    ((View) mTabList[0].getParent()).setBackgroundDrawable(null);

                    mTabList[1].setBackgroundResource(R.drawable.bottom_applist_default);
                    ((View) mTabList[1].getParent()).setBackgroundDrawable(null);

                    mTabList[2].setBackgroundResource(R.drawable.bottom_webview_default);
                    ((View) mTabList[2].getParent()).setBackgroundDrawable(null);

                    // Same repaint and device-type choice as the four-cell settings branch.
                    mTabList[3].setBackgroundResource(R.drawable.bottom_setting_pressed);
                    ((View) mTabList[3].getParent()).setBackgroundDrawable(bd);

                    if (Constants.DeviceType == Constants.DEVICE_TYPE_PAD) {
                        // 点击头像显示修改密码
                        DialogUtil.dismissPopupWindow();
                        DialogUtil.dismissPopUpWebList();
                        DialogUtil.showPopupWindow(mMainTabActivity, R.layout.popwin_moredialog, BottomBar.this,
                                new int[] { R.id.popwin_moredialog_editpassword, R.id.popwin_moredialog_about,
                                R.id.popwin_moredialog_switchuser }, new OnClickListener[] { editpasswordListener, aboutListener,
                                switchuserListener });
                    } else {
                        mMainTabActivity.setCurrentTab(Constants.TAB_SETTING);
                    }
                }
            }
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Closes the popup, then opens the password dialog.
     */
    private OnClickListener editpasswordListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogUtil.dismissPopupWindow();
            DialogUtil.showEditPasswordDialog(mMainTabActivity);
        }
    };
    /**
     * Closes the popup, then shows the about dialog.
     */
    private OnClickListener aboutListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogUtil.dismissPopupWindow();
            DialogUtil.showAboutDialog(mMainTabActivity);
        }
    };
    /**
     * Opens the switch-user dialog without dismissing the popup first.
     */
    private OnClickListener switchuserListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogUtil.showSwitchUserDialogue(mMainTabActivity);
        }
    };

    @Override
    public void onClick(View v) {

    }

    public ImageButton getmFirstPageButton() {
        return mFirstPageButton;
    }

    public void setmFirstPageButton(ImageButton mFirstPageButton) {
        this.mFirstPageButton = mFirstPageButton;
    }

    public ImageButton getmAppListButton() {
        return mAppListButton;
    }

    public void setmAppListButton(ImageButton mAppListButton) {
        this.mAppListButton = mAppListButton;
    }

    public ImageButton getmWebViewButton() {
        return mWebViewButton;
    }

    public void setmWebViewButton(ImageButton mWebViewButton) {
        this.mWebViewButton = mWebViewButton;
    }

    public ImageButton getmSettingButton() {
        return mSettingButton;
    }

    public void setmSettingButton(ImageButton mSettingButton) {
        this.mSettingButton = mSettingButton;
    }

    public ImageButton getAppListMenu() {
        return mAppListButton;
    }

    public ImageButton getSettingMenu() {
        return mSettingButton;
    }

    public int getmWebviewNum() {
        return mWebviewNum;
    }

    public ImageButton[] getTabListButton() {
        // Returns the field itself, so a caller that changes entries changes the buttons
        // onTouchEvent repaints.
        return mTabList;
    }

    public TextView getWebNumberTextView() {
        return mNumberTextField;
    }

    /**
     * Stores the count and updates the badge: 0 hides it, and any other value shows it as decimal
     * text, e.g. 3 shows "3".
     */
    public void setWebNumber(int mWebNum) {
        this.mWebviewNum = mWebNum;
        if (mWebNum == 0) {
            mNumberTextField.setVisibility(View.GONE);
        } else {
            mNumberTextField.setVisibility(View.VISIBLE);
            mNumberTextField.setText(String.valueOf(mWebNum));
        }
    }
}
