/*
 * Keeps an off-screen bitmap holding a white background, an optional base image stretched to the
 * view, and every finished stroke; onDraw copies that bitmap to the screen and draws the stroke in
 * progress over it. Touch events build a smoothed Path, and on lift the stroke is painted into the
 * bitmap and appended to savePath. Undo and clear-all edit savePath and then rebuild the bitmap
 * through drawAll, which also runs on resize and when the background image arrives from its
 * background task. The bitmap exists only after a resize to a positive size, so strokes and images
 * that come earlier are kept and appear once it is created.
 */
package com.gardevik.gmpp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 涂鸦画布：在网页传来的图片上手写，可撤销、恢复全部，保存为PNG的Base64数据。
 */
public class TuyaView extends View {
	/**
	 * Minimum move in pixels on either axis before a MOVE extends the stroke: from (100,100), a
	 * move to (102,103) is ignored but (104,101) is added.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	private Bitmap mInitBitmap; // 原图
	private Bitmap mBitmap; // 画布内容
	/**
	 * Draws into mBitmap; null until the first positive-size resize, and drawAll does nothing
	 * while it is null.
	 */
	private Canvas mCanvas;
	/**
	 * Null whenever no finger is down; onDraw draws it only while non-null.
	 */
	private Path mPath; // 当前笔画
	private Paint mPaint;
	private final Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	private float mX, mY;
	/**
	 * Read only when a stroke starts, so a new width affects later strokes and finished strokes
	 * keep their own Paint.
	 */
	private float paintWidth = 10f;
	// 已完成的笔画，用于撤销
	private final List<DrawPath> savePath = new ArrayList<DrawPath>();

	/**
	 * Pairs each stroke with the Paint it was drawn with, so a rebuild reproduces every stroke at
	 * its own width.
	 */
	private static class DrawPath {
		Path path;
		Paint paint;

		DrawPath(Path path, Paint paint) {
			this.path = path;
			this.paint = paint;
		}
	}

	public TuyaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPaintWidth(int width) {
		paintWidth = width;
	}

	// 画笔设置与PaintShowView的预览一致
	private Paint creatPaint() {
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true); // 消除锯齿
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(paintWidth);
		return paint;
	}

	/**
	 * 在后台线程加载网页图片（或本地文件），加载完成后作为画布底图
	 */
	public void setInitImgUrl(String imgUrl) {
		// onPostExecute runs on the main thread, so the bitmap and canvas are touched only there;
		// a failed or undecodable load yields null, which also removes any earlier base image.
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				String urlPath = params[0];
				InputStream inputStream = null;
				try {
					if (urlPath == null) {
						return null;
					}
					// Any path starting with "http", https included, is fetched over the network;
					// anything else is opened as a local file path.
					if (urlPath.startsWith("http")) {
						URLConnection conn = new URL(urlPath).openConnection();
						// 带上网页的登录Cookie
						String cookie = CookieManager.getInstance().getCookie(urlPath);
						if (cookie != null) {
							conn.setRequestProperty("Cookie", cookie);
						}
						inputStream = conn.getInputStream();
					} else {
						inputStream = new FileInputStream(urlPath);
					}
					return BitmapFactory.decodeStream(inputStream);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				mInitBitmap = result;
				drawAll();
				invalidate();
			}
		}.execute(imgUrl);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			// A new bitmap replaces the old content on each resize; drawAll rebuilds it from
			// savePath, but stroke coordinates are not scaled.
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			drawAll();
		}
	}

	// 重画底图和所有保存的笔画
	private void drawAll() {
		if (mCanvas == null) {
			return;
		}
		// White goes first so undone strokes and transparent parts of the base image are covered.
		mCanvas.drawColor(Color.WHITE);
		if (mInitBitmap != null) {
			// A null source rectangle stretches the whole image to the bitmap size, without
			// keeping its aspect ratio.
			mCanvas.drawBitmap(mInitBitmap, null,
					new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mBitmapPaint);
		}
		for (DrawPath dp : savePath) {
			mCanvas.drawPath(dp.path, dp.paint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		}
		if (mPath != null) {
			canvas.drawPath(mPath, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPath = new Path();
			mPaint = creatPaint();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPath != null
					&& (Math.abs(x - mX) >= TOUCH_TOLERANCE || Math.abs(y - mY) >= TOUCH_TOLERANCE)) {
				// The previous point becomes the control point and the midpoint the end: from
				// (0,0) to (10,4) the curve ends at (5,2).
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mPath != null) {
				// quadTo stops at the midpoint, so this closes the stroke at the last recorded
				// point.
				mPath.lineTo(mX, mY);
				if (mCanvas != null) {
					// Painting into the bitmap now avoids a full rebuild; savePath keeps the
					// stroke for later rebuilds.
					mCanvas.drawPath(mPath, mPaint);
				}
				savePath.add(new DrawPath(mPath, mPaint));
				mPath = null;
				invalidate();
			}
			break;
		}
		// Returning true for every event keeps MOVE and UP events coming to this view.
		return true;
	}

	// 恢复全部：回到原图
	public void redraw() {
		// Only strokes are dropped; the base image stays.
		savePath.clear();
		drawAll();
		invalidate();
	}

	// 撤销最后一笔
	public void undraw() {
		if (!savePath.isEmpty()) {
			savePath.remove(savePath.size() - 1);
			drawAll();
			invalidate();
		}
	}

	/**
	 * 画布内容的PNG数据，Base64编码（不换行，不带data:前缀）
	 */
	public String getBase64Data() {
		// Empty until the view has been given a positive size.
		if (mBitmap == null) {
			return "";
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
	}
}
