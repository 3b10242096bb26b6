/*
 * Builds a tab button from the tabbuttonlist layout: a title label, an arrow image and a
 * background spliced from left, middle and right pieces. Clicking it switches MainTabActivity to
 * the browser tab. When that tab is already current, the click instead toggles the browser popup
 * through DialogUtil and swaps the arrow image to match. Any touch-down dismisses that popup
 * first. The activity is fetched from ActivityManagerUtil under "MainTabActivity", so it must be
 * registered there before construction.
 */
package com.gardevik.gmpp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.util.DialogUtil;
import com.gardevik.gmpp.util.Util;
import com.gardevik.gmpp.view.MainTabActivity;
import com.gardevik.gmpp.view.R;

/**
 * 这是一个标签页
 */
public class TabButtonList extends RelativeLayout{

	Context context;
	BottomBar bar;
	TextView tv;
	LinearLayout layoutExit;
	ImageButton exitButton;
	MainTabActivity mMainTabActivity;
	LinearLayout mainlayout;
	LinearLayout backgroundlayout;

	public TabButtonList(Context context,
			BottomBar bar) {
		super(context);
		this.context = context;
		this.bar = bar;
		// Must run before addTab, which inflates the layout and builds the background with this
		// activity.
		mMainTabActivity=(MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
		addTab();
	}
	
	public void setTab(String title){
		//设置标题
		if(title.trim().length()>6){
			title=title.trim().substring(0, 6)+"...";
		}
		tv.setText(title);
	}

	public void addTab() {
		mainlayout=(LinearLayout)LayoutInflater.from(mMainTabActivity)
				.inflate(R.layout.tabbuttonlist, null);
		addView(mainlayout);

		tv = (TextView) mainlayout.findViewById(R.id.buttonlist_textview);
		backgroundlayout=(LinearLayout)mainlayout.findViewById(R.id.tabbutton_mainlayout);
		// A new tab starts with the selected background.
		setBackgroundSelectedTab(true);
		mainlayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.dismissPopupWindow();
				// 1 是网页浏览标签的索引
				if (mMainTabActivity.getCurrentTab() != Constants.TAB_BROSWER)
				{
					mMainTabActivity.setCurrentTab(Constants.TAB_BROSWER);
				}
				else  if(mMainTabActivity.getCurrentTab() == Constants.TAB_BROSWER)
				{
					// Already on the browser tab: show the popup with a down arrow if it is
					// hidden, otherwise close it and show an up arrow.
					setBackgroundSelectedTab(true);
					if((!DialogUtil.isWebBrowserPopupShown())&&(mMainTabActivity
							.getCurrentTab() == Constants.TAB_BROSWER))
					{
						setButtonSelected(R.drawable.tab_arrow_down,true);
						DialogUtil.showWebBrowser(mMainTabActivity,
								 TabButtonList.this,R.layout.popup_webrowser,null); 
					}else
					{
						setButtonSelected(R.drawable.tab_arrow_up,true);
						DialogUtil.dismissPopupWebBrowser();
					}
				}
			}
		});
	}
	
	   public void setButtonSelected(int img,boolean isSelected){
           ImageButton  imgbutton=(ImageButton)mainlayout.findViewById(R.id.buttonlist_arrowbutton);
	       imgbutton.setBackgroundResource(img);
		   imgbutton.setSelected(isSelected);
	   }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Close the popup on touch-down, then let RelativeLayout handle the event as usual.
			DialogUtil.dismissPopupWebBrowser();
			break;
		}

		return super.onTouchEvent(event);
	}
	
	public void setBackgroundSelectedTab(boolean isSelected)
	{
		// Later checks override earlier ones. Pads get half the screen width. Phones, 720x1280
		// screens and one model string get the width minus 80, so 720 becomes 640. Screens 1080
		// wide and at least 1600 tall get the full width.
		int tabWidth=200;
		
		if(Constants.DeviceType==Constants.DEVICE_TYPE_PAD)
		{
			tabWidth=Util.getScreenWidth()/2;
		}
		
		if(Constants.DeviceType==Constants.DEVICE_TYPE_PHONE
				||(Util.getScreenWidth()==720&&Util.getScreenHeight()==1280)|| Constants.model.equals("GT-I9220")) {
			tabWidth= Util.getScreenWidth()-80;
		}
		
		if(Util.getScreenWidth()==1080&&Util.getScreenHeight()>=1600){
			tabWidth=Util.getScreenWidth();
		}
		
		if(isSelected)
		{
			backgroundlayout.setBackgroundDrawable(Util.spliceBitmaps(mMainTabActivity, R.drawable.tab_left_selected,
					R.drawable.tab_right_selected, R.drawable.tab_mid_selected, tabWidth));
		}
		else if(Util.getScreenWidth()==1080&&Util.getScreenHeight()>=1600){
			backgroundlayout.setBackgroundDrawable(Util.spliceBitmaps(mMainTabActivity, R.drawable.tab_left_unselected_new,
					R.drawable.tab_right_unselected_new, R.drawable.tab_mid_unselected_new, tabWidth));
		}else
		{
			backgroundlayout.setBackgroundDrawable(Util.spliceBitmaps(mMainTabActivity, R.drawable.tab_left_unselected,
					R.drawable.tab_right_unselected, R.drawable.tab_mid_unselected, tabWidth));
		}
	}

}
