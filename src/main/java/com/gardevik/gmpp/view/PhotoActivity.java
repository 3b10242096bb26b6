/*
 * Previews an image whose whole transform lives in one Matrix. minZoom fits the image to the view,
 * and the rotate and zoom buttons post changes around the display centre. After each change,
 * center shifts the image back into place. scale and minScale measure zoom against the bitmap's
 * own pixels, and zoom keeps scale between the fit scale and MAX_ZOOM times that.
 */
package com.gardevik.gmpp.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.gardevik.gmpp.util.UpdateUI;

/**
 * 图片预览：旋转、放大、缩小，点发送把图片路径（extra "filepath"）返回给调用者。
 * 旋转和缩放只改变显示，返回的是原图文件。
 */
public class PhotoActivity extends Activity implements View.OnClickListener {
	private static final float MAX_ZOOM = 4f; // 最大为适屏大小的4倍

	// PhotoAsyncTask 写入
	Bitmap bmp;
	Matrix matrix = new Matrix();
	int displayWidth;
	int displayHeight;

	private ImageView mPhoto;
	private ImageButton mSmall;
	private ImageButton mBig;
	private String filePath;
	private float minScale = 1f;
	private float scale = 1f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.photo);

		filePath = getIntent().getStringExtra("filePath");
		String type = getIntent().getStringExtra("type");

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;

		mPhoto = (ImageView) findViewById(R.id.photo);
		ImageButton rotate = (ImageButton) findViewById(R.id.rotate);
		mSmall = (ImageButton) findViewById(R.id.small);
		mBig = (ImageButton) findViewById(R.id.big);
		rotate.setOnClickListener(this);
		mSmall.setOnClickListener(this);
		mBig.setOnClickListener(this);

		// 设置TitleBar，发送图片时显示发送按钮
		String send = "send_img".equals(type) ? getString(R.string.sign_titlebar_sendbutton) : null;
		UpdateUI.newInstance().setTitleBar(this, 0, 0,
				getString(R.string.talk_titlebar__button), null, send,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setResult(RESULT_CANCELED);
						finish();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent data = new Intent();
						data.putExtra("filepath", filePath);
						setResult(RESULT_OK, data);
						finish();
					}
				});

		new PhotoAsyncTask(this, mPhoto).execute(filePath);
	}

	@Override
	public void onClick(View v) {
		// Buttons do nothing until the bitmap is set, because center and zoom read its size.
		if (bmp == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.rotate:
			// Rotating about the centre can move the bounds off screen, so center() realigns them
			// before the matrix is applied.
			matrix.postRotate(90, displayWidth / 2f, displayHeight / 2f);
			center();
			mPhoto.setImageMatrix(matrix);
			break;
		case R.id.small:
			zoom(0.8f);
			break;
		case R.id.big:
			zoom(1.25f);
			break;
		}
	}

	private void zoom(float factor) {
		// Clamps the new scale. With minScale 0.5, pressing big at scale 1.9 gives 2.375, which is
		// capped at 2.0. postScale multiplies onto the existing matrix, so f is the relative step,
		// 2.0 / 1.9 ≈ 1.053.
		float target = Math.max(minScale, Math.min(scale * factor, minScale * MAX_ZOOM));
		float f = target / scale;
		scale = target;
		matrix.postScale(f, f, displayWidth / 2f, displayHeight / 2f);
		center();
		mPhoto.setImageMatrix(matrix);
		updateZoomButtons();
	}

	private void updateZoomButtons() {
		// The 0.1% slack lets float rounding from repeated ×0.8 and ×1.25 steps still count as
		// reaching a limit, so the button disables.
		mSmall.setEnabled(scale > minScale * 1.001f);
		mBig.setEnabled(scale < minScale * MAX_ZOOM * 0.999f);
	}

	/**
	 * 缩放到整张图片刚好显示在屏幕内
	 */
	void minZoom() {
		// Once the view is laid out its own size is used; before that, the screen size from
		// onCreate stands in.
		if (mPhoto.getWidth() > 0 && mPhoto.getHeight() > 0) {
			displayWidth = mPhoto.getWidth();
			displayHeight = mPhoto.getHeight();
		}
		// The smaller ratio makes both sides fit. A 2000×1000 bitmap in a 1000×1600 view gives
		// min(0.5, 1.6) = 0.5.
		minScale = Math.min((float) displayWidth / bmp.getWidth(),
				(float) displayHeight / bmp.getHeight());
		scale = minScale;
		// setScale replaces the whole matrix, dropping any earlier rotation or shift; the image
		// sits at the top-left.
		matrix.setScale(minScale, minScale);
		updateZoomButtons();
	}

	/**
	 * 图片比屏幕小时居中，比屏幕大时不留空边
	 */
	void center() {
		RectF rect = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
		// Gives the bitmap's bounds after the current transform.
		matrix.mapRect(rect);
		float dx = 0;
		float dy = 0;
		if (rect.width() < displayWidth) {
			// A narrower image is centred. For width 500 in 1000 with left at 100, dx = 250 - 100
			// = 150.
			dx = (displayWidth - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			// A wider image has an edge pulled to the border so no empty strip shows.
			dx = -rect.left;
		} else if (rect.right < displayWidth) {
			dx = displayWidth - rect.right;
		}
		if (rect.height() < displayHeight) {
			dy = (displayHeight - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < displayHeight) {
			dy = displayHeight - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
	}
}
