/*
 * Hosts the drawing screen: it loads the image named by the static imgUrl into TuyaView, sizes
 * that view from the screen width and the "proportion" extra, and lets the user change stroke
 * width, undo, restore or finish. Both ways of finishing return result code 5 and echo the
 * caller's "imgCallBack" extra. Saving also puts the drawing's Base64 data into
 * ShortcutBrowser.ImgData, while leaving resets that field.
 */
package com.gardevik.gmpp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

public class TuyaActivity extends Activity {

    private TuyaView tuyaView = null;
    SeekBar paintSeek;
    PopupWindow paintWin;
    PaintShowView paintShowView;
    private  String imgCallBack = null;
    private String proportion = null;
    /**
     * Read in onCreate, so the caller must set it before starting this activity.
     */
    public static String imgUrl;
    @SuppressLint("InlinedApi") @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tuya);
        tuyaView = (TuyaView) this.findViewById(R.id.myTuyaView);
        
        //画笔设置
        LayoutInflater inflater = LayoutInflater.from(this);
        View paintView = inflater.inflate(R.layout.tuyapaint, null, true);
        // Focusable popup holding the stroke preview and the SeekBar, full width and as tall as
        // its content.
        paintWin = new PopupWindow(paintView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
        
        //设置背景透明
        ColorDrawable dw = new ColorDrawable(0x00000000);
        paintWin.setBackgroundDrawable(dw);
        
        paintShowView = (PaintShowView)paintView.findViewById(R.id.paintShowView);
        paintSeek = (SeekBar) paintView.findViewById(R.id.paintSeekBar);
        paintSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Stroke width is the SeekBar progress plus 10, so progress 0 gives 10 and 50
                // gives 60; the preview and the canvas get the same value.
                int paintWidth = progress+10;
                paintShowView.setPaintWidth(paintWidth);
                tuyaView.setPaintWidth(paintWidth);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                
            }
        });
        Intent intent = getIntent(); //获取之前的intent对象
        String imgUrl = TuyaActivity.imgUrl;
        proportion = intent.getStringExtra("proportion");
        imgCallBack = intent.getStringExtra("imgCallBack");
        tuyaView.setInitImgUrl(imgUrl);  //启动方法
        
        //获取屏幕参数
        WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        
        //设置图片涂鸦模块大小
        int tuwidth = display.getWidth();
        // View height is the screen width times the proportion extra, e.g. 720 px with "0.75"
        // gives 540 px; the cast truncates any fraction.
        int tuheigth = (int)(tuwidth*Double.valueOf(proportion));
        LinearLayout.LayoutParams lp  = (LinearLayout.LayoutParams) tuyaView.getLayoutParams();
        lp.height = tuheigth;
        tuyaView.setLayoutParams(lp);
    }
    //显示画笔设置
    public void showPaintSetting(View v){
        // Shows the stroke popup under the tapped view, shifted 30 px down.
        paintWin.showAsDropDown(v, 0, 30);
    }
    
    //恢复全部
    public void reDraw(View v){
        tuyaView.redraw();
    }
    //撤销
    public void undraw(View v){
        tuyaView.undraw();
    }
    //返回
    public void backPage(View v){
        Intent intent = new Intent();
        ShortcutBrowser.ImgData = "";
        intent.putExtra("imgCallBack",imgCallBack);
        // Same result code as saveTuya; only ImgData differs between leaving and saving.
        setResult(5,intent);
        finish();
    }
    //返回键：与返回按钮相同，网页的回调照样得到结果
    @Override
    public void onBackPressed() {
        // Sends the hardware back key through backPage so the caller still receives a result.
        backPage(null);
    }
    //保存
    public void saveTuya(View v){
        String tuyaData = tuyaView.getBase64Data();
        Intent intent = new Intent();
        // The image data goes into a static field, and only the callback name travels in the
        // result Intent.
        ShortcutBrowser.ImgData = tuyaData;
        intent.putExtra("imgCallBack",imgCallBack);
        setResult(5,intent);
        finish();
    }
}
