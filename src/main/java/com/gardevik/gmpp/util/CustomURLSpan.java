/*
 * Clickable text span that opens its stored URL in a browser when tapped.
 */
package com.gardevik.gmpp.util;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

class  CustomURLSpan extends ClickableSpan{
		private Context mContext;
		private String mUrl;
		CustomURLSpan(Context context,String url){
			mContext = context;
			mUrl=  url;
		}

		@Override
		public void onClick(View widget) {

			if(mUrl!=null&&!mUrl.startsWith("http://")&&!mUrl.startsWith("https://")){
				NetworkUtil.openBrowser(mContext, "http://"+mUrl);
			}
			else if(mUrl!=null){
				NetworkUtil.openBrowser(mContext, mUrl);
			}			
		}

	}
