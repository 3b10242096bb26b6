/*
 * Callback that hands over loaded image content, its target ImageView and a request flag.
 */
package com.gardevik.gmpp.service;

import android.widget.ImageView;

public interface ImageLoaderCallback {

	 void imageLoaded(String imageContent,ImageView imageview,int reqflag);
	
}
