/*
 * Wraps a SlidingDrawer inflated from the slidingdrawer layout and reports its state through
 * OnSelectedChangeListener: opening reports false and closing reports true.
 * setOnSelectedChangeListener must be called before the drawer changes state, because both drawer
 * callbacks call the listener. A touch on the right half of this view posts a close, a touch on
 * the left half posts an open, and the event still passes on to LinearLayout.
 */
package com.gardevik.gmpp.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;

import com.gardevik.gmpp.view.R;

/**
 * @Description: 首页侧边抽屉
 */
public class SlidingWidget extends LinearLayout {
    private OnSelectedChangeListener mOnSelectedChangeListener;

    private SlidingDrawer mSlidingDrawer;

    public SlidingWidget(Context context) {
        super(context);
        init(context);
    }

    public SlidingWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);
        View view = LayoutInflater.from(context).inflate(R.layout.slidingdrawer, null, false);
        this.addView(view);
        mSlidingDrawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);
        mSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

            @Override
            public void onDrawerOpened() {
                mOnSelectedChangeListener.onSelected(false);
            }
        });
        mSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

            @Override
            public void onDrawerClosed() {
                mOnSelectedChangeListener.onSelected(true);
            }
        });
        mSlidingDrawer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {

            @Override
            public void onScrollStarted() {

            }

            @Override
            public void onScrollEnded() {

            }

        });
    }

    /**
     * The listener is stored before the drawer moves, so the drawer callbacks can reach it; isopen
     * true closes the drawer and false opens it.
     */
    public void setOnSelectedChangeListener(OnSelectedChangeListener onSelectedChangeListener, boolean isopen) {
        mOnSelectedChangeListener = onSelectedChangeListener;
        if (isopen) {
            mSlidingDrawer.close();
        } else {
            mSlidingDrawer.open();
        }
    }

    /**
     * 侧边栏滑动关闭事件
     *
     * @param slidingDrawer 抽屉
     * @param isOpen true 关闭，false 打开
     */
    private void invalidate(final SlidingDrawer slidingDrawer, final boolean isOpen) {
        // Posts the open or close to this thread's message queue instead of running it inside
        // touch dispatch.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                if (isOpen) {
                    slidingDrawer.close();
                } else {
                    slidingDrawer.open();
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches right of the midpoint close the drawer; touches at or left of it open it. With
        // width 400, x 250 closes and x 200 opens.
        boolean isOpen = event.getX() > (getWidth() / 2) ? true : false;
        invalidate(mSlidingDrawer, isOpen);
        return super.onTouchEvent(event);
    }

    public interface OnSelectedChangeListener {
        public void onSelected(boolean isOpen);
    }
}
