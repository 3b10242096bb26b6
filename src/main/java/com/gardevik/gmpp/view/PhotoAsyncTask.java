/*
 * Loads an image from a file path on a background thread while a progress dialog is shown. Back on
 * the UI thread it either reports a missing image or puts the bitmap into the ImageView.
 * PhotoActivity then fits and centres the image, and it is rotated by the angle UpdateUI reads
 * from the file.
 */
package com.gardevik.gmpp.view;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.gardevik.gmpp.util.DialogUtil;
import com.gardevik.gmpp.util.ProgressUtil;
import com.gardevik.gmpp.util.UpdateUI;

class PhotoAsyncTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView image;
	private PhotoActivity mPhotoActivity;
	private String filePath;

	public PhotoAsyncTask(PhotoActivity photoActivity, ImageView image) {
		this.mPhotoActivity = photoActivity;
		this.image = image;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Kept in a field because onPostExecute needs the path to read the rotation; execute must
		// be given at least one argument.
		filePath = params[0];
		// 依据path路径获得图片内容
		return UpdateUI.getBitmapOptions(mPhotoActivity, filePath);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		ProgressUtil.dismissProgressDialog();
		if (result == null) {
			// 获取图片为空
			if (mPhotoActivity != null) {
				DialogUtil.showDialogPhotos(mPhotoActivity,
						mPhotoActivity.getString(R.string.userimage_notexist),
						mPhotoActivity.getString(R.string.login_dialogbutton));
			}
		} else {
			if (mPhotoActivity != null && image != null) {
			    //取得图片旋转角度
			    int degree =UpdateUI.readPictureDegree(filePath);
			    Log.d("","degree = "+degree);
				mPhotoActivity.bmp = result;
				image.setImageBitmap(result);
				mPhotoActivity.minZoom();
				mPhotoActivity.center();
				// The rotation is added after minZoom and center, so it turns the already fitted
				// image about the display centre.
				if (degree>0) {
	                mPhotoActivity.matrix.postRotate(degree, mPhotoActivity.displayWidth/2, mPhotoActivity.displayHeight/2);//添加旋转属性
                }
				image.setImageMatrix(mPhotoActivity.matrix);
			}
		}
		// Releases the activity and the view so the finished task holds no references to them.
		image = null;
		mPhotoActivity = null; 
		super.onPostExecute(result);
	}

	// 显示进度条
	@Override
	protected void onPreExecute() {
		// Runs before doInBackground and needs the non-null activity passed to the constructor.
		ProgressUtil.showProgressDialog(mPhotoActivity,
				mPhotoActivity.getString(R.string.group_dialog_wait));
		super.onPreExecute();
	}
}
