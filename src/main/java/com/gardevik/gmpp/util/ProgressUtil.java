/*
 * Keeps one app-wide progress dialog in a static field. Showing creates it only when none exists.
 * Dismissing closes it and clears the field, so the next show builds a new one. A show while one
 * is open is ignored, message included.
 */
package com.gardevik.gmpp.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.gardevik.gmpp.view.LoginActivity;

public class ProgressUtil {
    private static ProgressDialog mProgressDialog = null;

    public static void setNotCancelable() {
        if (mProgressDialog != null) {
            mProgressDialog.setCancelable(false);
        }
    }

    public static void setCanCancelable(){
        if(mProgressDialog!=null){
        	mProgressDialog.setCancelable(true);
        }
    }
    public static synchronized void showProgressDialog(final Context context, String message) {
        if (mProgressDialog == null) {
            try {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setMessage(message);
                // Back in a LoginActivity cancels its timer, sets relogin and dismisses the
                // dialog. Returning false leaves the key unconsumed, and setCancelable(false)
                // keeps Back from cancelling the dialog elsewhere.
                mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode==KeyEvent.KEYCODE_BACK&&context instanceof LoginActivity) {
                        	((LoginActivity)context).cancelTimer();
                        	LoginActivity.relogin=true;
                        	ProgressUtil.dismissProgressDialog();
                        }
                        return false;
                    }
                });
                mProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isShow() {
        if (mProgressDialog != null) {
            return mProgressDialog.isShowing();
        }
        return false;
    }

    public static synchronized void dismissProgressDialog() {
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the reference without dismissing, so a dialog on screen stays there.
     */
    public static void onDestroy() {
        mProgressDialog = null;
    }
}
