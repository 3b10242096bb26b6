/*
 * Loads images from HTTP URLs or local file paths into drawables, which are held in a
 * soft-reference cache keyed by path. It also writes downloaded image bytes to external storage.
 * Shortcut icons go under a per-user folder named by Constants.currentUserid, with random UUID
 * file names. User images go under the current user's folder, named by the given user id.
 * deleteAllShortcuticon clears the files in the shortcut icon folder.
 */
package com.gardevik.gmpp.service;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ImageView;

import com.gardevik.gmpp.bean.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

public class AsyncImageLoader
{
    /**
     * Soft references let the garbage collector reclaim cached drawables under memory pressure, so
     * a cached entry can yield null.
     */
    private HashMap<String, SoftReference<Drawable>> mImageCache;

    public AsyncImageLoader()
    {
        mImageCache = new HashMap<String, SoftReference<Drawable>>();
    }

    /**
     * If a cached drawable is still alive, it is set as the view background, but the path is then
     * loaded again in every case. A successful load replaces the cache entry and the background.
     * The method returns the newly loaded drawable, or null if loading failed.
     */
    public Drawable loadDrawable(String path, ImageView imageView)
    {
        if (mImageCache.containsKey(path)) {
            SoftReference<Drawable> softReference = mImageCache.get(path);
            Drawable drawable = softReference.get();
            if (drawable != null) {
                imageView.setBackgroundDrawable(drawable);
            }
        }
        Drawable drawable = loadImageFromUrl(path);
        if (drawable != null) {
            mImageCache.put(path, new SoftReference<Drawable>(drawable));
            imageView.setBackgroundDrawable(drawable);
        }
        return drawable;
    }

    /**
     * Builds a new random ".jpg" path under the current user's shortcut icon folder and creates
     * missing parent folders; the file itself is not created here.
     */
    public String generatePath()
    {
        String imgName = UUID.randomUUID().toString();
        String path = Environment.getExternalStorageDirectory() + "/GMPP/" + Constants.currentUserid
                + "/shortcuticon/" + imgName + ".jpg";
        File file = new File(path);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return path;
    }
    /**
     * For example, user id "42" with current user "7" gives <external
     * storage>/GMPP/UserImage/7/42.jpg, so a later download for the same id overwrites the earlier
     * image.
     */
    public String generateUserImagePath(String userid)
    {
        String path = Environment.getExternalStorageDirectory() + "/GMPP/UserImage/" + Constants.currentUserid
                + "/" + userid + ".jpg";
        File file = new File(path);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return path;
    }
    public void deleteAllShortcuticon() {
        String path = Environment.getExternalStorageDirectory() + "/GMPP/" + Constants.currentUserid + "/shortcuticon";
        File shortcuticon = new File(path);
        if (!shortcuticon.exists() || !shortcuticon.isDirectory()) {
            return;
        }else {
            // Only plain files are deleted; subfolders stay.
            File[] childFile = shortcuticon.listFiles();
            for (File deleteFile : childFile) {
                if (deleteFile.isFile()) {
                    deleteFile.delete();
                }
            }
        }
    }

    /**
     * Returns the new path even when writing failed, since errors are only printed.
     */
    public String download(byte[] imgByte)
    {
        String filePath = generatePath();
        try {
            File netfile = new File(filePath);
            FileOutputStream out = new FileOutputStream(netfile);
            out.write(imgByte, 0, imgByte.length);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filePath;
    }
    public String downloadUserImage(byte[] imgByte, String userid)
    {
        String filePath = generateUserImagePath(userid);
        try {
            File netfile = new File(filePath);
            FileOutputStream out = new FileOutputStream(netfile);
            out.write(imgByte, 0, imgByte.length);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filePath;
    }

    private Drawable loadImageFromUrl(String urlPath)
    {
        Drawable drawable = null;
        InputStream inputStream = null;
        try {
            if (urlPath != null) {
                if (urlPath.startsWith("http")) {
                    if (!urlPath.equals("http://") && urlPath.startsWith("http")) {
                        URL url = new URL(urlPath);
                        inputStream = (InputStream) url.getContent();
                        drawable = Drawable.createFromStream(inputStream, "src");
                    }
                } else {
                    // Any path that does not start with "http" is read as a local file.
                    File file = new File(urlPath);
                    inputStream = new FileInputStream(file);
                    drawable = Drawable.createFromStream(inputStream, "src");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return drawable;
    }
}
