package com.gardevik.gmpp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.view.R;
import com.gardevik.gmpp.widget.WebPopView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers shared by the screens: screen size, units, MIME types, files, the download
 * progress dialog and the upload record sent to the portal.
 */
public class Util {

    /**
     * File extension to MIME type. Page types (htm, html, asp, aspx, jsp, php) are left out on
     * purpose: ShortcutBrowser downloads every link whose extension is listed here.
     */
    private static final String[][] MIME_MAP = {
            {"apk", "application/vnd.android.package-archive"},
            {"doc", "application/msword"},
            {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"xls", "application/vnd.ms-excel"},
            {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {"ppt", "application/vnd.ms-powerpoint"},
            {"pps", "application/vnd.ms-powerpoint"},
            {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {"wps", "application/vnd.ms-works"},
            {"pdf", "application/pdf"},
            {"rtf", "application/rtf"},
            {"txt", "text/plain"},
            {"log", "text/plain"},
            {"csv", "text/csv"},
            {"xml", "text/xml"},
            {"zip", "application/zip"},
            {"rar", "application/x-rar-compressed"},
            {"7z", "application/x-7z-compressed"},
            {"gz", "application/x-gzip"},
            {"tar", "application/x-tar"},
            {"jpg", "image/jpeg"},
            {"jpeg", "image/jpeg"},
            {"png", "image/png"},
            {"gif", "image/gif"},
            {"bmp", "image/bmp"},
            {"mp3", "audio/x-mpeg"},
            {"wav", "audio/x-wav"},
            {"wma", "audio/x-ms-wma"},
            {"amr", "audio/amr"},
            {"m4a", "audio/mp4a-latm"},
            {"ogg", "audio/ogg"},
            {"mp4", "video/mp4"},
            {"3gp", "video/3gpp"},
            {"avi", "video/x-msvideo"},
            {"wmv", "video/x-ms-wmv"},
            {"rmvb", "audio/x-pn-realaudio"},
            {"mov", "video/quicktime"},
            {"flv", "video/x-flv"}
    };

    /** Pulls the code out of a force-quit message, e.g. reason="2" or {"reason":2}. */
    private static final Pattern REASON_PATTERN = Pattern.compile(
            "reason\\D{0,3}?(\\d+)", Pattern.CASE_INSENSITIVE);

    /**
     * Width of the screen in pixels. No Context is needed: the system display metrics are used.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Height of the screen in pixels.
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dipValue) {
        return WebPopView.dip2px(context, dipValue);
    }

    /**
     * Builds a background of the given pixel width from three bitmaps: the left cap, the middle
     * stretched to fill, and the right cap. The height is that of the left bitmap.
     */
    public static Drawable spliceBitmaps(Context context, int leftResId, int rightResId,
            int midResId, int width) {
        Resources res = context.getResources();
        Bitmap left = BitmapFactory.decodeResource(res, leftResId);
        Bitmap right = BitmapFactory.decodeResource(res, rightResId);
        Bitmap mid = BitmapFactory.decodeResource(res, midResId);
        int height = left.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        int midStart = Math.min(left.getWidth(), width);
        int midEnd = Math.max(width - right.getWidth(), midStart);
        if (midEnd > midStart) {
            canvas.drawBitmap(mid, null, new Rect(midStart, 0, midEnd, height), null);
        }
        canvas.drawBitmap(left, null, new Rect(0, 0, midStart, height), null);
        canvas.drawBitmap(right, null, new Rect(midEnd, 0, width, height), null);
        return new BitmapDrawable(res, result);
    }

    /**
     * MIME type of a file extension (without the dot, any case), or "" when it is unknown.
     */
    public static String getMIMEType(String extension) {
        if (extension != null) {
            String ext = extension.toLowerCase(Locale.US);
            for (String[] pair : MIME_MAP) {
                if (pair[0].equals(ext)) {
                    return pair[1];
                }
            }
        }
        return "";
    }

    /**
     * MIME type of a file from the extension of its name, or "" when it is unknown.
     */
    public static String getMIMEType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf(".");
        if (dot < 0) {
            return "";
        }
        return getMIMEType(name.substring(dot + 1));
    }

    /**
     * An Intent that opens the file in an app that can view its type.
     */
    public static Intent getFileIntent(File file) {
        String type = getMIMEType(file);
        if (type.equals("")) {
            type = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), type);
        return intent;
    }

    /**
     * Copies the stream into the file, replacing its content. The caller closes the stream.
     */
    public static void writeToSDCard(File file, InputStream inputStream) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8 * 1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Shows the shared "please wait" dialog of ProgressUtil.
     */
    public static void showProgressDialog(Activity activity) {
        ProgressUtil.showProgressDialog(activity,
                activity.getString(R.string.group_dialog_wait));
    }

    public static void closeProgressDialog() {
        ProgressUtil.dismissProgressDialog();
    }

    /**
     * The reason code of a force-quit message: 1 kicked out, 2 account deleted. The message is
     * either the bare number or carries it as "reason". Returns "0" when there is none.
     */
    public static String getReason(String content) {
        if (content != null) {
            Matcher m = REASON_PATTERN.matcher(content);
            if (m.find()) {
                return m.group(1);
            }
            String text = content.trim();
            if (text.matches("\\d+")) {
                return text;
            }
        }
        return "0";
    }

    /**
     * Records an uploaded file on the portal (SOAP AddUploadFileRecord of MobileService).
     * Called from onReceive on the main thread, so the call runs on its own thread and its
     * answer is only logged. Returns "1" once the request is started; never null.
     */
    public static String sendFileForSOAP(Context context, String docGuid, String docName,
            String docOrgId, String creatorName, int creatorId, String ownerOrgId,
            int docSize, String createDate, String expireDate, String shareGuid,
            String shareOrgId, int sharerId, String sharerName, String origName,
            int fileId, String viewGuid, String editGuid, int fileSize, String remark) {
        final String url = Constants.T6_SERVER
                + "/Portal/WebServices/MobileService.asmx";
        String NAMESPACE = "http://tempuri.org/";
        String METHODNAME = "AddUploadFileRecord";
        final String SOAPACTION = "http://tempuri.org/AddUploadFileRecord";

        SoapObject msg = new SoapObject(NAMESPACE, METHODNAME);
        msg.addProperty("docGuid", docGuid);
        msg.addProperty("docName", docName);
        msg.addProperty("docOrgId", docOrgId);
        msg.addProperty("creatorName", creatorName);
        msg.addProperty("creatorId", creatorId);
        msg.addProperty("ownerOrgId", ownerOrgId);
        msg.addProperty("docSize", docSize);
        msg.addProperty("createDate", createDate);
        msg.addProperty("expireDate", expireDate);
        msg.addProperty("shareGuid", shareGuid);
        msg.addProperty("shareOrgId", shareOrgId);
        msg.addProperty("sharerId", sharerId);
        msg.addProperty("sharerName", sharerName);
        msg.addProperty("origName", origName);
        msg.addProperty("fileId", fileId);
        msg.addProperty("viewGuid", viewGuid);
        msg.addProperty("editGuid", editGuid);
        msg.addProperty("fileSize", fileSize);
        msg.addProperty("remark", remark);

        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.bodyOut = msg;
        envelope.dotNet = true;
        envelope.setOutputSoapObject(msg);

        new Thread() {

            @Override
            public void run() {
                HttpTransportSE ht = new HttpTransportSE(url, 20000);
                ht.debug = true;
                String result = null;
                try {
                    ht.call(SOAPACTION, envelope);
                    if (envelope.getResponse() != null) {
                        result = envelope.getResult().toString();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                Log.d("sendFileForSOAP", "result = " + result);
            }
        }.start();
        return "1";
    }
}
