/*
 * Downloads one file over HTTP GET to external storage on a background thread and reports progress
 * through broadcasts. onStart registers the service as "DownloadApkService", reads the "url" and
 * "apkname" extras, resets the position and stop flag, and starts the thread. The download sends
 * "com.gardevik.gmpp.startdownload", then one "com.gardevik.gmpp.downloadapk" broadcast per chunk,
 * and ends with "done" or "failure". stopDownload sets the flag that the copy loop checks. When
 * the download ends, the service stops itself, which removes its registry entry and dismisses the
 * popup.
 */
package com.gardevik.gmpp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.util.DialogUtil;
import com.gardevik.gmpp.view.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadApkService extends Service
{
    /**
     * Bytes written so far in the current download, sent as the "position" extra.
     */
    long position;
    /**
     * Static, so the flag is shared across instances; onStart clears it and stopDownload sets it.
     */
    static boolean stop;
    String fileUrl;
    String fileName;
    String fileID;
    String filePath;
    public Object mutex = new Object();
    Intent globalIntent;

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
        ActivityManagerUtil.putObject("DownloadApkService", this);
        globalIntent = intent;
        position = 0;
        stop = false;
        fileUrl = globalIntent.getStringExtra("url");
        fileName = globalIntent.getStringExtra("apkname");
        (new Thread() {
            @Override
            public void run()
            {
                // The thread needs a Looper so that the Toasts shown on failure can be created
                // from it.
                Looper.prepare();
                downloadApk(fileUrl);
                Looper.loop();
            }
        }).start();
    }

    private void downloadApk(String fileUrl)
    {
        Log.d("downloadurl", "downloadurl = " + fileUrl);
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection huc = (HttpURLConnection) url.openConnection();
            huc.setRequestMethod("GET");
            huc.setRequestProperty("Connection", "Keep-Alive");
            huc.setRequestProperty("Cache-Control", "no-cache");
            if ("POST".equalsIgnoreCase(huc.getRequestMethod())) {
                huc.setChunkedStreamingMode(1024 * 512);
                huc.setDoInput(true);
                huc.setDoOutput(true);
            }
            huc.setUseCaches(false);
            huc.connect();
            huc.setConnectTimeout(10000);
            int responseCode = huc.getResponseCode();
            Log.d("method", huc.getRequestMethod());
            Log.d("url is", fileUrl);
            Log.d("response code", "" + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Intent intent = new Intent();
                InputStream is = huc.getInputStream();
                intent.putExtra("apkname", fileName);
                intent.setAction("com.gardevik.gmpp.startdownload");
                sendBroadcast(intent);

                // For example, a URL ending in "Game.Setup.APK" gives base "game" (the text up to
                // the first dot) and extension "setup.apk", so the file is saved as
                // game.setup.apk.
                String apkName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1, fileUrl.length());
                // A name without a dot is kept whole and saved as an apk.
                int dot = apkName.indexOf('.');
                String baseName = apkName.substring(0, dot < 0 ? apkName.length() : dot).toLowerCase();
                String extension = dot < 0 ? "apk" : apkName.substring(dot + 1, apkName.length()).toLowerCase();
                int buffersize = 1024 * 100;
                byte[] buffer = new byte[buffersize];
                String filePath = Environment.getExternalStorageDirectory() + "/GMPP/download/" + baseName + "." + extension;
                Log.d("file", "file" + filePath);
                File apkFile = new File(filePath);
                if (!apkFile.getParentFile().exists()) {
                    apkFile.getParentFile().mkdirs();
                }
                // An earlier file with the same name is deleted so the download starts from an
                // empty file.
                if (apkFile.exists())
                    apkFile.delete();
                apkFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(apkFile);
                int length = -1;
                Intent sendIntent = new Intent();
                // Each chunk is at most 100 KB. After a chunk is written, a progress broadcast
                // carries the Content-Length total (-1 when unknown) and the running position,
                // using the same intent object each time.
                while (((length = is.read(buffer)) != -1)) {
                    if (stop) {
                        break;
                    }
                    fos.write(buffer, 0, length);
                    position += length;

                    sendIntent.putExtra("totalsize", huc.getContentLength());
                    sendIntent.putExtra("position", position);
                    sendIntent.setAction("com.gardevik.gmpp.downloadapk");
                    sendBroadcast(sendIntent);
                }
                // A stopped download closes both streams and keeps the partial file without
                // sending "done".
                if (stop) {
                    is.close();
                    fos.close();
                } else {
                    fos.flush();
                    is.close();
                    fos.close();
                    Intent doneIntent = new Intent();
                    doneIntent.setAction("com.gardevik.gmpp.done");
                    doneIntent.putExtra("apkdir", apkFile.getAbsolutePath());
                    sendBroadcast(doneIntent);
                }
            } else {
                // Any status other than 200 sends the failure broadcast with the app name and
                // shows a connection error toast.
                Intent doneIntent = new Intent();
                doneIntent.setAction("com.gardevik.gmpp.failure");
                doneIntent.putExtra("apkname", fileName);
                sendBroadcast(doneIntent);
                Toast.makeText(this, getString(R.string.net_connection_error), 2000).show();
            }
        } catch (MalformedURLException e) {
            Log.e("MalformedURLException", "MalformedURLException = " + e.getMessage());
            // Both exception paths dismiss the dialog, send the failure broadcast and show a toast
            // whose message depends on the error type.
            DialogUtil.dismissDialog();
            Intent doneIntent = new Intent();
            doneIntent.setAction("com.gardevik.gmpp.failure");
            doneIntent.putExtra("apkname", fileName);
            sendBroadcast(doneIntent);
            Toast.makeText(this, getString(R.string.net_address_error), 2000).show();
        } catch (IOException e) {
            Log.e("IOException", "IOException = " + e.getMessage());
            DialogUtil.dismissDialog();
            Intent doneIntent = new Intent();
            doneIntent.setAction("com.gardevik.gmpp.failure");
            doneIntent.putExtra("apkname", fileName);
            sendBroadcast(doneIntent);
            Toast.makeText(this, getString(R.string.net_error), 2000).show();
        }
        finally{
            // Runs on every outcome, so the overridden stopService always removes the registry
            // entry and dismisses the popup.
            if (globalIntent != null) {
                stopService(globalIntent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Removes the registry entry and dismisses the popup before stopping the service named by the
     * intent.
     */
    @Override
    public boolean stopService(Intent name)
    {
        ActivityManagerUtil.remove("DownloadApkService");
        DialogUtil.dismissPopupWindow();
        return super.stopService(name);
    }

    public void stopDownload()
    {
        synchronized (mutex) {
            stop = true;
        }
    }
}
