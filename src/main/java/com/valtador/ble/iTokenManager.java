/*
 * Creates one SensekeyManager from an Android Context at construction and hands that same instance
 * back from getSenseKeyManager each time.
 */
package com.valtador.ble;

import android.content.Context;

import cn.zalvazo.app.SensekeyManager;

import com.valtador.util.SenseAPIUtils;

public class iTokenManager {
	private String TAG = "iTokenManager";
    private SensekeyManager mSenseKey;  

    public iTokenManager(Context context) {   	 
    	SenseAPIUtils.LOG_I(TAG, "createiTokenManager");
    	SenseAPIUtils.LOG_I(TAG, "SensekeyManager");
    	mSenseKey = new SensekeyManager(context);
    }
    
    public SensekeyManager getSenseKeyManager() {
    	return mSenseKey;
    }
}
