package com.gardevik.gmpp.service;

import android.util.Log;

import com.gardevik.gmpp.bean.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP requests for RequestAPI. The answer is the response body, or one of the markers
 * Constants.NET_ERROR, NET_TIMEOUT and NET_CANCEL; never null.
 */
public class NetworkConnector {

    private static final String TAG = "NetworkConnector";

    private static final int TIMEOUT = 20 * 1000;

    /**
     * 
     * @Title: doPost
     * @Description: 发送请求, GET 或表单 POST (UTF-8)
     * @param methodName
     *            "GET" or "POST"
     * @param urlString
     * @param params
     *            form fields, may be null; for GET they are added to the query
     * @return String the body of a 200 reply, "net_error" for any other status or an IO error,
     *         "net_timeout" on timeout, "net_cancel" when the thread was interrupted
     */
    public static String doPost(String methodName, String urlString,
            Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            String form = encodeParams(params);
            boolean isPost = "POST".equalsIgnoreCase(methodName);
            if (!isPost && form.length() > 0) {
                urlString += (urlString.indexOf('?') < 0 ? "?" : "&") + form;
            }
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setRequestMethod(isPost ? "POST" : methodName);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            if (isPost) {
                byte[] body = form.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "status " + code + " for " + urlString);
                return Constants.NET_ERROR;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            try {
                while ((length = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, length);
                }
            } finally {
                in.close();
            }
            if (Thread.currentThread().isInterrupted()) {
                return Constants.NET_CANCEL;
            }
            return new String(bos.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            if (Thread.currentThread().isInterrupted()) {
                return Constants.NET_CANCEL;
            }
            if (e instanceof SocketTimeoutException) {
                return Constants.NET_TIMEOUT;
            }
            return Constants.NET_ERROR;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String encodeParams(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
                if (entry.getValue() != null) {
                    sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
        }
        return sb.toString();
    }
}
