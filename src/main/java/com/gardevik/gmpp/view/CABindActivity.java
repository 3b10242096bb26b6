/*
 * Runs a two-step device binding flow inside one activity: the user picks SMS or email delivery, a
 * verification code is requested, and the entered code is then sent for binding. setContentView
 * swaps the two screens, and mCurrentMode records which one is showing so back and the left button
 * know whether to return or finish. Each request rebuilds the parameter list with getNewList.
 * Results arrive through onCallback, which posts them to mHandler for display. A successful bind
 * finishes with result code 129 and the key extra.
 */
package com.gardevik.gmpp.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.service.RequestAPI;
import com.gardevik.gmpp.service.ThreadCallback;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.util.DESedeUtil;
import com.gardevik.gmpp.util.DialogUtil;
import com.gardevik.gmpp.util.ProgressUtil;
import com.gardevik.gmpp.util.UpdateUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 平台绑定页面
 * 
 *         平台绑定设备信息 getDeviceId(android_id)
 */
public class CABindActivity extends Activity implements View.OnClickListener, ThreadCallback {
    /**
     * These views belong to whichever screen is current; setContentView replaces them, so they are
     * looked up again after every switch.
     */
    private ImageView mCabindselect_selectsms_img;
    private ImageView mCabindselect_selectmail_img;
    private EditText mCabindverify_input;

    private RequestAPI mRequestAPI;
    private String mRoot_url;
    /**
     * Starts as the caller's list and is replaced by each rebuilt list, so later requests filter
     * the previous request's list.
     */
    private List<Map<String, String>> mLoginUIParams;

    /**
     * Holds sms or email and is sent with the code request; the sms default highlights that choice
     * first.
     */
    private String mSelectType = "sms";
    /**
     * Either cabindselect or cabindverify, as set by the two screen initializers.
     */
    public String mCurrentMode = "cabindselect";

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, which initCabindselect does
        // next.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        if (mRequestAPI == null)
            mRequestAPI = RequestAPI.newInstance();

        Intent intent = getIntent();
        mRoot_url = intent.getStringExtra("root_url");
        // getNewList iterates this list, so the extra has to be present before the first request
        // is built.
        mLoginUIParams = (List<Map<String, String>>) intent.getSerializableExtra("loginUIParams");
        // The title bar is set up after this layout and receives this activity as its click
        // listener, which is how R.id.left_button reaches onClick.
        initCabindselect();// 初始化

        // 设置TitleBar
        new UpdateUI().setTitleBar(CABindActivity.this, 0, R.drawable.titlebar_button_background2,
                getString(R.string.talk_titlebar__button), getString(R.string.cabind_title),
                null, this, null);
    };

    /**
     * 初始化绑定方式选择界面
     */
    private void initCabindselect() {
        // Rebuilds the selection screen from scratch; it is also the way back from the verify
        // screen.
        setContentView(R.layout.cabindselect);
        mCurrentMode = "cabindselect";
        mCabindselect_selectsms_img = (ImageView) findViewById(R.id.cabindselect_selectsms_img);
        LinearLayout cabindselect_selectsms = (LinearLayout) findViewById(R.id.cabindselect_selectsms);
        cabindselect_selectsms.setOnClickListener(this);
        mCabindselect_selectmail_img = (ImageView) findViewById(R.id.cabindselect_selectmail_img);
        // Restores the highlight from mSelectType, so returning from the verify screen shows the
        // earlier choice.
        if (mSelectType != null && mSelectType.equals("sms")) {
            mCabindselect_selectsms_img
                    .setBackgroundResource(R.drawable.staff_statusdialog_acc);
            mCabindselect_selectmail_img.setBackgroundResource(R.drawable.staff_status_default);
        } else {
            mCabindselect_selectsms_img.setBackgroundResource(R.drawable.staff_status_default);
            mCabindselect_selectmail_img
                    .setBackgroundResource(R.drawable.staff_statusdialog_acc);
        }
        LinearLayout cabindselect_selectmail = (LinearLayout) findViewById(R.id.cabindselect_selectmail);
        cabindselect_selectmail.setOnClickListener(this);
        TextView cabindselect_next = (TextView) findViewById(R.id.cabindselect_next);
        cabindselect_next.setOnClickListener(this);
    }

    /**
     * 初始化验证码输入界面
     */
    private void switchVerifyCodeInfo() {
        // Only the input field is kept in a field here, because verifyCodeInfo reads it.
        setContentView(R.layout.cabindverify);
        mCurrentMode = "cabindverify";
        mCabindverify_input = (EditText) findViewById(R.id.cabindverify_input);
        TextView cabindverify_reget = (TextView) findViewById(R.id.cabindverify_reget);
        cabindverify_reget.setOnClickListener(this);
        TextView cabindverify_ok = (TextView) findViewById(R.id.cabindverify_ok);
        cabindverify_ok.setOnClickListener(this);

    }

    /**
     * 弹出对话框
     * 
     * @param message
     * @param button
     * @param key
     */
    public void showDialog(String message, String button, final String key) {
        final Dialog dialog = DialogUtil.showDialog(this, R.layout.login_dialog, "");
        TextView login_dialogmessage = (TextView) dialog.findViewById(R.id.login_dialogmessage);
        login_dialogmessage.setText(message);
        Button login_dialogbutton = (Button) dialog.findViewById(R.id.login_dialogbutton);
        login_dialogbutton.setText(button);
        login_dialogbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The button text decides the outcome: only the text used after a successful bind
                // sets result 129 with the key and finishes. Any other dialog just closes.
                if (button.equals(getString(R.string.cabind_dialog_text5))) {
                    Intent intent = new Intent();
                    intent.putExtra("key", key);
                    setResult(129, intent);
                    finish();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 选择验证码发送方式(短信or邮件)
            case R.id.cabindselect_selectsms:
                mCabindselect_selectsms_img.setBackgroundResource(R.drawable.staff_statusdialog_acc);
                mCabindselect_selectmail_img.setBackgroundResource(R.drawable.staff_status_default);
                mSelectType = "sms";
                break;
            case R.id.cabindselect_selectmail:
                mCabindselect_selectmail_img.setBackgroundResource(R.drawable.staff_statusdialog_acc);
                mCabindselect_selectsms_img.setBackgroundResource(R.drawable.staff_status_default);
                mSelectType = "email";
                break;
            case R.id.cabindselect_next:
                if (mSelectType != null) {// 有选择
                    // The request is sent and the screen switched at once, without waiting for the
                    // reply; the handler later shows the outcome over the verify screen.
                    getVerifyCode();// 获取验证信息
                    switchVerifyCodeInfo();
                } else {// 未选择
                    showDialog(getString(R.string.cabind_dialog_text6),
                            getString(R.string.login_dialogbutton), null);
                }

                break;
            // 重新获取验证码
            case R.id.cabindverify_reget:
                ProgressUtil.showProgressDialog(this, getString(R.string.cabind_text6));
                getVerifyCode();
                break;
            // 验证码确定
            case R.id.cabindverify_ok:
                // Blank or whitespace-only input is rejected, yet verifyCodeInfo sends the text
                // untrimmed.
                if (mCabindverify_input.getText().toString().trim().equals(""))
                    showDialog(getString(R.string.cabind_text8),
                            getString(R.string.login_dialogbutton), null);
                else {
                    ProgressUtil.showProgressDialog(this, getString(R.string.cabind_text7));
                    verifyCodeInfo();// 确定验证码绑定
                }

                break;
            case R.id.left_button:
                // Same navigation as the back key.
                if ("cabindverify".equals(mCurrentMode)) {
                    initCabindselect();
                } else
                    finish();

                break;
        }
    }

    /**
     * 获取验证信息
     * 
     */
    private void getVerifyCode() {
        // Entries use the input marker key with id and value, the map convention that
        // XmlUtil.buildLoginXml turns into input elements.
        Map<String, String> typeInput = new HashMap<>();
        typeInput.put("input", "input");
        typeInput.put("id", "type");
        typeInput.put("value", mSelectType);

        Map<String, String> deviceInfoInput = new HashMap<>();
        deviceInfoInput.put("input", "input");
        deviceInfoInput.put("id", "deviceinfo");
        deviceInfoInput.put("value", getDeviceName());

        // Storing the rebuilt list means a repeated request drops the old type and deviceinfo
        // entries rather than duplicating them.
        mLoginUIParams = getNewList(typeInput, deviceInfoInput);
        mRequestAPI.getVerifyCode(this, mRoot_url, mLoginUIParams, this);
    }

    /**
     * Keeps entries with no id, or with an id other than type, code, encrypt or deviceinfo. After
     * each input entry with id password, it inserts the new maps in argument order. Example: [A
     * (no id), P (input, id password), T (id type)] with X, Y gives [A, P, X, Y]. Without a
     * password input, the new maps are never added.
     */
    private List<Map<String, String>> getNewList(Map<String, String>... newMaps) {
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; i < mLoginUIParams.size(); i++) {
            Map<String, String> map = mLoginUIParams.get(i);
            if (map.get("id") == null
                    || (map.get("id") != null && !"type".equals(map.get("id"))
                            && !"code".equals(map.get("id"))
                            && !"encrypt".equals(map.get("id")) && !"deviceinfo".equals(map
                            .get("id"))))
                list.add(map);
            if (map.get("input") != null && map.get("id") != null
                    && "password".equals(map.get("id")))
                for (Map<String, String> newMap : newMaps) {
                    list.add(newMap);
                }
        }
        return list;
    }

    /**
     * 验证码绑定
     * 
     */
    private void verifyCodeInfo() {

        Map<String, String> codeInput = new HashMap<>();
        codeInput.put("input", "input");
        codeInput.put("id", "code");
        codeInput.put("value", mCabindverify_input.getText().toString());// 验证码

        Map<String, String> encryptInput = new HashMap<>();
        encryptInput.put("input", "input");
        encryptInput.put("id", "encrypt");
        // The code goes through DESedeUtil.toBase64 with 10, and the device value comes from
        // getEncodedDeviceId. The handler decrypts the reply using toBase64 of that same encoded
        // id with 10, so both steps rely on the device id staying the same.
        encryptInput.put("value", DESedeUtil.encryptMode(
                DESedeUtil.toBase64(mCabindverify_input.getText().toString(), 10),
                getEncodedDeviceId()));// 密码

        Map<String, String> deviceInfoInput = new HashMap<>();
        deviceInfoInput.put("input", "input");
        deviceInfoInput.put("id", "deviceinfo");
        deviceInfoInput.put("value", getDeviceName());

        // The type entry is filtered out, so this request carries code, encrypt and deviceinfo
        // after the password, but no delivery type.
        mLoginUIParams = getNewList(codeInput, encryptInput, deviceInfoInput);
        mRequestAPI.verifyCodeInfo(this, mRoot_url, mLoginUIParams, this);
    }

    /**
     * 获取设备名称
     * 
     * @return
     */
    private String getDeviceName() {
        String brand = android.os.Build.BRAND;
        String model = android.os.Build.MODEL;
        String version = android.os.Build.VERSION.RELEASE;
        String userPrefix = "";
        // When a LoginActivity is registered, its trimmed username is prefixed in quotes together
        // with a string resource. Without one, brand B, model M and release 9 give B_M_android-9.
        LoginActivity loginActivity = (LoginActivity) ActivityManagerUtil.getObject("LoginActivity");
        if(loginActivity!=null)
            userPrefix = "\""+loginActivity.mLogin_Username.getText().toString().trim()+"\""+getString(R.string.cabind_text9);
        return userPrefix+brand + "_" + model + "_" + "android-" + version;
    }

    /**
     * 获取设备DeviceId
     * 
     * @return
     */
    private String getEncodedDeviceId() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Falls back to ANDROID_ID from Settings.Secure when the telephony id is null.
        String deviceId = tm.getDeviceId() == null ? android.provider.Settings.Secure.getString(
                getBaseContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)
                : tm.getDeviceId();
        return DESedeUtil.toBase64(deviceId, 3);
    }

    @Override
    public void onCallback(Object object, boolean complete, int callid) {
        // A completed call with one of the two known ids posts a message using that id as what;
        // any other completed id posts nothing, so a shown progress dialog stays. Incomplete calls
        // post what 1 carrying the error object.
        Message msg = new Message();
        if (complete) {
            switch (callid) {
                case Constants.GETVERIFYCODE:
                    msg.obj = object;
                    msg.what = Constants.GETVERIFYCODE;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.VERIFYCODEINFO:
                    msg.obj = object;
                    msg.what = Constants.VERIFYCODEINFO;
                    mHandler.sendMessage(msg);
                    break;
            }
        } else {
            msg.obj = object;
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Created along with the activity object, so it is bound to that thread's looper and shows
     * dialogs there. Because the switch also has case 1, neither call id constant can equal 1.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.GETVERIFYCODE:// 发送验证码
                    ProgressUtil.dismissProgressDialog();
                    // A reply of 0 shows the sent message; anything else is shown as text, or a
                    // default message when null.
                    if ("0".equals(msg.obj)) {
                        showDialog(getString(R.string.cabind_dialog_text2),
                                getString(R.string.login_dialogbutton), null);
                    } else
                        showDialog(
                                msg.obj != null ? msg.obj.toString()
                                        : getString(R.string.cabind_dialog_text8),
                                getString(R.string.login_dialogbutton), null);
                    break;
                case Constants.VERIFYCODEINFO:// 验证
                    ProgressUtil.dismissProgressDialog();
                    // A reply of 1 shows a message; any other reply is decrypted into the key and
                    // shown with the button text that makes showDialog return it.
                    if ("1".equals(msg.obj)) {
                        showDialog(getString(R.string.cabind_dialog_text3),
                                getString(R.string.login_dialogbutton), null);
                    } else {
                        String key = DESedeUtil.decryptMode(
                                DESedeUtil.toBase64(getEncodedDeviceId(), 10), msg.obj.toString());
                        showDialog(getString(R.string.cabind_dialog_text4),
                                getString(R.string.cabind_dialog_text5), key);
                    }
                    break;
                case 1:
                    ProgressUtil.dismissProgressDialog();
                    // The failure object is shown through toString, so it must be non-null.
                    showDialog(msg.obj.toString(), getString(R.string.login_dialogbutton), null);
                    break;
            }
        }

    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Only the back key is consumed; on the verify screen it returns to selection instead of
        // finishing.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if ("cabindverify".equals(mCurrentMode)) {
                initCabindselect();
            } else
                finish();
            result = true;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCabindselect_selectsms_img = null;
        mCabindselect_selectmail_img = null;
        mCabindverify_input = null;
        mRequestAPI = null;
        mRoot_url = null;
        mSelectType = null;
        // The list is emptied in place before the reference is dropped.
        if (mLoginUIParams != null) {
            mLoginUIParams.clear();
            mLoginUIParams = null;
        }
    }
}
