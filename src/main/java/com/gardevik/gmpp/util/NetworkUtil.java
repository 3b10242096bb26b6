/*
 * Collects the app's network helpers: the connectivity and version checks, stream reading, host
 * resolution and opening links. It also holds the SOAP call that fetches the navigation tree and
 * the logout and ticket-validation HTTP requests. The request methods block on network I/O and
 * mostly report errors by printing stack traces and returning null or leaving defaults. getAppTree
 * needs its argument to be a MainMenuActivity, and getToken needs its callback to be an Activity.
 * Both cast these to reach saved state, preferences and strings.
 */
package com.gardevik.gmpp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;

import com.gardevik.gmpp.bean.AppTree;
import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.bean.Employee;
import com.gardevik.gmpp.service.MyDefaultHandler;
import com.gardevik.gmpp.service.SaxParse;
import com.gardevik.gmpp.service.ThreadCallback;
import com.gardevik.gmpp.view.MainMenuActivity;
import com.gardevik.gmpp.view.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class NetworkUtil {
    public static boolean isAvailable(Context context, String src) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean available = false;
        if (connectivity.getActiveNetworkInfo() != null) {
            // Returns false when there is no active network at all; otherwise it returns that
            // network's isAvailable flag.
            available = connectivity.getActiveNetworkInfo().isAvailable();
        }
        return available;
    }

    public static String convertStreamToString(InputStream inputStream) {
        DataInputStream dis = new DataInputStream(inputStream);
        StringBuilder sb = new StringBuilder();
        // Bytes are collected in 1 KB reads and decoded as UTF-8 only at the end, so a multi-byte
        // character split across two reads still decodes correctly.
        byte[] buffer = new byte[1024];
        int length;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            while ((length = dis.read(buffer)) != -1) {
                bos.write(buffer, 0, length);
            }
            byte[] data = bos.toByteArray();
            return new String(data, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The caller's stream is closed here in every case, so it cannot be read again
            // afterwards.
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an IOException; sb is never written, so the result is then an empty
        // string, not null.
        return sb.toString();
    }

    public static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Stays null if the package manager cannot find this app's own package.
        String version = null;
        if (info != null) {
            version = info.versionName;
        }

        return version;
    }

    /**
     *
     * Description: process the server address into the analytic IP address
     * <p>
     */
    public static String getServerIP(String serverAddress) {
        String serverIP = null;
        try {
            // Names that fail isIpAddress are resolved by a blocking DNS lookup; an unknown host
            // prints the error and returns null.
            boolean isIp = isIpAddress(serverAddress);
            if (!isIp) {
                InetAddress inetAddress = InetAddress.getByName(serverAddress);
                serverIP = inetAddress.getHostAddress();
                return serverIP;
            } else if (isIp) {
                serverIP = serverAddress;
                return serverIP;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return serverIP;
    }

    /**
     *
     * Description: detects whether there is a regular expression matching the
     * string
     * <p>
     *
     */
    private static boolean isIpAddress(String serverAddress) {
        Pattern p = Pattern.compile("[0-9]+(.)[0-9]+(.)[0-9]+(.)[0-9]+");
        Matcher m = p.matcher(serverAddress);
        return m.find();
    }

    /*
     * use browser to view the webpage
     */
    public static void openBrowser(Context context, String url) {
        // Fires a VIEW intent for the URL, leaving the system to choose the app that handles it.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        context.startActivity(intent);

    }

    public static AppTree getAppTree(Activity context, boolean reflesh) {
        // Asks the SOAP service for this menu's navigation data changed since the last update id
        // saved for this user, server address and menu.
        String url = Constants.T6_SERVER
                + "/Portal/WebServices/MobileService.asmx";
        String NAMESPACE = "http://tempuri.org/";
        String METHODNAME = "GetAllNaviDataByUpdateFlagAndUser";
        String SOAPACTION = "http://tempuri.org/GetAllNaviDataByUpdateFlagAndUser";

        SoapObject msg = new SoapObject(NAMESPACE, METHODNAME);
        String JsonData = null;
        // Integer.parseInt throws NumberFormatException if the current user id is not numeric, and
        // nothing here catches it.
        msg.addProperty("userId", Integer.parseInt(Constants.currentUserid));
        msg.addProperty("menuId", ((MainMenuActivity) context).getMenuId());
        // The key is user id + address + menu id + "LastUpdateId"; the save in the new-data branch
        // builds the same key, so the two must change together.
        String updateID= ((MainMenuActivity) context).getState(Constants.currentUserid+((MainMenuActivity) context).getAddressContent()+((MainMenuActivity) context).getMenuId()+"LastUpdateId");
        msg.addProperty("updateId",updateID);
        msg.addProperty("type", "android");

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.bodyOut = msg;

        // dotNet makes ksoap2 write the request in the form ASP.NET services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(msg);

        // Timeout is 20 seconds; an IO or XML parse failure leaves JsonData null, which is then
        // handled as no update.
        HttpTransportSE SE = new HttpTransportSE(url, 20000);
        SE.debug = true;
        try {
            SE.call(SOAPACTION, envelope);
            if(envelope.getResponse() != null){
                JsonData = envelope.getResult().toString();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        }

        Log.d("jsondata", "jsondata = " + JsonData);
        AppTree apptree;
        // Every branch deletes the image files. When nothing new arrives, the tree held by the
        // MainMenuActivity registered in ActivityManagerUtil is reused, so that entry must exist
        // or reading appTree throws.
        if (JsonData == null || JsonData.equals("")) {//no updates
            ((MainMenuActivity) context).deleteAllImageFiles();
            apptree =((MainMenuActivity) ActivityManagerUtil.getObject("MainMenuActivity")).appTree;
        }else {
            apptree = new AppTree(JsonData, context);
            // A reply whose last update id equals the one sent counts as unchanged, and the parsed
            // tree is dropped for the cached one. Otherwise the new id is saved, the JSON stored,
            // and the new tree returned.
            if(apptree.getLastUpdateID()!=null&&apptree.getLastUpdateID().equals(updateID)){
                ((MainMenuActivity) context).deleteAllImageFiles();
                Log.d("", "apptree = "+  ((MainMenuActivity)ActivityManagerUtil.getObject("MainMenuActivity")).appTree);
                apptree =((MainMenuActivity) ActivityManagerUtil.getObject("MainMenuActivity")).appTree;
            }else{
                ((MainMenuActivity) context).saveState(Constants.currentUserid+((MainMenuActivity) context).getAddressContent()+((MainMenuActivity) context).getMenuId()+"LastUpdateId", apptree.getLastUpdateID());
                ((MainMenuActivity) context).deleteAllImageFiles();
                ((MainMenuActivity) context).saveToDataDB(JsonData);
            }
        }

        return apptree;
    }

    public static void changeUserRequest() {

        // Sends a GET to the logout handler; the response code is read only so the request
        // completes, and the body is ignored.
        String url = Constants.T6_SERVER+ "/Services/Identification/logout.ashx";
        try {
            URL httpUrl = new URL(url);
            HttpURLConnection urlCon = (HttpURLConnection) httpUrl
                    .openConnection();
            urlCon.setRequestMethod("GET");
            urlCon.setRequestProperty("Connection", "Keep-Alive");
            urlCon.setRequestProperty("Cache-Control", "no-cache");
            urlCon.setDoInput(true);
            urlCon.connect();
            urlCon.setConnectTimeout(10000);
            urlCon.getResponseCode();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates a login ticket with the server and parses the XML reply. It reports through
     * threadCallback with tag Constants.LOGIN: the error message on failure, or an Employee with
     * name and id on success. The callback runs on the thread that called this method.
     */
    public static void getToken(String str, ThreadCallback threadCallback) {
        String url = Constants.T6_SERVER
                + "/Services/Identification/Server/httpRequest.ashx?"
                + "cmd=1&lang=2052&ticket=" + str;
        Log.d("T6server", "T6server " + Constants.T6_SERVER);
        Employee employee = new Employee();
        String errorcontent = "";
        boolean success = false;
        boolean change = false;
        SharedPreferences sharePreference = ((Activity) threadCallback).getSharedPreferences("im", 0);


        try {
            URL httpUrl = new URL(url);
            HttpURLConnection urlConn = (HttpURLConnection) httpUrl
                    .openConnection();
            urlConn.setRequestMethod("GET");
            urlConn.setRequestProperty("Connection", "Keep-Alive");
            urlConn.setRequestProperty("Cache-Control", "no-cache");
            urlConn.setDoInput(true);
            urlConn.connect();
            urlConn.setConnectTimeout(10000);
            int statue = urlConn.getResponseCode();
            if (statue == 200) {
                String xml = convertStreamToString(urlConn.getInputStream());
                SaxParse sp = SaxParse.newInstance();
                MyDefaultHandler dh = new MyDefaultHandler();
                sp.parse(xml, dh);
                List<Map<String, String>> nodeList = dh
                        .getNodeList();
                // Fields may come from any parsed node; for success and errorMessage the last node
                // carrying them wins.
                for (Map<String, String> map : nodeList) {
                    if (map.get("errorMessage") != null) {
                        errorcontent = map.get("errorMessage");
                    }
                    if (map.get("cas:GtpTokenString") != null) {
                        str = map.get("cas:GtpTokenString").toString();
                        // The token is stored globally in Constants.currentToken even if success
                        // turns out false.
                        Constants.currentToken = str;
                    }
                    if (map.get("cas:GtpUserName") != null) {
                        employee.setUsername(map.get("cas:GtpUserName")
                                .toString());
                    }
                    if (map.get("cas:GtpUserID") != null) {
                        employee.setUserid(map.get("cas:GtpUserID").toString());
                    }
                    if (map.get("success") != null) {
                        // Only the exact text "True" counts as success; "true" or any other value
                        // is failure.
                        if (map.get("success").equals("True")) {
                            success = true;
                        } else {
                            success = false;
                        }
                    }
                    
                    if (map.get("cas:MobilePortal") != null) {
                       String mobilePortal=map.get("cas:MobilePortal");
                      boolean free=!mobilePortal.equals("True");
						// Only the first MobilePortal node writes is_free: false when it reads
						// "True", true otherwise. change then blocks later nodes and the default
						// below.
						if(!change){
						    change=true;
                           SharedPreferences.Editor editor=sharePreference.edit();
		                   editor.putBoolean("is_free", free);
		                   editor.commit();
						}
                       
                    }
                    
                    if (map.get("cas:MobileDeviceSupported") != null) {
                        map.get("cas:MobileDeviceSupported");//是否是该订户的设备
                    }
                    
                }
                // With no MobilePortal node at all, the account is stored as free.
                if(!change){
        		    change=true;
       			    SharedPreferences.Editor editor=sharePreference.edit();
   	                editor.putBoolean("is_free", true);
   	                editor.commit();
       		}
                // A reply without a success node leaves success false and reports errorcontent,
                // which is empty if no errorMessage came either.
                if (!success) {
                    threadCallback.onCallback(errorcontent, false, Constants.LOGIN);
                } else {
                    threadCallback.onCallback(employee, true, Constants.LOGIN);
                }
            } else {
                // Non-200 replies report the localized network error string as a failure.
                threadCallback.onCallback(((Activity) threadCallback)
                        .getString(R.string.net_error), false, Constants.LOGIN);
            }

        } catch (MalformedURLException e) {
            // On these exceptions the callback is not called; the progress dialog is closed and an
            // error dialog is shown instead.
            ProgressUtil.dismissProgressDialog();
            showDialogOnUiThread((Activity) threadCallback, R.string.net_address_error);
            e.printStackTrace();
        } catch (IOException e) {
            ProgressUtil.dismissProgressDialog();
            showDialogOnUiThread((Activity) threadCallback, R.string.net_error);
            e.printStackTrace();
        }
    }

    // 请求线程没有Looper, 对话框在界面线程上显示
    private static void showDialogOnUiThread(final Activity activity, final int messageId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtil.showDialog(activity, activity.getString(messageId),
                        activity.getString(R.string.login_dialogbutton));
            }
        });
    }
}
