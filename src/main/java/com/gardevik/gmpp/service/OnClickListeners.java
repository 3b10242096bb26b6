/*
 * Click callbacks in three overloads: a position with progress bar and image views, a position
 * with user details, or a head URL.
 */
package com.gardevik.gmpp.service;

import android.widget.ImageView;
import android.widget.ProgressBar;

public interface OnClickListeners {

	void OnClick(int pos, ProgressBar pb, ImageView... iv);

	void OnClick(int pos, String display_name,int ftype,String user_id);
	
	void OnClick(String head_url);

}
