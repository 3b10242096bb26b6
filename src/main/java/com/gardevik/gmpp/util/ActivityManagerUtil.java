/*
 * Keeps a process-wide static map from names to live objects, mostly activities, so other code can
 * look them up, drop them, or finish them all at once. The map is recreated lazily on read or
 * write, because clearing the whole registry sets it to null.
 */
package com.gardevik.gmpp.util;

import android.app.Activity;
import android.app.Application;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ActivityManagerUtil extends Application {
	public static Map<String, Object> mActivityMap = new HashMap<String, Object>();

	/**
	 * Returns null both for an unknown name and for a name registered with a null value.
	 */
	public static Object getObject(String activityName) {
		if(mActivityMap==null){
			mActivityMap = new HashMap<String, Object>();
		}
		return mActivityMap.get(activityName);
	}

	//add an active class name and it's object
	public static void putObject(String key, Object value) {
		if(mActivityMap==null){
			mActivityMap = new HashMap<String, Object>();
		}
		mActivityMap.put(key, value);
	}

	public static void remove(String key) {
		if(mActivityMap!=null){
			mActivityMap.remove(key);
		}
	}
	
	private static void clearActivityMap(){
		if(mActivityMap!=null){
			mActivityMap.clear();
		}
		mActivityMap = null;
	}
	
	/**
	 * Removes only these six fixed names; any other entry, such as "MainMenuActivity", stays
	 * registered.
	 */
	public static void clearData(){
		UpdateUI.newInstance().onDestory();
		remove("LoginActivity");
		
		remove("SlideMenuActivity");
		remove("ShortcutActivity");
		remove("MoreActivity");
		remove("MainTabActivity");
		remove("OfficeService");
	}
	
	public static void clearDataAll(){
		UpdateUI.newInstance().onDestory();
		clearActivityMap();
	}
	
	/**
	 *
	 * Description:finish all registered activities and clear the map
	 */
	public static void finishActivity() {
		if(mActivityMap==null){
			mActivityMap = new HashMap<String, Object>();
		}
		// Activity values are finished first, then the whole map is dropped; other values are only
		// unregistered.
		Iterator<Map.Entry<String, Object>> it = mActivityMap.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			Object value = entry.getValue();
			if (value instanceof Activity) {
				((Activity) value).finish();
			}
		}
		clearDataAll();
	}
}
