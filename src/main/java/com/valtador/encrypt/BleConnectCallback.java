/*
 * Callback given one flag whenever a connection changes: true when connected, false when not.
 */
package com.valtador.encrypt;

/**
 * 连接回调类 
 * 
 *
 */
public interface BleConnectCallback {
	void connectStateChanged(boolean isConnect);
	
}
