/*
 * Downloads a new APK to a fixed directory on external storage and shows its progress. Once the
 * download is done it checks that the file has the same package name and signature set as the
 * running app, opens the system installer and then kills the app's own process. It can also read
 * the latest version details from an XML service, and it can start UploadService behind a progress
 * dialog. The static apkUrl and versionAgreeSnNew must be set before showDownloadDialog, because
 * the download thread and the Handler read them; mProgress always points at the bar of the last
 * dialog shown.
 */
package com.gardevik.gmpp.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.bean.VersionBean;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.util.DialogUtil;
import com.gardevik.gmpp.view.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class UpdateManager {

    /**
     * Both paths are built in the constructor: for an external storage root of /sdcard, savePath
     * is "/sdcard/GMPP/download/" and saveFileName is "/sdcard/GMPP/download/GMPP.apk".
     */
    private final String savePath;//0. 保存apk的目录/GMPP/download/
    private final String saveFileName ;//1. 下载到本地后的apk名称/GMPP/download/GMPP.apk
    /* 下载包安装路径 */
    private final String path = "/GMPP/download/";
    private final String apkName = "GMPP.apk";

    /**
     * The Handler updates this bar on DOWN_UPDATE, so it must be set by showDownloadDialog or
     * showUploadFileDialog before a download starts.
     */
    public ProgressBar mProgress;//2. 进度条

    /**
     * DOWN_UPDATE and DOWN_OVER are the only message codes the Handler acts on; any other code is
     * ignored.
     */
    private final int DOWN_UPDATE = 8;

    private final int DOWN_OVER = 9;

    /**
     * Static and read by the download thread with no check, so it has to be set before
     * showDownloadDialog starts the thread.
     */
    public static String apkUrl;//3. 下载链接
    public static String versionAgreeSnNew;//4. 最后的协议sn对比

    /**
     * Written by the download thread and read later by the Handler, as a percentage of the
     * reported content length.
     */
    private int progress;//5. 进度

    private Thread downLoadThread;//6. 下载线程

    /**
     * Read at the end of each loop pass of the download, so a cancel stops it after the chunk in
     * progress at most.
     */
    private boolean interceptFlag = false;//7. 停止标志

    private Context mContext;//9. 上下文
    public Dialog uploadFileDialog;//上传文件 进度条

    /** 创建时删除下载目录中已有的文件 */
    public UpdateManager(Context context) {
        // Clearing the directory here means a new download never finds a stale or half-written
        // GMPP.apk left by an earlier run.
        this.mContext = context;
        savePath = Environment.getExternalStorageDirectory().getPath() + path;
        saveFileName = savePath + apkName;
        deleteAllFileFromDir();
    }
    /**
     * Removes the "office_md5_" entry for the current user id from the "im" preferences; any error
     * is only printed.
     */
    public void deleteIconMd5(Context context) {
        try {

            SharedPreferences sharedPreferences = context.getSharedPreferences("im",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("office_md5_"+Constants.currentUserid);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this UpdateManager, so
     * it must be built on a thread with a Looper; messages from the download thread then run
     * there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    mProgress.setProgress(progress);
                    break;
                // The process is killed right after installApk returns, even when installApk
                // returned early because the file was missing or failed the signature check.
                case DOWN_OVER:
                    deleteIconMd5(mContext);
                    installApk(versionAgreeSnNew);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * The dialog cannot be dismissed with Back, so its cancel button is the only way to close it.
     * The service is started from a new thread with the file name, path, extension and the
     * caller's position.
     */
    public void showUploadFileDialog(Context context, String filePath, int position,String categoryID) {
        // 构造对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.selectUploadFile));
        // 给下载对话框增加进度条
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.updateprogress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        builder.setView(v);
        // 取消更新
        builder.setNegativeButton(context.getString(R.string.updateCancel),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    UploadService uploadService = (UploadService) ActivityManagerUtil.getObject("UploadService");
                    if (uploadService != null)
                    	uploadService.onDestroys();

                }
            });
        uploadFileDialog  = builder.create();
        uploadFileDialog.setCancelable(false);
        uploadFileDialog.show();
        
        new Thread(){
			@Override
			public void run() {
				super.run();
				//1. 启动服务
        		Intent intent = new Intent(mContext, UploadService.class);
        		//2. 发送路径
        		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        		intent.putExtra("filename", fileName);
        		intent.putExtra("filepath", filePath);
                String filetype = filePath.substring(filePath.lastIndexOf(".") + 1);
                intent.putExtra("filetype", filetype);
        		intent.putExtra("position", position);
        		mContext.startService(intent);
			}
        	
        }.start();
    }
    /**
     * Shows the download dialog and starts the download right away. Cancelling sets interceptFlag
     * and empties the download directory, so a part-written APK does not stay on disk.
     */
    public void showDownloadDialog() {

        // 构造对话框
        final Dialog dialog = DialogUtil.showDialog(mContext,
                R.layout.upgrade_performdialog,"");
        dialog.setCancelable(false);
        mProgress = (ProgressBar) dialog
                .findViewById(R.id.upgrade_performdialog_progress);
        Button upgrade_performdialog_cancel = (Button) dialog
                .findViewById(R.id.upgrade_performdialog_cancel);

        upgrade_performdialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 设置取消状态
                interceptFlag = true;
                deleteAllFileFromDir();
            }
        });
        downloadApk();
    }

    /**
     * Reads the response in chunks of up to 1024 bytes, writes each chunk to saveFileName and
     * posts a progress update after every read. A read of 0 or less counts as the end and posts
     * DOWN_OVER; leaving the loop through interceptFlag posts nothing, so no install follows a
     * cancel.
     */
    private Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                URL url = new URL(apkUrl);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                int length = conn.getContentLength();
                InputStream is = conn.getInputStream();

                File file = new File(savePath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                File apkFile = new File(saveFileName);

                FileOutputStream fos = new FileOutputStream(apkFile);
                int count = 0;
                byte buf[] = new byte[1024];
                do {
                    int numread = is.read(buf);
                    count += numread;
                    // The float cast keeps the division from truncating to 0: 1024 of 2048 bytes
                    // read gives 0.5 * 100 = 50.
                    progress = (int) (((float) count / length) * 100);
                    // 更新进度
                    mHandler.sendEmptyMessage(DOWN_UPDATE);
                    if (numread <= 0) {
                        // 下载完成通知安装
                        mHandler.sendEmptyMessage(DOWN_OVER);
                        break;
                    }
                    fos.write(buf, 0, numread);
                } while (!interceptFlag);// 点击取消停止下载
                fos.close();
                is.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 下载apk
     *
     */
    private void downloadApk() {
        // Each call starts a new thread that runs the same shared Runnable.
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    /**
     * 安装apk
     *
     */
    private void installApk(String versionAgreeSn) {
        File apkfile = new File(saveFileName);
        if (!apkfile.exists()) {
            return;
        }
        if (!isSignedLikeInstalledApp(apkfile)) {
            apkfile.delete();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                "application/vnd.android.package-archive");
        mContext.startActivity(intent);

        SharedPreferences sp = mContext.getSharedPreferences("version_info",
                Context.MODE_PRIVATE);
        sp.edit().putString("versionAgreeSn", versionAgreeSn).commit();

    }

    /**
     * 校验下载的apk与当前应用包名及签名一致
     */
    private boolean isSignedLikeInstalledApp(File apkfile) {
        // Fails if the archive cannot be parsed, has no signatures, or declares another package
        // name. Any exception, such as the package not being found, also gives false.
        try {
            PackageManager pm = mContext.getPackageManager();
            String packageName = mContext.getPackageName();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkfile.getPath(),
                    PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null
                    || archiveInfo.signatures.length == 0
                    || !packageName.equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null) {
                return false;
            }
            // The sets make the test ignore order and duplicates: the two lists match when they
            // hold the same distinct signatures.
            return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取网络上apk的版本号->
     * @param address
     * @param port
     * @return
     */
    public VersionBean parseVersionCodeFromSn(String address,String port) {
        VersionBean vb;
        String actionNetUrl = "http://" + address + ":" + port
                + "/WebService/IM/VersionUpdate/MobileVersionUpdateService.aspx"
                + "?Type=Android";
        String DownPath = null;
        String versionSn = null;
        String versionAgreeSn = null;
        String versionInfo = null;
        try {
            URL url = new URL(actionNetUrl);
            HttpURLConnection urlConn = (HttpURLConnection) MultiPartFormOutputStream.createConnection(url,"GET", null);
            urlConn.setRequestMethod("GET");
            urlConn.setRequestProperty("Connection", "Keep-Alive");
            urlConn.setRequestProperty("Cache-Control", "no-cache");
            urlConn.setConnectTimeout(10 * 1000);
            int responseCode = urlConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = urlConn.getInputStream();
                String respString = convertStreamToString(is);
                SaxParse saxParse = SaxParse.newInstance();
                MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
                saxParse.parse(respString, myDefaultHandler);
                List<Map<String, String>> nodeList = myDefaultHandler
                        .getNodeList();
                for (Map<String, String> map : nodeList) {
                    if (map.get("DownPath") != null
                            && map.get("VersionSn") != null
                            && map.get("VersionAgreeSn") != null) {
                        vb = new VersionBean();
                        DownPath = map.get("DownPath").toString();
                        versionSn = map.get("VersionSn").toString();
                        versionAgreeSn = map.get("VersionAgreeSn").toString();
                        versionInfo = map.get("VersionInfo").toString();
                        vb.setDownPath(DownPath);
                        vb.setVersionAgreeSn(versionAgreeSn);
                        vb.setVersionInfo(versionInfo);
                        vb.setVersionSn(versionSn);
                        return vb;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String convertStreamToString(InputStream is) {
        // Appends "\n" after each line so the XML keeps its line breaks, and closes the stream
        // even when reading fails.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * 删除文件夹中所有的文件
     */
    public void  deleteAllFileFromDir(){
        // Rebuilds the path itself rather than reading savePath, so it can run from the
        // constructor as well. Only the direct children are deleted; a subdirectory that still has
        // files is kept, because File.delete fails on a directory that is not empty.
        String dirPath = Environment.getExternalStorageDirectory() + "/GMPP/download/";
        File file = new File(dirPath);
        if (file.exists()) {
            File[] files = file.listFiles();
            if(files == null){
                return;
            }
            for(File child:files){
                Log.d("name","filename = " + child.getName());
                child.delete();
            }
        }

    }

}
