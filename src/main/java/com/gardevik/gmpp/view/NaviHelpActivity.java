/*
 * Shows guide pages in a ViewFlipper that the user pages with horizontal flings, and the start
 * button hands over to LoginActivity. Touches reach a GestureDetector through onTouchEvent. Its
 * onFling picks a direction, sets matching slide animations, flips the page and then calls
 * OnViewChange with the new child index to move the highlighted dot. The call OnViewChange(0) at
 * creation highlights the first dot.
 */
package com.gardevik.gmpp.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.gardevik.gmpp.widget.OnViewChangeListener;

/**
 * 首次启动的欢迎引导页：左右滑动翻页，最后一页点开始进入登录界面。
 */
public class NaviHelpActivity extends Activity implements OnViewChangeListener {
	private ViewFlipper mScrollLayout;
	private LinearLayout mPointLayout; // 页码圆点
	private GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_navi);
		mScrollLayout = (ViewFlipper) findViewById(R.id.ScrollLayout);
		mPointLayout = (LinearLayout) findViewById(R.id.llayout);
		Button startBtn = (Button) findViewById(R.id.startBtn);
		startBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 把StartActivity转来的参数（userName、userPwd等）交给登录界面
				Intent intent = new Intent(NaviHelpActivity.this, LoginActivity.class);
				// All extras are passed on unchanged; getExtras is null when the activity was
				// started without any.
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					intent.putExtras(extras);
				}
				startActivity(intent);
				finish();
			}
		});
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// e1 can be null when the down event was not seen. Flings that are more vertical
				// than horizontal are refused so default handling can take them.
				if (e1 == null || Math.abs(velocityX) < Math.abs(velocityY)) {
					return false;
				}
				int cur = mScrollLayout.getDisplayedChild();
				// Finger moved right to left; on the last page nothing happens, as pages do not
				// wrap around.
				if (e1.getX() > e2.getX() && cur < mScrollLayout.getChildCount() - 1) {
					// 向左滑，下一页
					mScrollLayout.setInAnimation(slide(1f, 0f));
					// The new page enters from one parent width to the right while the old one
					// leaves to the left. The animations are set before showNext, so this flip
					// uses them.
					mScrollLayout.setOutAnimation(slide(0f, -1f));
					mScrollLayout.showNext();
				} else if (e1.getX() < e2.getX() && cur > 0) {
					// 向右滑，上一页
					mScrollLayout.setInAnimation(slide(-1f, 0f));
					mScrollLayout.setOutAnimation(slide(0f, 1f));
					mScrollLayout.showPrevious();
				} else {
					return false;
				}
				// The index is read after the flip, so it is the page now shown.
				OnViewChange(mScrollLayout.getDisplayedChild());
				return true;
			}
		});
		OnViewChange(0);
	}

	private Animation slide(float fromX, float toX) {
		// Offsets are fractions of the parent width, and the vertical offsets stay 0, so the page
		// only slides sideways.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
				Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f);
		animation.setDuration(300);
		return animation;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events the detector does not consume go to the default handling.
		return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	// 翻页后更新页码圆点
	@Override
	public void OnViewChange(int page) {
		// Dot i stands for page i, and every child of the dot layout must be an ImageView or the
		// cast fails.
		for (int i = 0; i < mPointLayout.getChildCount(); i++) {
			((ImageView) mPointLayout.getChildAt(i)).setImageResource(i == page
					? R.drawable.page_indicator_focused : R.drawable.page_indicator_unfocused);
		}
	}
}
