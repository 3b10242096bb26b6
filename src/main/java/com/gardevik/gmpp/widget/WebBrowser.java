/*
 * Calls an optional listener once on each finger-down so the host can show its navigation bar,
 * then passes every touch event unchanged to WebView; the listener can be replaced or cleared at
 * any time.
 */
package com.gardevik.gmpp.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * 应用内浏览器 WebView, 用户触摸页面时通知监听者显示导航栏
 */
public class WebBrowser extends WebView {

    private OnTouchListeners mOnTouchListeners;

    public WebBrowser(Context context) {
        super(context);
    }

    /**
     * 设置触摸监听, 可为 null
     */
    public void setOnTouchListeners(OnTouchListeners onTouchListeners) {
        this.mOnTouchListeners = onTouchListeners;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 手指按下时通知一次, 然后交给 WebView 处理
        if (mOnTouchListeners != null
                && event.getAction() == MotionEvent.ACTION_DOWN) {
            mOnTouchListeners.showNaviBar();
        }
        return super.onTouchEvent(event);
    }

    public interface OnTouchListeners {
        void showNaviBar();
    }
}
