/*
 * Uploads local files to the file server as a started service, one background thread per request,
 * keyed by the caller's position. Each upload first GETs a key string, then POSTs the file as
 * multipart data with that key and parses the XML reply. Start, Done and failure broadcasts, each
 * carrying the position, report progress to listeners. The streams in mOuts carry each upload's
 * run flag, which cancelItemUpload and onDestroys clear to cancel it. The service registers itself
 * in ActivityManagerUtil so callers can find it, and it stops itself when the static thread map
 * becomes empty.
 */
package com.gardevik.gmpp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.util.ActivityManagerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UploadService extends Service {

    private final String TAG = "IM";
    private String mFilename;
    private String mFilepath;
    private String mFileType;
    private Intent mIntent;
    private int mPosition;
    /**
     * Holds the stream of each upload under its position only while that upload runs, so cancel
     * calls can reach it and upload can check after the write whether it was cancelled.
     */
    private Map<Integer, MultiPartFormOutputStream> mOuts = new ConcurrentHashMap<Integer, MultiPartFormOutputStream>();
    /**
     * Static, so it lives longer than any one instance; whether it is empty decides when the
     * service stops.
     */
    private static Map<Integer, Thread> mThreads = new ConcurrentHashMap<Integer, Thread>();
    /**
     * If "position" is missing it defaults to 0, and two requests with the same position replace
     * each other's entries in both maps.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        //0. 将service放到activityManagerUtil中
        ActivityManagerUtil.putObject("UploadService", this);
        //1. 获取传进来的值
        mIntent = intent;
        mFilename = intent.getStringExtra("filename");
        mFilepath = intent.getStringExtra("filepath");
        mFileType = intent.getStringExtra("filetype");
        mPosition = intent.getIntExtra("position", 0);
        // The thread keeps this request's values: a second start overwrites the fields.
        final String filename = mFilename;
        final String filepath = mFilepath;
        final int position = mPosition;
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                //2. 子线程放到循环上面
                Looper.prepare();
                //3. 调用获取上传的string
                String downloadXml = getUploadString(position);
                //4. 上传核心内容
                upload(downloadXml, filename, filepath, position);
                // The upload is over: loop() returns at once and the thread ends.
                Looper.myLooper().quit();
                Looper.loop();
            }
        };
        thread.start();
        // The thread is stored under its position so onDestroys can interrupt it and upload's
        // cleanup can tell whether it was the last one.
        mThreads.put(mPosition, thread);
    }

    /** 3.1 获取服务器返回的XML 返回的xml中有保存在下载服务器上的文件名 */
    public String getUploadString(int position) {
        // GETs the act=12 endpoint and returns the reply body with its line breaks removed. On a
        // status other than 200, or on any exception, it broadcasts failure and returns null, and
        // upload then does nothing.
        String downloadXml = null;
        StringBuffer actionNetUrl = new StringBuffer();// 定义一个http网络路径
        try {
            actionNetUrl.append(Constants.fileServeraddress
                    + "/Services/FileService/browserUpload.ashx"
                    + "?act=12&algo=0600");
            Log.i(TAG, "actionUrl = " + actionNetUrl.toString());
            URL url = new URL(actionNetUrl.toString());
            HttpURLConnection urlConn = (HttpURLConnection) MultiPartFormOutputStream.createConnection(url, "GET", null);
            urlConn.setRequestProperty("Connection", "Keep-Alive");
            urlConn.setRequestProperty("Cache-Control", "no-cache");
            urlConn.setConnectTimeout(10 * 1000);
            int responseCode = urlConn.getResponseCode();
            Log.i(TAG, "getUploadString responseCode = " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = urlConn.getInputStream();
                downloadXml = convertStreamToString(is);
            } else {
                Intent intent = new Intent();
                intent.setAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.failure");
                intent.putExtra("type", Constants.UPLOADSERVICE);
                intent.putExtra("position", position);
                sendBroadcast(intent);
            }
        } catch (Exception e) {

            Intent intent = new Intent();
            intent.setAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.failure");
            intent.putExtra("type", Constants.UPLOADSERVICE);
            intent.putExtra("position", position);
            sendBroadcast(intent);
        }
        return downloadXml;
    }
    /** 工具: 将inputStream转成string */
    public String convertStreamToString(InputStream is) {
        // Joins the lines with no separator, unlike UpdateManager's version, so the reply can be
        // appended into the upload URL as one unbroken string.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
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
     * 4. 上传核心内容
     * @param uploadString 服务器返回的XML
     * @param filename 文件名 123.png
     * @param filepath pade//st/32465-23546/123.png
     * @param position 位置
     */
    public void upload(String uploadString, String filename, String filepath,int position) {
        // Broadcasts Start with the file size, POSTs the file to the act=11 endpoint and parses
        // the reply for FileID and its related fields. Done needs a 200 reply, the service-wide
        // isRun, a stream not cancelled and a logged-in state. A cancelled upload ends without any
        // broadcast. The finally block always frees the position and may stop the service.
        if (uploadString != null) {
            InputStream in;
            StringBuffer actionNetUrl = new StringBuffer();
            try {
                File file = new File(filepath);
                in = new FileInputStream(file);
                Intent intent = new Intent();
                // The size is cast to int, so a file larger than Integer.MAX_VALUE bytes wraps to
                // a wrong, possibly negative, value.
                intent.putExtra("totalsize", (int) file.length());
                intent.putExtra("position", position);
                intent.setAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Start");
                sendBroadcast(intent);
                Thread.sleep(100);
                actionNetUrl.append(Constants.fileServeraddress + "/Services/FileService/browserUpload.ashx?");
                actionNetUrl.append("act=11");
                // The key is "0600" followed directly by the string getUploadString returned.
                actionNetUrl.append("&key=" + "0600" + uploadString);
                actionNetUrl.append("&AppNamespace=" + "yyh");
                actionNetUrl.append("&FileExtentAttribute=" + "jpg");
                actionNetUrl.append("&FileDesc=" + "image");
                actionNetUrl.append("&Active=" + "1");
                Log.i(TAG, "actionUrl = " + actionNetUrl.toString());
                // 2.1 组成一个url
                URL url = new URL(actionNetUrl.toString());
                HttpURLConnection urlConn = (HttpURLConnection) MultiPartFormOutputStream.createConnection(url, "POST",null);
                urlConn.setRequestProperty("Accept", "*/*");
                String boundary = MultiPartFormOutputStream.createBoundary();
                urlConn.setRequestProperty("Content-Type",
                        MultiPartFormOutputStream.getContentType(boundary));
                urlConn.setRequestProperty("Connection", "Keep-Alive");
                urlConn.setRequestProperty("Cache-Control", "no-cache");
                // Chunked streaming sends the body in 512 KB pieces and does not buffer the whole
                // file in memory to find its length.
                urlConn.setChunkedStreamingMode(512 * 1024);// 设置缓冲区为512k
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.setUseCaches(false);
                urlConn.setConnectTimeout(10 * 1000);
                // 正式打开流
                MultiPartFormOutputStream out =new MultiPartFormOutputStream(urlConn.getOutputStream(),boundary);
                // The stream is registered before writeFile runs, so a cancel made during the
                // write can reach it through mOuts.
                mOuts.put(position, out);
                // The name is URL-encoded as UTF-8 first, e.g. "my file.png" becomes
                // "my+file.png". isRun is passed by value, as it stands at this moment.
                out.writeFile(this,"myText", "text/plain",URLEncoder.encode(filename, "utf-8"), in, position,isRun);

                out.close();
                int responseCode = urlConn.getResponseCode();
                Log.i(TAG, "upload responseCode = " + responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK && isRun && mOuts.get(position) != null&& mOuts.get(position).isIsRun()) {
                    InputStream is = urlConn.getInputStream();
                    String uploadXml = convertStreamToString(is);
                    String parseXml = URLDecoder.decode(uploadXml,"utf-8");
                    Log.i(TAG, "uploadXml ================== " + parseXml);
                    SaxParse saxParse = SaxParse.newInstance();
                    MyDefaultHandler myDefaultHandler = new MyDefaultHandler();
                    // The reply is URL-decoded first, so a bare "&" would stop the SAX parse.
                    // Existing entities such as "&amp;" become "&amp;amp;".
                    String content=parseXml.replaceAll("&", "&amp;");
                    saxParse.parse(content, myDefaultHandler);
                    List<Map<String, String>> nodeList = myDefaultHandler
                            .getNodeList();
                    String FileID = null;
                    String EditGuid = null;
                    String ViewGuid = null;
                    String FileSize = null;
                    String OrigName = null;
                    // If several nodes carry FileID, the last one wins. EditGuid, ViewGuid,
                    // FileSize and OrigName must then be present, otherwise the catch below fails
                    // the upload.
                    for (Map<String, String> map : nodeList) {
                        if (map.get("FileID") != null) {
                            FileID = map.get("FileID").toString();
                            EditGuid = map.get("EditGuid").toString();
                            ViewGuid = map.get("ViewGuid").toString();
                            FileSize = map.get("FileSize").toString();
                            OrigName = map.get("OrigName").toString();
                        }
                    }

                    if (FileID != null&&Constants.currentLoginState) {
                        // The Start intent is reused, so Done also carries totalsize.
                        intent.putExtra("filepath", file.getPath());
                        intent.putExtra("type", Constants.UPLOADSERVICE);
                        intent.putExtra("FileID", FileID);
                        intent.putExtra("EditGuid", EditGuid);
                        intent.putExtra("ViewGuid", ViewGuid);
                        intent.putExtra("FileSize", FileSize);
                        intent.putExtra("OrigName", OrigName);
                        intent.putExtra("filetype", mFileType);
                        intent.putExtra("position", position);
                        intent.setAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Done");
                        sendBroadcast(intent);
                    } else {
                        //上传失败调用  上传失败广播
                        intent
                                .setAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.failure");
                        intent.putExtra("type", Constants.UPLOADSERVICE);
                        intent.putExtra("filetype", mFileType);
                        intent.putExtra("position", position);
                        if (mOuts.get(position) != null) {
                            intent.putExtra("isRun", mOuts.get(position).isIsRun());
                        }
                        sendBroadcast(intent);
                    }
                } else {
                    // Here the reply was not 200 or the upload was cancelled; failure goes out
                    // only when neither flag shows a cancel.
                    if (isRun && mOuts.get(position) != null
                            && mOuts.get(position).isIsRun()) {
                        //上传失败调用  上传失败广播
                        intent
                                .setAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.failure");
                        intent.putExtra("type", Constants.UPLOADSERVICE);
                        intent.putExtra("filetype", mFileType);
                        intent.putExtra("position", position);
                        if (mOuts.get(position) != null) {
                            intent.putExtra("isRun", mOuts.get(position)
                                    .isIsRun());
                        }
                        sendBroadcast(intent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A missing file, a network error or a reply lacking a field fails the upload;
                // a cancelled one still ends without any broadcast.
                if (isRun && (mOuts.get(position) == null || mOuts.get(position).isIsRun())) {
                    Intent intent = new Intent();
                    intent.setAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.failure");
                    intent.putExtra("type", Constants.UPLOADSERVICE);
                    intent.putExtra("filetype", mFileType);
                    intent.putExtra("position", position);
                    sendBroadcast(intent);
                }
            }finally{
                // Runs on every path through the try. If the last thread in the static map has
                // finished, the service stops through mIntent, the intent of the most recent
                // start.
                mOuts.remove(position);
                mThreads.remove(position);
                if(mThreads.isEmpty() ){
                    stopService(mIntent);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public boolean stopService(Intent name) {
        //2. 从集合中移除service
        ActivityManagerUtil.remove("UploadService");
        return super.stopService(name);
    }
    /**
     * Volatile because onDestroys sets it from the caller's thread while upload threads read it;
     * this class never sets it back to true.
     */
    private volatile boolean isRun = true;
    /**
     * 取消某条上传
     * @param position
     */
    public void cancelItemUpload(int position) {
        // Does nothing when the position has no stream, that is before upload has registered one
        // or after its cleanup.
        if (mOuts.get(position) != null) {
            mOuts.get(position).setIsRun(false);
        }
    }
    /**
     * 取消所有上传
     */
    private void cancelAllUpload() {
        // Clears the run flag of every registered stream; the streams stay in the map until
        // upload's cleanup removes them.
        if (mOuts != null) {
            Collection<MultiPartFormOutputStream> outs = mOuts.values();
            for (MultiPartFormOutputStream out : outs) {
                if (out != null)
                    out.setIsRun(false);
            }
        }
    }
    /**
     * 点击取消按钮后调用此方法
     */
    public void  onDestroys() {
        // Clears the stream flags first, then interrupts the threads, so each upload can see the
        // cancel either way. Clearing the static thread map also drops threads from any other
        // instance; isRun is set to false last, so later checks treat every upload as cancelled.
        cancelAllUpload();
        if(mThreads!=null&&!mThreads.isEmpty()){
            Collection<Thread> threads = mThreads.values();
            for (Thread thread : threads) {

                try {
                    thread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (mOuts != null)
            mOuts.clear();
        if (mThreads != null) {
            mThreads.clear();
        }
        stopService(mIntent);
        mFilename=null;mFilepath=null;mFileType=null;mPosition=0;
        isRun=false;
    }
}
