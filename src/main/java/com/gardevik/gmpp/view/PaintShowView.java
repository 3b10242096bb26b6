/*
 * Draws a single black, round-capped S-shaped stroke across the middle of the view. Each draw
 * rebuilds the path and the paint from the current size and stroke width. setPaintWidth changes
 * the width and invalidates the view so it is redrawn.
 */
package com.gardevik.gmpp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class PaintShowView extends View {
	private Paint mPaint;
	private Path mPath;
	private float paintWidth = 10f;

	/**
	 * The new width takes effect because onDraw reapplies it through creatPaint.
	 */
	public void setPaintWidth(float width) {
		paintWidth = width;
		invalidate();
	}

	public PaintShowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint = new Paint();
		mPath = new Path();
	}

	public PaintShowView(Context context) {
		this(context, null);
	}

	public PaintShowView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Paint creatPaint() {
		mPaint.setColor(Color.BLACK);
		mPaint.setAntiAlias(true); // 消除锯齿
		mPaint.setStyle(Paint.Style.STROKE); // 绘制空心圆或 空心矩形
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(paintWidth);
		return mPaint;
	}

	public Path creatPath() {
		mPath.reset();

		int paddingLeft = 100;
		int paddingRight = 100;

		// For a 1000 by 400 view the curve starts at (100,200), passes the midpoint (500,200) and
		// ends at (900,200), with control points (250,100) and (750,300), so the first half bulges
		// up and the second down. A view under 200 pixels wide puts the end point left of the
		// start.
		int xb = 0 + paddingLeft;
		int xe = this.getMeasuredWidth() - paddingRight;
		int xc = this.getMeasuredWidth() / 2;
		int xbc = (int) (this.getMeasuredWidth() * 0.25);
		int xce = (int) (this.getMeasuredWidth() * 0.75);
		int ybec = this.getMeasuredHeight() / 2;

		int ybc = ybec - 100;
		int yce = ybec + 100;

		mPath.moveTo(xb, ybec);
		mPath.quadTo(xbc, ybc, xc, ybec);
		mPath.quadTo(xce, yce, xe, ybec);

		return mPath;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		creatPath();
		creatPaint();
		canvas.drawPath(mPath, mPaint);
	}
}
