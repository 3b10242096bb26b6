/*
 * Draws a download progress bar over a normal ImageView. While appDownloadType equals
 * APP_DOWNLOADING, onDraw stretches the download_process bitmap from the left edge to the pixel
 * width held in process. refleshProcess, the DownloadProssesListener callback, converts a
 * downloaded amount into that width and invalidates the view; leaving the downloading state resets
 * the width to 0.
 */
package com.gardevik.gmpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.view.R;

/**
 * 下载应用状态栏目ImageView继承 用来进度条
 */
public class DownloadImageView extends ImageView implements DownloadProssesListener {
    /**
     * Filled width in pixels, not bytes; refleshProcess sets it from the measured width.
     */
    long process = 0; // 进度条数目
    Context context; // 上下文
    int type; // 类型
    Bitmap imgDownloadProcess; // 应用状态栏显示
    int appDownloadType; // 1 表示正在下载

    public DownloadImageView(Context context) {
        super(context);
        this.context = context;
        // Every constructor decodes the bar bitmap once, and onDraw reuses it.
        imgDownloadProcess = BitmapFactory.decodeResource(this.getResources(), R.drawable.download_process);

    }

    public DownloadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        imgDownloadProcess = BitmapFactory.decodeResource(this.getResources(), R.drawable.download_process);

    }

    public DownloadImageView(Context context, AttributeSet attrs, int defyStyle) {
        super(context, attrs, defyStyle);
        this.context = context;
        imgDownloadProcess = BitmapFactory.decodeResource(this.getResources(), R.drawable.download_process);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getAppDownloadType() == Constants.APP_DOWNLOADING) {

            // 绘制进度条背景
            Rect r = new Rect(0, 0, (int) getProcess(), this.getMeasuredHeight());
            
                // The bitmap is scaled into a rect from x 0 to process at the full measured
                // height, so the bar grows to the right.
                canvas.drawBitmap(imgDownloadProcess, null, r, new Paint());
            
        }
    }

    public long getProcess() {
        return process;
    }

    public void setProcess(long process) {
        this.process = process;
    }

    // 返回控件宽度
    public int getImageWidth() {
        return this.getMeasuredWidth();
    }

    // 返回控件高度
    public int getImageHeight() {
        return this.getMeasuredHeight();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAppDownloadType() {
        return appDownloadType;
    }

    public void setAppDownloadType(int appDownloadType) {
        this.appDownloadType = appDownloadType;
        // Any state other than downloading clears the bar, so the next download starts from 0.
        if(appDownloadType != Constants.APP_DOWNLOADING){
            this.process = 0;
        }
    }

    // 刷新应用进度条目
    // long process 已经下载的数目 int filesize 文件大小
    @Override
    public void refleshProcess(long process, int filesize) {
        Log.d("width", "width position = " + process);
        Log.d("width", "width totalsize = " + filesize);
        Log.d("width", "width = " + ((this.getMeasuredWidth() * process) / (filesize)));
        // Multiplying in long before dividing keeps the ratio from truncating early, e.g. width
        // 300 with 5,000 of 20,000 done gives 1,500,000 / 20,000 = 75 px.
        long scaledProcess = this.getMeasuredWidth() * process;
        Log.d("width", "width measurewidth = " + this.getMeasuredWidth());
        long filledWidth = scaledProcess / (filesize);
        this.setProcess(filledWidth);
        invalidate();
    }

    /**
     * Sets the measured size directly; getImageWidth and refleshProcess read this size until the
     * next measure pass.
     */
    public void setDimisions(int measuredWidth, int measuredHeight) {
        this.setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
