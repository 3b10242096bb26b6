/*
 * Hosts a server-side password change form in a caller-supplied WebView and reacts to the pages
 * the form navigates to. A caller first passes its activity, WebView and editing dialog to
 * onCreate, which builds the form URL from stored server settings and the current user code; init
 * then loads it and installs the page callbacks. Reaching a URL containing UserPasswordSuccess
 * opens a confirmation dialog whose button clears saved login data, drops the shared instance and
 * returns to the login screen. One instance is shared through a static field, and onDestroy clears
 * the cached URL and context so the next onCreate starts fresh.
 */
package com.gardevik.gmpp.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.service.EmployeeService;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.util.DialogUtil;
import com.gardevik.gmpp.util.ProgressUtil;
import com.gardevik.gmpp.util.Util;

public class ModifiPassword {
	private Activity mContext;
	private WebView mWebView;
	private Dialog mEditpasswordDialog;
	private EmployeeService mEmployeeService;
	private String url;
	/**
	 * Created eagerly; it is set to null after a successful change, so getInstance can return null
	 * until newInstance rebuilds it.
	 */
	private static ModifiPassword mModifiPassword = new ModifiPassword();
    private Dialog mSuccessDialog;
    /**
     * Set true after each finished page load; nothing in this class sets it back to false.
     */
    boolean isShow=false;
    
    /**
     * Returns the shared instance, creating a new one only when the previous one was dropped after
     * a successful change.
     */
    public static ModifiPassword newInstance() {
		if (mModifiPassword == null) {
			mModifiPassword = new ModifiPassword();
		}
		return mModifiPassword;
	}
    
    /**
     * Unlike newInstance, never creates an instance, so callers can use it to test whether one
     * currently exists.
     */
    public static ModifiPassword getInstance() {
		return mModifiPassword;
	}
    
	public void reload() {
		if (mWebView != null) {
			mWebView.reload();
		}
	}

	// 调用modifipassword使用这个方法
	public void onCreate(Activity context, WebView webView,
			Dialog editpasswordDialog) {
		// Uses the full screen size reported by Util as the dimensions.
		onCreate(context, webView, editpasswordDialog,
				Util.getScreenWidth(),
				Util.getScreenHeight());
	}

	public void onCreate(Activity context, WebView webView,
			Dialog editpasswordDialog, int width, int height) {
		mContext = context;
		mWebView = webView;
		this.mEditpasswordDialog = editpasswordDialog;
        if (url==null) {
        	url = "http://" + getState("server_adress") + ":"
                	+ getState("server_port") + "/" + "Org"
                	+ "/password/UserPasswordForm.aspx?usercode="
                	+ Constants.currentUsercode;
		}
		init(width, height);
	}

	// 设置webView
	public void init(int width, final int height) {
		// Reuses the EmployeeService registered in ActivityManagerUtil and registers a new one
		// only if none exists, so other screens share the same object.
		mEmployeeService = (EmployeeService) ActivityManagerUtil
				.getObject("EmployeeService");
		if (mEmployeeService == null) {
			mEmployeeService = new EmployeeService();
			ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
		}
		mWebView.requestFocus();
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.loadUrl(url);
		// 把跳转的url都加载到这个webview里
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) { // 重载方法shouldOverrideUrlLoading实现
				// Loads each link inside this WebView and returns true, so the link is not handed
				// to another app.
				view.loadUrl(url);
				// The success page is detected both here and in onPageStarted; showDialog builds a
				// dialog only while none exists, so detecting it twice does not stack two dialogs.
				if (url.contains("UserPasswordSuccess")) {
					showDialog(mContext.getString(R.string.password_success));
				} else if (url.contains("UserPasswordFailure")) {
					view.requestFocus();
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Closes the progress dialog that onPageStarted opens for pages other than the
				// success and failure pages.
				ProgressUtil.dismissProgressDialog();
				setShow(true);
				mWebView.requestFocus();
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (url.contains("UserPasswordSuccess")) {
					showDialog(mContext.getString(R.string.password_success));
				} else if (url.contains("UserPasswordFailure")) {
					view.requestFocus();
				} else {
					// Only ordinary pages show the wait spinner; the success and failure pages
					// skip it.
					ProgressUtil.showProgressDialog(mContext, mContext.getString(R.string.group_dialog_wait));
				}
				super.onPageStarted(view, url, favicon);
			}

			/** 报告错误信息 */
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				DialogUtil.showToast(mContext, mContext.getString(R.string.shortcut_neterror));
			}

			/** 证书校验失败时取消加载 */
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}
		});

		WebSettings webSettings = mWebView.getSettings();// 设置WebView属性
		setSetting(webSettings);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}
		});
	}

	/** 设置webView属性 */
	public static void setSetting(WebSettings s) {
		// Applies one fixed configuration; because the method is static, it can be used on any
		// WebView.
		s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);// 布局方式
        // 是否显示缩放按钮
        s.setBuiltInZoomControls(false);
        
        // 设置UserAgent
        s.setUserAgentString(null);

		// 是否支持viewport
		s.setUseWideViewPort(false);
		// 是否自动加载图片
		s.setLoadsImagesAutomatically(true);
		// 是否支持javascript
		s.setJavaScriptEnabled(true);
		// 在js中是否允许scripts访问browser windows
		s.setJavaScriptCanOpenWindowsAutomatically(false);
		// 字体的最小尺寸
		s.setMinimumFontSize(8);
		// 字体的最小逻辑尺寸
		s.setMinimumLogicalFontSize(8);
		// 字体的默认尺寸
		s.setDefaultFontSize(16);
		// 字体的默认固定尺寸
		s.setDefaultFixedFontSize(13);
		// 文本尺寸
		s.setTextSize(WebSettings.TextSize.NORMAL);

		// 是否允许使用屏幕缩放
		s.setSupportZoom(false);
		// 已废弃 是否禁用以WebView为内容的辅助触摸或焦点遍历
		s.setLightTouchEnabled(false);
		// Keeps the WebView from remembering form fields and passwords typed into the password
		// form.
		s.setSaveFormData(false);
		s.setSavePassword(false);

		s.setNeedInitialFocus(false);
		// 设置支持多窗口，如果为true，则必须实现onCreateWindow
		s.setSupportMultipleWindows(false);

		// 禁止访问文件
		s.setAllowFileAccess(false);
	}


    // 修改密码成功后自动退出登录状态
    private void showDialog(final String message) {
        // Reuses an existing dialog instead of creating another; the reference is cleared when the
        // dialog's button is pressed.
        if (mSuccessDialog == null) {
            mSuccessDialog = DialogUtil.showDialog(mContext, R.layout.login_dialog, "editsuccess");
            TextView login_dialogmessage = (TextView) mSuccessDialog.findViewById(R.id.login_dialogmessage);
            login_dialogmessage.setText(message);
            Button login_dialogbutton = (Button) mSuccessDialog.findViewById(R.id.login_dialogbutton);
       
            login_dialogbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the password editing dialog first, then nulls the reference so a
                    // later press does not dismiss it again.
                    if (mEditpasswordDialog != null) {
                        mEditpasswordDialog.dismiss();
                        mEditpasswordDialog = null;
                    }
                    mSuccessDialog.dismiss();
                    mSuccessDialog = null;
                    // Both callers in this class pass the success string, so the logout branch
                    // runs on each press.
                    if (message.equals(mContext.getString(R.string.password_success))) {
                        ActivityManagerUtil.clearData();
                        // 清除登陆状态
                        try {
                            SharedPreferences sharedPreferences = mContext.getSharedPreferences("im", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Removing these keys clears the saved automatic-login flag and the
                            // stored password.
                            editor.remove("autologin");
                            editor.remove("login_savepassword");
                            editor.remove("login_password");
                            // commit writes synchronously, so the keys are removed before the
                            // login activity is started.
                            editor.commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Dropping the shared instance makes the next newInstance build a new one
                        // with no cached URL and no old dialogs.
                        mModifiPassword=null;
                        Intent intent = new Intent();
                        intent.setClass(mContext, LoginActivity.class);
                        mContext.startActivity(intent);
                        mContext.finish();
                    }
                }
            });
        }
    }

	/**
	 * 根据state得到对应存储的字符串
	 */
	private String getState(String state) {
		// A missing key reads as "0", and that value then ends up in the URL as the host or the
		// port.
		return mContext.getSharedPreferences("im", Context.MODE_PRIVATE).getString(state, "0");
	}

	/**
	 * Clears only the URL, the service and the context; the WebView and dialog references remain.
	 * onCreate must run again before any method that touches mContext.
	 */
	public void onDestroy() {
        url = null;
        mEmployeeService = null;
        mContext = null;
	}

	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}
}
