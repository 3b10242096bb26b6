/*
 * Binds a list of string-keyed maps to freshly inflated menu-item views: each map can supply a
 * name, an optional url, a numeric badge count, an item type, an install flag and an image url.
 * getView chooses a styling routine by comparing the layout resource id given at construction
 * against known menu layouts, then fills the badge, name and url views. It hands each image view,
 * with its url and item type, to the registered ImageLoaderCallback. setImageLoadedListener must
 * be called before the first getView, and the context must be an Activity. onDestroy recycles
 * stored bitmaps and drops all references, after which the adapter has no list to serve.
 */
package com.gardevik.gmpp.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.service.ImageLoaderCallback;
import com.gardevik.gmpp.util.Util;
import com.gardevik.gmpp.util.XmlUtil;
import com.gardevik.gmpp.view.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainBaseAdapter extends BaseAdapter{
	/**
	 * Public so callers can read row data. The constructor replaces this empty list with the
	 * caller's list by reference, so addList and onDestroy change the caller's list too.
	 */
	public List<Map<String, Object>> mDataList = new ArrayList<Map<String, Object>>();

	private LayoutInflater mLayoutInflater;
	/**
	 * Inflated for every row. getView also compares it with main_menu_item and
	 * mainmenuitem_dynamic to pick a styling routine; any other id uses the last branch.
	 */
	private int mlayoutId;
	private List<Integer> mViewIds = new ArrayList<Integer>();
	private Context mContext;
	/**
	 * getView calls this for every row without a null check, so it must be set before the list is
	 * first drawn.
	 */
	private ImageLoaderCallback mImageLoaderCallback;

	// 构造函数
	public MainBaseAdapter(Context context, int layoutId, List<Integer> viewIds, List<Map<String, Object>> dataList) {
		// The context must be an Activity, because getView casts it for XmlUtil.setLayoutParam.
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mlayoutId = layoutId;
		mViewIds = viewIds;
		mDataList = dataList;
	}

	public void setImageLoadedListener(ImageLoaderCallback imageLoaderCallback){
		mImageLoaderCallback = imageLoaderCallback;
	}
	/**
	 * Only appends to the list. A list already on screen shows the new row after the caller calls
	 * notifyDataSetChanged.
	 */
	public void addList(Map<String, Object> map) {
		mDataList.add(map);
	}

	/**
	 * Recycles each bitmap stored under "scaleBitmap", then clears and nulls every reference. A
	 * second call finds the fields already null and does nothing more.
	 */
	public void onDestroy() {
		if (mDataList != null) {
			for (Map<String, Object> map : mDataList) {
				// Maps without a "scaleBitmap" entry, and null maps, are skipped. After recycle a
				// bitmap can no longer be drawn, so call this only when no row is still shown.
				if (map != null && map.get("scaleBitmap") != null) {
					Bitmap bitmap = (Bitmap) map.get("scaleBitmap");
					bitmap.recycle();
				}
			}
			mDataList.clear();
			mDataList = null;
		}

		mLayoutInflater = null;
		mlayoutId = 0;
		if (mViewIds != null) {
			mViewIds.clear();
			mViewIds = null;
		}
		mContext = null;
		mImageLoaderCallback = null;
	}

	@Override
	public int getCount() {
		// Reads the list directly, so it must not run after onDestroy has set the list to null.
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the row map; callers read row data through
		// mDataList.get(position).
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		// convertView is ignored and a new view is inflated on every call, so no styling carries
		// over from a recycled row.
		view = mLayoutInflater.inflate(mlayoutId, null);

		// 根据不同的mlayoutId设置不同的布局。
		if (mlayoutId == R.layout.main_menu_item && view != null) {
			TextView office_list_num = (TextView) view.findViewById(R.id.office_list_num);
			// num stays 0 when "num" is missing or is not an integer: the NullPointerException
			// from toString and the NumberFormatException are both swallowed.
			int num = 0;
			try {
				num = Integer.parseInt(mDataList.get(position).get("num").toString());
			} catch (Exception e) {
			}
			// Counts of zero or below hide the badge. Larger counts are shown, capped as text: 42
			// shows "42", 150 shows "99+".
			if (num <= 0) {
				office_list_num.setVisibility(View.GONE);
			} else {
				office_list_num.setVisibility(View.VISIBLE);
				String strNum = "" + num;
				if (num > 99) {
					strNum = "99+";
				}
				office_list_num.setText(strNum);

			}

			// Device types other than pad and phone keep the padding from the layout XML.
			if (Constants.DeviceType == Constants.DEVICE_TYPE_PAD) {
				LinearLayout layout = (LinearLayout) view.findViewById(R.id.menu_item_layout2);
				layout.setPadding(0, 20, 30, 0);
			} else if (Constants.DeviceType == Constants.DEVICE_TYPE_PHONE) {
				LinearLayout layout = (LinearLayout) view.findViewById(R.id.menu_item_layout2);
				layout.setPadding(0, 10, 0, 0);
			}

			// Only rows that carry an itemtype restyle the badge here.
			if (mDataList.get(position).get("itemtype") != null) {
				int type = Integer.parseInt(mDataList.get(position).get("itemtype").toString());
				if(type==Constants.ICON_MENU)
				{
				    
				    // When hasInstalled is absent, the badge keeps the count text and visibility
				    // set above.
				    if (mDataList.get(position).get("hasInstalled") != null)
				    {
					// Boolean.parseBoolean is true only for "true" in any letter case, so a value
					// such as "yes" or "1" counts as not installed.
					boolean hasinstalled=Boolean.parseBoolean(mDataList.get(position).get("hasInstalled").toString()) ;
					 if(!hasinstalled)
					 {
					    //not install.
					     if(Constants.DeviceType==Constants.DEVICE_TYPE_PHONE)
					     {
						 office_list_num.setText(mContext.getString(R.string.not_install));
						 office_list_num.setBackgroundResource(R.drawable.office_list_installbg);
						 LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(82,32);     
						 lp.gravity=Gravity.TOP;
						 office_list_num.setLayoutParams(lp);
					     }
					     else if(Constants.DeviceType==Constants.DEVICE_TYPE_PAD&&Util.getScreenWidth()!=720&&Util.getScreenHeight()!=1280)
					     {
						 office_list_num.setText(mContext.getString(R.string.not_install));
						 office_list_num.setBackgroundResource(R.drawable.office_list_installbg);
						 LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(82, 32);
						 lp.gravity=Gravity.TOP;
						 lp.topMargin=5;
						 if (Util.getScreenHeight()==1024){
						     lp.rightMargin = 26;
						 }else{
						     lp.rightMargin = 23;
						 }
						 office_list_num.setLayoutParams(lp);
					     }
					     else{
						 office_list_num.setText(mContext.getString(R.string.not_install));
						 office_list_num.setBackgroundResource(R.drawable.office_list_installbg);
						 LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(82, 32);
						 lp.gravity=Gravity.TOP;
						 lp.rightMargin = 20;
						 office_list_num.setLayoutParams(lp);
					     }
					     // This is needed because a row whose num is 0 had its badge hidden above,
					     // and the not-installed label must show whatever the count.
					     office_list_num.setVisibility(View.VISIBLE);

					 }
					 else
					 {
					    //has install.
					     office_list_num.setVisibility(View.GONE);
					 }
					
				    }
				    
				    
				}else{

					LinearLayout.LayoutParams lp;
					// Non-ICON_MENU rows get the wider background for "99+" and a square one
					// otherwise. LayoutParams sizes and margins are raw pixels.
					if (num > 99) {
						office_list_num
								.setBackgroundResource(R.drawable.office_list_numbg1);
						lp = new LinearLayout.LayoutParams(52, 32);

					} else {
						office_list_num
								.setBackgroundResource(R.drawable.office_list_numbg);
						lp = new LinearLayout.LayoutParams(32, 32);

					}
					
					// On phones a "99+" badge is 52 px wide and gets a smaller right margin (11)
					// than the 32 px badge (15).
					if (Constants.DeviceType == Constants.DEVICE_TYPE_PHONE) {
						
						if(num>99){
							lp.setMargins(0, 0, 11, 0);
						}
						else{

							lp.setMargins(0, 0, 15, 0);
						}
						
					}
					
					if (Constants.DeviceType == Constants.DEVICE_TYPE_PAD) {
						lp.setMargins(0, 5, 40, 0);
					}
					
					office_list_num.setLayoutParams(lp);


				   
				}
				
			}

			TextView textName = (TextView) view.findViewById(R.id.office_list_name);
			
			String name = mDataList.get(position).get("name").toString();
			// Smaller name text on a 720x1280 screen or on one specific device model string.
			if((Util.getScreenWidth() == 720 && Util.getScreenHeight() == 1280) || Constants.model.equals("GT-I9220")){
				textName.setTextSize(10);
			}
			
			// Names of 13 or more characters are cut to their first 7 plus "...". For example, a
			// 15-character name shows 10 characters, trimmed and stripped of CR and LF. Shorter
			// names are shown unchanged, line breaks included.
			if(name.length() >= 13 ){
				name = name.substring(0, 7) + "...";
				name = name.trim().replace("\r", "").replace("\n", "");
				// Only a 600x1024 screen gets the wider left padding for truncated names.
				if((Util.getScreenWidth() == 600 && Util.getScreenHeight() == 1024)){
					textName.setPadding(15, 0, 0, 0);
				}else {
					textName.setPadding(2, 0, 0, 0);
				}
			}else{
				textName.setPadding(2, 0, 0, 0);
			}
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < name.length();i++){
				sb.append(name.charAt(i));
				if(i == 4){
					sb.append("\n");//第5个字符后换行
				}
				
			}
			
			textName.setText(name);

			TextView textUrl = (TextView) view.findViewById(R.id.office_list_url);
			// A missing url leaves the view's text as inflated.
			Object url = mDataList.get(position).get("url");
			if (url != null) {
				textUrl.setText(String.valueOf(url));
			}
            ImageView office_list_img = (ImageView) view.findViewById(R.id.office_list_img);
            
			// A missing img_url is passed to the callback as null, so the callback must handle
			// null.
			String img_url=null;
			if (mDataList.get(position).get("img_url")!=null){
				img_url=mDataList.get(position).get("img_url").toString();
			}
			 // Every row must carry a parseable itemtype, because it is parsed here without the
			 // null check used for the badge above.
			 mImageLoaderCallback.imageLoaded(img_url, office_list_img, Integer.parseInt(mDataList.get(position).get("itemtype").toString()));
			
			// The parents of the image and badge views must be LinearLayouts, or these casts throw
			// ClassCastException.
			XmlUtil.setLayoutParam((Activity) mContext, office_list_img, "image", 0, 0);
			XmlUtil.setLayoutParam((Activity) mContext, (LinearLayout)office_list_img.getParent(), "image_layout", 0, 50);
			XmlUtil.setLayoutParam((Activity) mContext, (LinearLayout)office_list_num.getParent(), "image_layout", 0, 50);
		}else if (mlayoutId == R.layout.main_menu_item && view != null) {
			// 条件与上一分支相同，此分支不会执行
			TextView office_list_num = null;
			if (view != null && view.findViewById(R.id.office_list_num) != null) {
				office_list_num = (TextView) view.findViewById(R.id.office_list_num);
			}
			int num = 0;
			try {
				num = Integer.parseInt(mDataList.get(position).get("num").toString());
			} catch (Exception e) {
			}
			if (num <= 0) {
				if (office_list_num != null) {
					office_list_num.setVisibility(View.GONE);
				}

			} else {
				if (office_list_num != null) {
					office_list_num.setVisibility(View.VISIBLE);
					String strNum = "" + num;
					if (num > 99) {
						strNum = "99+";
					}
					office_list_num.setText(strNum);
				}
			}

			LinearLayout layout = (LinearLayout) view.findViewById(R.id.menu_item_layout2);
			layout.setPadding(0, 20, 0, 0);

			if (mDataList.get(position).get("itemtype") != null) {
				int type = Integer.parseInt(mDataList.get(position).get("itemtype").toString());
				if(type==Constants.ICON_MENU)
				{
				    
				    if (mDataList.get(position).get("hasInstalled") != null)
				    {
					boolean hasinstalled=Boolean.parseBoolean(mDataList.get(position).get("hasInstalled").toString()) ;
					 if(!hasinstalled)
					 {
					    //not install.
					    office_list_num.setText(mContext.getString(R.string.not_install));
					    office_list_num.setBackgroundResource(R.drawable.office_list_installbg);
					    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(82,32);     
					    lp.gravity=Gravity.TOP | Gravity.RIGHT;
					    lp.topMargin=3;
					    office_list_num.setLayoutParams(lp);
					    office_list_num.setVisibility(View.VISIBLE);
					    office_list_num.setTextSize(11);
					 }
					 else
					 {
					    //has install.
					     office_list_num.setVisibility(View.GONE);
					 }
					
				    }
				    
				    
				}else{
				      LinearLayout.LayoutParams lp;
				      if (num > 99) {
				          	office_list_num.setBackgroundResource(R.drawable.office_list_numbg1);
					  lp = new LinearLayout.LayoutParams(52, 32);
				      } else {
				          	office_list_num.setBackgroundResource(R.drawable.office_list_numbg);
					  lp = new LinearLayout.LayoutParams(36, 36);
				      }
					lp.topMargin=3;
					office_list_num.setTextSize(11);
					office_list_num.setLayoutParams(lp);
   
				}
				
			}

			TextView textName = (TextView) view.findViewById(R.id.office_list_name);
			String name = mDataList.get(position).get("name").toString();
			

			if (name.length() >= 10) {
				name = name.substring(0, 8) + "...";
			}
			textName.setPadding(2, 0, 0, 0);
			textName.setText(name.trim().replace("\r", "").replace("\n", ""));

			TextView textUrl = (TextView) view.findViewById(R.id.office_list_url);
			Object url = mDataList.get(position).get("url");
			if (url != null) {
				textUrl.setText(String.valueOf(url));
			}
            ImageView office_list_img = (ImageView) view.findViewById(R.id.office_list_img); 
            
			String img_url=null;
			if (mDataList.get(position).get("img_url")!=null){
				img_url=mDataList.get(position).get("img_url").toString();
			}
			
				 mImageLoaderCallback.imageLoaded(img_url, office_list_img, Integer.parseInt(mDataList.get(position).get("itemtype").toString()));
			XmlUtil.setLayoutParam((Activity) mContext, office_list_img, "image", 0, 0);
			XmlUtil.setLayoutParam((Activity) mContext, (LinearLayout)office_list_img.getParent(), "image_layout", 0, 50);
			if (office_list_num != null) {
				XmlUtil.setLayoutParam((Activity) mContext, (LinearLayout)office_list_num.getParent(), "image_layout", 0, 50);
			}
		} else if (mlayoutId == R.layout.mainmenuitem_dynamic && view != null) {
			// office_list_num is null when the layout lacks that view. The count code checks for
			// this, but the itemtype code below does not, so rows with an itemtype need the view
			// present.
			TextView office_list_num = null;
			if (view != null && view.findViewById(R.id.office_list_num) != null) {
				office_list_num = (TextView) view.findViewById(R.id.office_list_num);
			}
			int num = 0;
			try {
				num = Integer.parseInt(mDataList.get(position).get("num").toString());
			} catch (Exception e) {

			}
			if (num <= 0) {
				if (office_list_num != null) {
					office_list_num.setVisibility(View.GONE);
				}

			} else {
				if (office_list_num != null) {
					office_list_num.setVisibility(View.VISIBLE);
					String strNum = "" + num;
					if (num > 99) {
						strNum = "99+";
					}
					office_list_num.setText(strNum);
				}
			}
			
			if (mDataList.get(position).get("itemtype") != null) {
				int type = Integer.parseInt(mDataList.get(position).get("itemtype").toString());
				if(type==Constants.ICON_MENU)
				{
				    
				    if (mDataList.get(position).get("hasInstalled") != null)
				    {
					boolean hasinstalled=Boolean.parseBoolean(mDataList.get(position).get("hasInstalled").toString()) ;
					 if(!hasinstalled)
					 {
					    //not install.
					    office_list_num.setText(mContext.getString(R.string.not_install));
					    // No LayoutParams are set for the not-installed label in this layout, so
					    // it keeps the XML size and position.
					    office_list_num.setBackgroundResource(R.drawable.office_list_installbg);

					    office_list_num.setVisibility(View.VISIBLE);
					 }
					 else
					 {
					    //has install.
					     office_list_num.setVisibility(View.GONE);
					 }
					
				    }
				    
				    
				}else{

					if (num > 99) {
						office_list_num.setBackgroundResource(R.drawable.office_list_numbg1);
					} else {
						office_list_num.setBackgroundResource(R.drawable.office_list_numbg);
					}
					// Only the background and a text size of 14 change; the count text and
					// visibility come from the step above.
					office_list_num.setTextSize(14);

				   
				}
				
			}

			TextView textName = (TextView) view.findViewById(R.id.office_list_name);
			// Fixed name size of 15 for every screen in this layout.
			textName.setTextSize(15);
			String name = mDataList.get(position).get("name").toString();

			// Names of 15 or more characters are cut to 13 plus "...". For example, a 20-character
			// name shows 16 characters.
			if (name.length() >= 15) {
				name = name.substring(0, 13) + "...";
			}
			textName.setPadding(2, 0, 0, 0);
			// Trimming and stripping CR and LF apply to every name here, not only to truncated
			// ones.
			textName.setText(name.trim().replace("\r", "").replace("\n", ""));

			TextView textUrl = (TextView) view.findViewById(R.id.office_list_url);
			Object url = mDataList.get(position).get("url");
			if (url != null) {
				textUrl.setText(String.valueOf(url));
			}
            ImageView office_list_img = (ImageView) view.findViewById(R.id.office_list_img); 
            
            
			String img_url=null;
			if (mDataList.get(position).get("img_url")!=null){
				img_url=mDataList.get(position).get("img_url").toString();
			}			
				 mImageLoaderCallback.imageLoaded(img_url, office_list_img, Integer.parseInt(mDataList.get(position).get("itemtype").toString()));

			
		} else {
			// Any other layout id: the badge view may be absent, and the padding below is fixed
			// whatever the device type.
			TextView office_list_num = null;
			if (view != null && view.findViewById(R.id.office_list_num) != null) {
				office_list_num = (TextView) view.findViewById(R.id.office_list_num);
			}
			int num = 0;
			try {
				num = Integer.parseInt(mDataList.get(position).get("num").toString());
			} catch (Exception e) {

			}
			if (num <= 0) {
				if (office_list_num != null) {
					office_list_num.setVisibility(View.GONE);
				}

			} else {
				if (office_list_num != null) {
					office_list_num.setVisibility(View.VISIBLE);
					String strNum = "" + num;
					if (num > 99) {
						strNum = "99+";
					}
					office_list_num.setText(strNum);
				}
			}
			
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.menu_item_layout2);
			 // Right padding of 25 on every device, unlike the per-device values of the
			 // main_menu_item branch.
			 layout.setPadding(0, 10, 25, 0);

			if (mDataList.get(position).get("itemtype") != null) {
				int type = Integer.parseInt(mDataList.get(position).get("itemtype").toString());
				if(type == Constants.ICON_MENU){
				    
				    if (mDataList.get(position).get("hasInstalled") != null)
				    {
					boolean hasinstalled=Boolean.parseBoolean(mDataList.get(position).get("hasInstalled").toString()) ;
					 if(!hasinstalled)
					 {
					    //not install.
					    office_list_num.setText(mContext.getString(R.string.not_install));
					    office_list_num.setBackgroundResource(R.drawable.office_list_installbg);
					    // The not-installed label is 100x36 px, right-aligned, with text size 8 to
					    // fit the wider label.
					    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(100,36);     
					    lp.gravity=Gravity.RIGHT;
					    office_list_num.setLayoutParams(lp);
					    office_list_num.setVisibility(View.VISIBLE);
					    office_list_num.setTextSize(8);
					 }
					 else
					 {
					    //has install.
					     office_list_num.setVisibility(View.GONE);
					 }
					
				    }

				}else{
					 LinearLayout.LayoutParams lp;
					 // A "99+" badge is 52x32 px; smaller counts get a 40x40 px background.
					 if (num > 99) {
							office_list_num.setBackgroundResource(R.drawable.office_list_numbg1);
							lp = new LinearLayout.LayoutParams(52, 32);

					  } else {
							office_list_num.setBackgroundResource(R.drawable.office_list_numbg);
							lp = new LinearLayout.LayoutParams(40, 40);

					  }
					
					office_list_num.setTextSize(11);
					office_list_num.setLayoutParams(lp);
				}
				
			}
			 

			TextView textName = (TextView) view.findViewById(R.id.office_list_name);
             // A text size of 9 goes with the shortest cut: names of 10 or more characters keep 8,
             // e.g. "ABCDEFGHIJK" shows "ABCDEFGH...".
             textName.setTextSize(9);
			String name = mDataList.get(position).get("name").toString();

			if (name.length() >= 10) {
				name = name.substring(0, 8) + "...";
			}
			textName.setPadding(2, 0, 0, 0);
			textName.setText(name.trim().replace("\r", "").replace("\n", ""));

			TextView textUrl = (TextView) view.findViewById(R.id.office_list_url);
			Object url = mDataList.get(position).get("url");
			if (url != null) {
				textUrl.setText(String.valueOf(url));
			}
            ImageView office_list_img = (ImageView) view.findViewById(R.id.office_list_img); 
            
            
			String img_url=null;
			if (mDataList.get(position).get("img_url")!=null){
				img_url=mDataList.get(position).get("img_url").toString();
			}			
				 // The callback gets the same url, view and type arguments as in the other
				 // branches; only the layout sizing after it differs.
				 mImageLoaderCallback.imageLoaded(img_url, office_list_img, Integer.parseInt(mDataList.get(position).get("itemtype").toString()));
			XmlUtil.setLayoutParam((Activity) mContext, office_list_img, "image", 0, 0);
			XmlUtil.setLayoutParam((Activity) mContext, (LinearLayout)office_list_img.getParent(), "image_layout", 0, 50);
			// Badge parent sizing is skipped when the layout has no badge view, which avoids a
			// null dereference.
			if (office_list_num != null) {
				XmlUtil.setLayoutParam((Activity) mContext, (LinearLayout)office_list_num.getParent(), "image_layout", 0, 50);
			}
		
		} 
		// The returned view is always the one inflated at the start of this call.
		return view;
	}

}
