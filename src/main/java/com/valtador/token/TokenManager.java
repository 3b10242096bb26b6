/*
 * Builds an iTokenManager from a context at construction and hands out the SensekeyManager it
 * provides.
 */
package com.valtador.token;

import android.content.Context;

import cn.zalvazo.app.SensekeyManager;

import com.valtador.ble.iTokenManager;
import com.valtador.util.SenseAPIUtils;

public class TokenManager {
	
	private String TAG = "TokenManager";
	private iTokenManager iTokenmng;
	
	public TokenManager(Context context){
		SenseAPIUtils.LOG_I(TAG,"createTokenManager");
        iTokenmng = new iTokenManager(context);
	}
	
	public SensekeyManager getSenseManager(){
		return iTokenmng.getSenseKeyManager();
	}

}
