/*
 * Long-click callback receiving an item position and its content string.
 */
package com.gardevik.gmpp.service;

public interface OnLongClickListeners {

	void onLongClick(int pos,String content);

}
