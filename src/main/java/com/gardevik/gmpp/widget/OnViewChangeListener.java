package com.gardevik.gmpp.widget;

/**
 * 按钮监听接口
 */
public interface OnViewChangeListener {
	//按钮状态监听接口
	public void OnViewChange(int view);
}
