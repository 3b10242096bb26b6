/*
 * Reacts to package install and removal broadcasts by passing the package name to the main menu
 * screen, but only when that screen is registered in the shared object registry under
 * "MainMenuActivity".
 */
package com.gardevik.gmpp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.view.MainMenuActivity;

public class ApkInformationReciver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("action", "action = " + intent.getAction());
        Log.d("data", "data = " + intent.getDataString());
        MainMenuActivity mainMenuActivity;
        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            mainMenuActivity = (MainMenuActivity) ActivityManagerUtil.getObject("MainMenuActivity");
            if (mainMenuActivity != null) {
                // The data string has the form "package:<name>", so the text after the colon is
                // the package name; for example, "package:com.example.app" gives
                // "com.example.app".
                mainMenuActivity.refleshInstallInformation(intent.getData().toString().split(":")[1]);
            }
        } else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
            mainMenuActivity = (MainMenuActivity) ActivityManagerUtil.getObject("MainMenuActivity");
            if (mainMenuActivity != null) {
                mainMenuActivity.refleshRemoveInformation(intent.getData().toString().split(":")[1]);
            }
        }
    }

}
