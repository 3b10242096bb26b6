/*
 * Holds UI helpers behind a shared instance. Backgrounds are themed from per-user values in the
 * "im" SharedPreferences, and a reusable title bar is built. Bitmap helpers decode and downscale
 * images, read EXIF rotation, and label dates relative to today. Theming flows setTitleBar →
 * setTitle → setBackground → getImgId → getState, and setBackground's -1 case goes on through
 * setUIBg to getZoomBitmap, which scales the image to the screen. The static bitmap and date
 * helpers need no instance. onDestory clears the shared instance, and newInstance rebuilds it.
 */
package com.gardevik.gmpp.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.view.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UpdateUI {

	/**
	 * Created eagerly; newInstance only rebuilds it after onDestory has cleared it.
	 */
	private static UpdateUI mInstance = new UpdateUI();

	public static synchronized UpdateUI newInstance() {
		if (mInstance == null) {
			mInstance = new UpdateUI();
		}
		return mInstance;
	}

	/**
	 * id from theme
	 * 
	 * @param context
	 * @param imgName
	 * @param type
	 * @return
	 */
	private int getImgId(Context context, String imgName, String type) {
		// Returns -1 when the stored state is not an integer, which setBackground treats as a
		// saved file path. Otherwise getIdentifier returns 0 when no drawable has the built name.
		int img_id = -1;
		try {
			int state = Integer.parseInt(getState(context, type));
			// Title bar state 1 or 2 adds "_2" or "_3" (state 2 turns "splash_normal" into
			// "splash_normal_3"). The talk background appends the number itself (state 3 gives
			// "theme_talkbag3"). Bubbles change only for state 1.
			if (type.equals("theme_titlebarset")) {
				switch (state) {
				case 0:
					break;
				case 1:
					imgName = imgName + "_2";
					break;
				case 2:
					imgName = imgName + "_3";
					break;
				}

			} else if(type.equals("theme_talkbagset")){
				imgName = imgName + state;
			}else if (type.equals("theme_talkbubbleset")) {
				switch (state) {
				case 1:
					imgName = imgName + "_2";
					break;
				}
			}

			img_id = context.getResources().getIdentifier(imgName,
					"drawable", context.getPackageName());

		} catch (NumberFormatException e) {
		}
		return img_id;
	}

	/**
	 * Only the listed drawable IDs and -1 are handled; any other imgid leaves the view unchanged.
	 * The four title bar button backgrounds are applied as given, with no theme lookup.
	 */
	public void setBackground(Context context, View view, int imgid) {
		int id;
		switch (imgid) {
		case R.drawable.splash_normal:
			id = getImgId(context, "splash_normal", "theme_titlebarset");
			view.setBackgroundResource(id);
			break;
		case R.drawable.titlebar_button_background1:
			view.setBackgroundResource(imgid);
			break;
		case R.drawable.titlebar_button_background2:
			view.setBackgroundResource(imgid);
			break;
		case R.drawable.titlebar_button_background3:
			view.setBackgroundResource(imgid);
			break;
		case R.drawable.titlebar_button_background4:
			view.setBackgroundResource(imgid);
			break;
		case -1:
			int bgId = getImgId(context, "theme_talkbag", "theme_talkbagset");
			// A found drawable is scaled to the screen, and setUIBg needs an Activity here. A
			// result of 0 means the themed name has no drawable, so the plain frame colour is
			// used.
			if (bgId != 0 && bgId != -1)
				setUIBg((Activity) context, bgId, null, view);
			else if (bgId == 0)
				view.setBackgroundResource(R.color.frame_background);
			else if (bgId == -1) {
				// A non-numeric preference is read back as an image path and used only if that
				// file exists.
				String path = getState(context, "theme_talkbagset");
				File file = new File(path);
				if (file.exists())
					setUIBg((Activity) context, 0, path, view);
				else
					view.setBackgroundResource(R.color.frame_background);
			}
			break;
		}

	}

	public Drawable getDrawable(Activity context, String path) {
		BitmapDrawable drawable = null;
		try {
			drawable = new BitmapDrawable(BitmapFactory.decodeFile(path));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return drawable;
	}

	private static String getState(Context context, String key) {
		// Keys are scoped per user: "theme_titlebarset" for user 42 reads "theme_titlebarset_42".
		// A null context or an absent key yields "0", the default theme.
		String state = "0";
		if (context != null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(
					"im", Context.MODE_PRIVATE);
			state = sharedPreferences.getString(key + "_"
					+ Constants.currentUserid, "0");
		}
		return state;
	}

	/**
	 * 设置titlebar的公共方法
	 * 
	 * @param context
	 * @param mainlayoutID
	 *            0:使用窗口自定义标题栏，否则将titlebar插入该布局
	 * @param buttonBgId
	 *            未使用
	 * @param left_button
	 *            null 表示没有这个左button
	 * @param title_textView
	 *            null 表示没有中间部分，文字
	 * @param right_button
	 *            null 表示没这个右button
	 * 
	 * @param leftListener
	 *            null 左button触发事件
	 * @param rightListener
	 */

	public void setTitleBar(Activity context, int mainlayoutID, int buttonBgId,
			String left_button, String title_textView, String right_button,
			View.OnClickListener leftListener, View.OnClickListener rightListener) {
		setTitle(context, mainlayoutID, buttonBgId, left_button, title_textView,
				right_button, leftListener, rightListener);

	}

	private void setTitle(Activity context, int mainlayoutID, int buttonBgId,
			String left_button, String title_textView, String right_button,
			View.OnClickListener leftListener, View.OnClickListener rightListener) {

		LayoutInflater inflater = LayoutInflater.from(context);// 获取调用资源

		RelativeLayout mTitlebar_linearLayout;
		// This branch relies on the activity having requested Window.FEATURE_CUSTOM_TITLE before
		// its content view was set.
		if (mainlayoutID == 0) {// 使用窗口自定义标题栏
			context.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.titlebar);// 自定义title
			mTitlebar_linearLayout = (RelativeLayout) context
					.findViewById(R.id.titlebar_linearLayout);

		} else {

			// Inflated without a parent, so it is sized here to the full screen width.
			mTitlebar_linearLayout = (RelativeLayout) inflater.inflate(
					R.layout.titlebar, null);// 获取titlebar的布局

			// 获取屏幕宽度，并设置titlebar的宽度
			DisplayMetrics dm = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(dm);
			RelativeLayout.LayoutParams titlebar_Params = new RelativeLayout.LayoutParams(
					dm.widthPixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
			mTitlebar_linearLayout.setLayoutParams(titlebar_Params);
			mTitlebar_linearLayout.setVisibility(View.VISIBLE);
		}
		LinearLayout mainLayout = (LinearLayout) context
				.findViewById(mainlayoutID);
		// 主布局存在时插入titlebar
		if (mainLayout != null) {
			mainLayout.addView(mTitlebar_linearLayout);// 将动态获取的titlebar插入主布局
			setBackground(context, mainLayout,
					R.drawable.splash_normal);
		} else {
			setBackground(context, mTitlebar_linearLayout,
					R.drawable.splash_normal);
		}
		Button mLeft_button;// 左侧按钮
		TextView mTitle_textView;// title显示文字
		Button mRight_button;// 右侧按钮
		// These are looked up through the activity, so they resolve only once the title bar is
		// part of its view hierarchy.
		mLeft_button = (Button) context.findViewById(R.id.left_button);
		mTitle_textView = (TextView) context.findViewById(R.id.title_textView);
		mRight_button = (Button) context.findViewById(R.id.right_button);

		// mLeft_button处理
		if (left_button != null) {
			mLeft_button.setVisibility(View.VISIBLE);
			mLeft_button.setText(left_button);
			setBackground(context, mLeft_button,
					R.drawable.titlebar_button_background3);
		}
		// Listeners are attached even when the matching label is null.
		if (leftListener != null) {
			mLeft_button.setOnClickListener(leftListener);
		}

		// title_textView处理
		if (title_textView != null) {
			mTitle_textView.setText(title_textView);
			mTitle_textView.setVisibility(TextView.VISIBLE);
		} else {
			// INVISIBLE keeps the title's space, so the buttons keep their positions.
			mTitle_textView.setVisibility(TextView.INVISIBLE);
		}

		// mRight_button处理
		if (right_button != null) {
			mRight_button.setVisibility(View.VISIBLE);
			mRight_button.setText(right_button);
			setBackground(context, mRight_button,
					R.drawable.titlebar_button_background1);
		}
		if (rightListener != null) {
			mRight_button.setOnClickListener(rightListener);
		}
	}

	/**
	 * 改变ui的背景等
	 * 
	 * @param context
	 * @param img_id
	 * @param img_path
	 * @param view
	 */
	public void setUIBg(Activity context, int img_id, String img_path, View view) {
		BitmapDrawable bd = new BitmapDrawable(getZoomBitmap(context, img_id,
				img_path));
		// CLAMP repeats the edge pixels wherever the view is larger than the bitmap.
		bd.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		view.setBackgroundDrawable(bd);
	}

	private Bitmap getZoomBitmap(Activity context, int img_id, String img_path) {
		Bitmap oldBitmap = null;
		// 获取屏幕尺寸
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		// The height keeps an 80 pixel reduction for every image except login_layout_bg1.
		int screenHeight = dm.heightPixels - 80;
		if (img_id == R.drawable.login_layout_bg1)
			screenHeight = dm.heightPixels;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass decodes bounds only, filling outWidth and outHeight without allocating
		// pixels.
		options.inJustDecodeBounds = true;
		if (img_path != null) {
			oldBitmap = BitmapFactory.decodeFile(img_path, options);
		} else {
			oldBitmap = BitmapFactory.decodeResource(context.getResources(),
					img_id, options);
		}
		options.inTempStorage = new byte[1024 * 1024];
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPurgeable = true;
		options.inInputShareable = true;
		int h = options.outHeight;
		int w = options.outWidth;
		// The sample size is the larger of the two ratios to half the screen. Example: 2000x3000
		// on a 1080x1920 screen (height 1840) gives 2000/540 = 3 and 3000/920 = 3, so be = 3.
		int beWidth = w / (screenWidth / 2);
		int beHeight = h / (screenHeight / 2);
		int be = 0;
		if (beWidth < beHeight) {
			be = beHeight;
		} else {
			be = beWidth;
		}
		// An image smaller than half the screen gives 0, which is raised to 1, meaning no
		// subsampling.
		if (be <= 0) {
			be = 1;
		}
		options.inSampleSize = be;
		if (img_path != null) {
			oldBitmap = BitmapFactory.decodeFile(img_path, options);
		} else {
			oldBitmap = BitmapFactory.decodeResource(context.getResources(),
					img_id, options);
		}
		if (oldBitmap == null)
			return null;
		int bmWidth = oldBitmap.getWidth();
		int bmHeight = oldBitmap.getHeight();
		Matrix matrix = new Matrix();
		// Width and height scale independently, so the result exactly fills screenWidth x
		// screenHeight and may change the aspect ratio.
		float scaleWidth = (float) screenWidth / bmWidth;
		float scaleHeight = (float) screenHeight / bmHeight;
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newBitmap = Bitmap.createBitmap(oldBitmap, 0, 0, bmWidth,
				bmHeight, matrix, true);
		// createBitmap can return its source unchanged, and recycling it then would destroy the
		// result; hence the identity check.
		if (oldBitmap != newBitmap)
			oldBitmap.recycle();
		return newBitmap;
	}

	public static int bmWidth, bmHeight;

	/**
	 * 切圆角
	 * 
	 * @param bitmap
	 * @return
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		// 计算图片的边缘
		Bitmap output = null;
		// Draws an opaque rounded rectangle of radius 8 as a mask, then draws the source with
		// SRC_IN so only pixels inside the mask survive. On any exception the source is returned
		// unchanged.
		try {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(output);

			final int color = 0xff000000;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight()));
			final float roundPx = 8;

			paint.setAntiAlias(true);
			// Clears the canvas to fully transparent, so the corners outside the mask stay empty.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			final Rect src = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());

			canvas.drawBitmap(bitmap, src, rect, paint);
		} catch (Exception e) {
			output = bitmap;
		}
		return output;
	}

	public static Bitmap getBitmapOptions(Activity context, String image_path) {
		// Decodes in two passes: bounds first, then a sampled RGB_565 decode, followed by a JPEG
		// round trip. An IOException is printed, and whatever b holds at that point, possibly
		// null, is returned.
		int WIDTH = Util.getScreenWidth();
		int HEIGHT = Util.getScreenHeight();
		int ROUNDW = WIDTH / 2;
		int ROUNDH = HEIGHT / 2;
		Bitmap b = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			o.inPreferredConfig = Bitmap.Config.ARGB_4444;
			o.inPurgeable = true;
			o.inInputShareable = true;
			FileInputStream fis = new FileInputStream(new File(image_path));
			b = BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = 1;
			// The scale is 2 to the power round(log(ROUNDW / longest side) / log(0.4)). Only
			// ROUNDW appears, even when the height triggered the check. Example: ROUNDW 540 and
			// longest side 4000 give -2.00 / -0.92 = 2.19, rounded to 2, so scale is 4.
			if (o.outHeight > ROUNDH || o.outWidth > ROUNDW)
				scale = (int) Math.pow(
						2,
						(int) Math.round(Math.log(ROUNDW
								/ (double) Math.max(o.outHeight, o.outWidth))
								/ Math.log(0.4)));

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inPreferredConfig = Bitmap.Config.RGB_565;
			o2.inPurgeable = true;
			o2.inInputShareable = true;
			o2.inSampleSize = scale;
			fis = new FileInputStream(new File(image_path));
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
			if (b != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The returned bitmap comes from this quality-50 JPEG re-encode, so it carries
				// compression artefacts.
				b.compress(Bitmap.CompressFormat.JPEG, 50, baos);
				byte[] data = baos.toByteArray();
				BitmapFactory.Options options = new BitmapFactory.Options();
				b = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPurgeable = true;
				options.inJustDecodeBounds = false;
				options.inSampleSize = scale;

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return b;
	}

	/**
	 * 读取图片属性：旋转的角度
	 * 
	 * @param path
	 *            图片绝对路径
	 * @return degree旋转的角度
	 */
	public static int readPictureDegree(String path) {
		// An unreadable file yields 0. Only the three plain rotation tags map to angles, so
		// flipped or transposed orientations also give 0.
		int degree = 0;

		ExifInterface exifInterface = null;
		try {
			exifInterface = new ExifInterface(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (exifInterface == null) {
			return degree;
		}
		int oritentation = exifInterface.getAttributeInt(
				ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		switch (oritentation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degree = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degree = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degree = 270;
			break;
		default:
			break;
		}
		return degree;
	}

	/**
	 * The parse pattern follows the separator. ms is the time since local midnight, so an age
	 * below ms is today, below ms plus a day is yesterday, and below ms plus two days is the day
	 * before. Older dates get the date alone. Example at 10:00 (ms 36,000,000): an entry from
	 * 22:00 the previous evening is 43,200,000 ms old, past ms but under ms + 86,400,000, so it is
	 * yesterday. Future times count as today, and any failure returns null.
	 */
	public static String parseDate(String createTime) {
		try {
			SimpleDateFormat sdf;
			if (createTime.contains("/"))
				sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			else
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			long create = sdf.parse(createTime).getTime();
			Calendar now = Calendar.getInstance();
			long ms = (now.get(Calendar.HOUR_OF_DAY) * 3600
					+ now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)) * 1000;
			long ms_now = now.getTimeInMillis();
			if (ms_now - create < ms) {
				return "今天  ";
			} else if (ms_now - create < ms + 24 * 3600 * 1000) {
				return "昨天  ";
			} else if (ms_now - create < ms + 24 * 3600 * 1000 * 2) {
				return "前天  ";
			}
			return formatDate("yyyy-MM-dd ", createTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	public static String formatDate(String format, String dateString) {
		SimpleDateFormat sdf;
		// The input pattern is chosen by "/" in either argument, while the output follows format.
		// parseDate passes "yyyy-MM-dd ", which keeps only the date and a trailing space.
		if (format.contains("/") || dateString.contains("/"))
			sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		else
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		SimpleDateFormat sdf2 = new SimpleDateFormat(format);
		Date date = null;
		try {
			date = sdf.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return sdf2.format(date);
	}

	/**
	 * Clearing the static instance makes the next newInstance call build a fresh one.
	 */
	public void onDestory() {
		if (mInstance != null)
			synchronized (mInstance) {
				mInstance = null;
			}
	}

	/**
	 * 根据指定的图像路径和大小来获取缩略图 此方法有两点好处： 1.
	 * 使用较小的内存空间，第一次获取的bitmap实际上为null，只是为了读取宽度和高度，
	 * 第二次读取的bitmap是根据比例压缩过的图像，第三次读取的bitmap是所要的缩略图。 2.
	 * 缩略图对于原图像来讲没有拉伸，这里使用了工具ThumbnailUtils，使 用这个工具生成的图像不会被拉伸。
	 * 
	 * @param imagePath
	 *            图像的路径
	 * @param width
	 *            指定输出图像的宽度
	 * @param height
	 *            指定输出图像的高度
	 * @return 生成的缩略图
	 */
	public static Bitmap getImageThumbnail(String imagePath, int width,
			int height) {
		// Unlike getZoomBitmap, the smaller ratio is used, so the decoded image stays at least as
		// large as the target on one side. Example: 4000x3000 to 200x200 gives ratios 20 and 15,
		// so be = 15.
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// 获取这个图片的宽和高，注意此处的bitmap为null
		bitmap = BitmapFactory.decodeFile(imagePath, options);
		options.inJustDecodeBounds = false; // 设为 false
		// 计算缩放比
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		int h = options.outHeight;
		int w = options.outWidth;
		int beWidth = w / width;
		int beHeight = h / height;
		int be = 0;
		if (beWidth < beHeight) {
			be = beWidth;
		} else {
			be = beHeight;
		}
		if (be <= 0) {
			be = 1;
		}
		options.inSampleSize = be;
		// 重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为 false

		bitmap = BitmapFactory.decodeFile(imagePath, options);
		// 利用ThumbnailUtils来创建缩略图，这里要指定要缩放哪个Bitmap对象
		if (w >= width)
			w = width;
		if (h >= height)
			h = height;

		bitmap = ThumbnailUtils.extractThumbnail(bitmap, w, h,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

}
