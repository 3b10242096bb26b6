/*
 * Draws a background bitmap that slides horizontally inside an ImageView. On the first draw with a
 * measured width, drawX is set to that width, so the bitmap starts just past the right edge.
 * moveLeft and moveRight shift it by step pixels, clamped between 0 and the width, and repaint.
 * moveLeftOver and moveRightOver report arrival, and reaching 0 marks the view open. While the
 * view is open, onDraw draws nothing.
 */
package com.gardevik.gmpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.gardevik.gmpp.view.R;

public class WebPopView extends ImageView {

	Context context;

	boolean startMove = false;

	public boolean isOpen;

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	int drawX;

	boolean moveLeft = false;
	boolean moveRight = false;
	int step;

	Bitmap bm;

	public WebPopView(Context context) {
		super(context);
		this.context = context;
		bm = BitmapFactory.decodeResource(getResources(), R.drawable.popview_bg);
		step = dip2px(context, 20);
	}

	public WebPopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		bm = BitmapFactory.decodeResource(getResources(), R.drawable.popview_bg);
		step = dip2px(context, 20);
	}

	public WebPopView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false means this view never consumes a touch, so events go on to the views
		// beneath it.
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Moves made before the first measured draw are ignored, since startMove stays false until
		// then.
		if (getMeasuredWidth() != 0 && startMove == false) {
			startMove = true;
			drawX = getMeasuredWidth();
		}

		if (startMove) {
			if (isOpen == false) {
				canvas.drawBitmap(bm, drawX, 0, new Paint());
			}
		}
	}

	/**
	 * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: at density 1.5, 20 dip gives 20*1.5+0.5 = 30.5, truncated
		// to 30 px.
		return (int) (dipValue * scale + 0.5f);
	}

	public void moveLeft() {
		if (startMove) {
			drawX = drawX - step;
			if (drawX < 0) {
				drawX = 0;
			}
		}
		postInvalidate();
	}

	public boolean moveLeftOver() {
		if (startMove) {
			if (drawX <= 0) {
				drawX = 0;
				postInvalidate();
				setOpen(true);
				return true;
			}
		}
		return false;
	}

	public void moveRight() {
		Log.d("", "move right");
		if (startMove) {
			setOpen(false);
			drawX = drawX + step;
			if (drawX >= getMeasuredWidth()) {
				drawX = getMeasuredWidth();
			}
		}
		postInvalidate();
	}

	public boolean moveRightOver() {
		if (startMove) {
			if (drawX >= getMeasuredWidth()) {
				drawX = getMeasuredWidth();
				postInvalidate();
				return true;
			}
		}
		return false;
	}

}
