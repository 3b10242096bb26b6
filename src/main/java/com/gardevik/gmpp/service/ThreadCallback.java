package com.gardevik.gmpp.service;

import java.io.Serializable;

/**
 * The index tells which request finished, and the type of data depends on it.
 */
public interface ThreadCallback extends Serializable{

	/**
	 * 
	 * @Title: onCallback 
	 * @Description: 子线程通知UIhandler操作
	 * @param data
	 * @param isSuccess
	 * @param index
	 * @return void 
	 * @throws
	 */
	public void onCallback(Object data, boolean isSuccess, int index);
}
