package com.gardevik.gmpp.service;

import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * Writes a multipart/form-data request body, and opens the connections of the file and
 * version services. While a file part is written, its progress is broadcast to the upload
 * listeners (action ...DownloadBroadCasta.Progress, int extras "size" and "position").
 */
public class MultiPartFormOutputStream {

    private static final String NEWLINE = "\r\n";
    private static final String PREFIX = "--";
    private static final String PROGRESS_ACTION = "com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Progress";
    /** 进度广播的最小间隔(毫秒) */
    private static final long PROGRESS_INTERVAL = 300;

    private DataOutputStream out;
    private String boundary;
    /**
     * Cleared by UploadService.cancelItemUpload / cancelAllUpload from another thread; a file
     * being written stops at its next buffer.
     */
    private volatile boolean isRun = true;

    public MultiPartFormOutputStream(OutputStream os, String boundary) {
        this.out = new DataOutputStream(os);
        this.boundary = boundary;
    }

    /**
     * Writes one file part. Progress (bytes of the file written so far) is broadcast for the
     * given position. When this stream's flag or isRun is false the part is not finished and
     * an InterruptedIOException is thrown, so no complete request reaches the server.
     */
    public void writeFile(Context context, String name, String mimeType,
            String fileName, InputStream is, int position, boolean isRun)
            throws IOException {
        out.writeBytes(PREFIX + boundary + NEWLINE);
        out.writeBytes("Content-Disposition: form-data; name=\"" + name
                + "\"; filename=\"" + fileName + "\"" + NEWLINE);
        if (mimeType != null) {
            out.writeBytes("Content-Type: " + mimeType + NEWLINE);
        }
        out.writeBytes(NEWLINE);
        byte[] buffer = new byte[16 * 1024];
        int size = 0;
        long lastBroadcast = 0;
        int read;
        try {
            while ((read = is.read(buffer)) != -1) {
                if (!isRun || !this.isRun) {
                    throw new InterruptedIOException("upload stopped");
                }
                out.write(buffer, 0, read);
                size += read;
                long now = System.currentTimeMillis();
                if (now - lastBroadcast >= PROGRESS_INTERVAL) {
                    lastBroadcast = now;
                    sendProgress(context, size, position);
                }
            }
        } finally {
            is.close();
        }
        out.writeBytes(NEWLINE);
        out.flush();
        sendProgress(context, size, position);
    }

    private void sendProgress(Context context, int size, int position) {
        Intent intent = new Intent(PROGRESS_ACTION);
        intent.putExtra("size", size);
        intent.putExtra("position", position);
        context.sendBroadcast(intent);
    }

    /**
     * Ends the body with the closing boundary and closes the stream.
     */
    public void close() throws IOException {
        out.writeBytes(PREFIX + boundary + PREFIX + NEWLINE);
        out.flush();
        out.close();
    }

    public boolean isIsRun() {
        return isRun;
    }

    public void setIsRun(boolean isRun) {
        this.isRun = isRun;
    }

    /**
     * Opens a connection with the given method (output only for POST), no caches, and the
     * given request headers (may be null).
     */
    public static URLConnection createConnection(URL url, String method,
            Map<String, String> headers) throws IOException {
        URLConnection urlConn = url.openConnection();
        if (urlConn instanceof HttpURLConnection) {
            ((HttpURLConnection) urlConn).setRequestMethod(method);
        }
        urlConn.setDoInput(true);
        urlConn.setDoOutput("POST".equals(method));
        urlConn.setUseCaches(false);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                urlConn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        return urlConn;
    }

    public static String createBoundary() {
        return "--------------------"
                + Long.toString(System.currentTimeMillis(), 16);
    }

    public static String getContentType(String boundary) {
        return "multipart/form-data; boundary=" + boundary;
    }
}
