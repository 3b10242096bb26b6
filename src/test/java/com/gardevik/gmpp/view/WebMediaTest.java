/*
 * Tests how pages in the browser tab reach the camera, the gallery and the drawing screen, and
 * what each hands back to the page as a javascript URL. Each test first signs in and opens the
 * Notices page through openNotices, which fills browser, page and html for the later link lookups.
 * Requests to other apps are taken from the driver's elsewhere list with askedOtherApp and
 * answered with app.answer. The MediaScanner provider, registered before each test, lets the
 * camera request be built. Pictures are checked pixel by pixel, which needs native graphics.
 */
package com.gardevik.gmpp.view;

import static com.gardevik.gmpp.WebPlayer.bridge;
import static com.gardevik.gmpp.WebPlayer.go;
import static com.gardevik.gmpp.WebPlayer.lastUrl;
import static com.gardevik.gmpp.WebPlayer.link;
import static com.gardevik.gmpp.WebPlayer.load;
import static com.gardevik.gmpp.view.WebPagesTest.bottomBar;
import static com.gardevik.gmpp.view.WebPagesTest.signOn;
import static com.gardevik.gmpp.view.WebPagesTest.tapMenuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.gardevik.gmpp.AppDriver;
import com.gardevik.gmpp.TabsSignIn;
import com.gardevik.gmpp.util.ActivityManagerUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import portalstub.PortalServer;

/**
 * Native graphics mode makes bitmaps hold real pixels, which the drawing test reads back through
 * getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebMediaTest {
    /**
     * Started on a free port before each test and stopped after it.
     */
    private PortalServer server;
    private AppDriver app;
    /**
     * The browser tab's activity, found by name once Notices is open.
     */
    private ShortcutBrowser browser;
    /**
     * The URL last loaded in the browser, used to resolve relative links in html.
     */
    private String page;
    private String html;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server choose a free port.
        server = PortalServer.start(0);
        // Registers the scanner under the media store authority so the camera start can reach it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /**
     * The device's media scanner, as far as starting the camera needs it: for an app of target
     * SDK 17 the platform has the file the camera is to write scanned, and passes on the address
     * the scanner gives back (here the file's own).
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in and opens the Notices page in the browser tab. */
    private void openNotices() throws Exception {
        app = TabsSignIn.signIn(server, "alice", "alice123");
        signOn(app);
        bottomBar(app, 1);
        tapMenuItem(app, "Office");
        tapMenuItem(app, "Notices");
        // ShortcutBrowser is looked up by its name through ActivityManagerUtil, since it runs
        // inside the tab.
        browser = (ShortcutBrowser) ActivityManagerUtil.getObject("ShortcutBrowser");
        page = lastUrl(browser.mWebView);
        // load returns the page's HTML, from which the tests pick their links by text.
        html = load(browser.mWebView, page);
    }

    /**
     * Waits up to two seconds for an intent sent to another app. It removes the latest one, so the
     * next call only sees new requests, and fails if its action differs.
     */
    private Intent askedOtherApp(String action) throws Exception {
        assertTrue(app.waitFor(2000, () -> !app.elsewhere.isEmpty()));
        Intent asked = app.elsewhere.remove(app.elsewhere.size() - 1);
        assertEquals(action, asked.getAction());
        return asked;
    }

    /**
     * The PNG used as both the photo and the gallery picture, read relative to the working
     * directory.
     */
    private static byte[] picture() throws Exception {
        return Files.readAllBytes(Paths.get("stubs/server/files/Form.png"));
    }

    /**
     * The nine matrix entries, indexed by constants such as Matrix.MSCALE_X and Matrix.MSKEW_X.
     */
    private static float[] values(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        return v;
    }

    /**
     * A photo from the camera opens in PhotoActivity, where zoom and rotation change its matrix,
     * and sending it hands the page a PNG data URI.
     */
    @Test
    public void cameraPhotoGoesBackToThePageAsDataUri() throws Exception {
        openNotices();
        assertTrue(go(browser.mWebView, link(html, page, "Take a photo")));
        Intent camera = askedOtherApp(MediaStore.ACTION_IMAGE_CAPTURE);
        // The output extra is the file URI the scanner gave back, so its path is the file on disk.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(Paths.get(output.getPath()), picture()); // the camera takes the picture
        // The camera answers RESULT_OK with no data, so the app must read the picture from the
        // output file.
        app.answer(camera, Activity.RESULT_OK, null);
        assertTrue(app.waitFor(3000, PhotoActivity.class));
        PhotoActivity photo = app.top(PhotoActivity.class);
        assertTrue(app.waitFor(3000, () -> photo.bmp != null));
        // At the starting scale, the zoom-out button is off.
        assertFalse(app.view(R.id.small).isEnabled());
        float scale = values(photo.matrix)[Matrix.MSCALE_X];
        app.click(R.id.big);
        // One zoom-in multiplies the X scale by 1.25. For example, 0.5 becomes 0.625, and one
        // zoom-out returns it to 0.5.
        assertEquals(scale * 1.25f, values(photo.matrix)[Matrix.MSCALE_X], 0.001f);
        assertTrue(app.view(R.id.small).isEnabled());
        app.click(R.id.small);
        assertEquals(scale, values(photo.matrix)[Matrix.MSCALE_X], 0.001f);
        app.click(R.id.rotate);
        // This holds for a quarter turn: rotating a matrix of scale s by 90 degrees moves ±s into
        // the X skew entry.
        assertEquals(scale, Math.abs(values(photo.matrix)[Matrix.MSKEW_X]), 0.001f);
        app.click(R.id.right_button); // send
        assertTrue(app.waitFor(3000, MainTabActivity.class));
        // The base64 must equal that of the file's bytes, so the picture reaches the page
        // unchanged, wrapped in a photoBack call inside eval.
        assertEquals("javascript:eval(photoBack('data:image/png;base64,"
                + Base64.getEncoder().encodeToString(picture()) + "'));", lastUrl(browser.mWebView));
    }

    /**
     * Three gallery picks: a text file is refused with a toast, a picture left with the back
     * button sends nothing, and a picture sent from the preview goes back as a data URI.
     */
    @Test
    public void galleryPictureGoesBackAndOtherFilesOrACancelSendNothing() throws Exception {
        openNotices();
        File notes = new File(Environment.getExternalStorageDirectory(), "Download/notes.txt");
        File form = new File(Environment.getExternalStorageDirectory(), "DCIM/form.png");
        notes.getParentFile().mkdirs();
        form.getParentFile().mkdirs();
        Files.write(notes.toPath(), "not a picture".getBytes());
        Files.write(form.toPath(), picture());
        String choose = link(html, page, "Choose a picture");
        // The page's current URL; it must stay the last loaded URL whenever nothing is sent back.
        String shown = lastUrl(browser.mWebView);

        assertTrue(go(browser.mWebView, choose));
        // Each pick answers the get-content request with a file URI as the result data.
        app.answer(askedOtherApp(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        // The text file gets the app's no-support toast, and the page is not called.
        assertEquals(app.top().getString(R.string.noSupportFile), ShadowToast.getTextOfLatestToast());
        assertEquals(shown, lastUrl(browser.mWebView));

        assertTrue(go(browser.mWebView, choose));
        app.answer(askedOtherApp(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(form)));
        assertTrue(app.waitFor(3000, PhotoActivity.class));
        app.click(R.id.left_button); // back: nothing is sent
        assertTrue(app.waitFor(3000, MainTabActivity.class));
        assertEquals(shown, lastUrl(browser.mWebView));

        assertTrue(go(browser.mWebView, choose));
        app.answer(askedOtherApp(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(form)));
        assertTrue(app.waitFor(3000, PhotoActivity.class));
        app.click(R.id.right_button);
        assertTrue(app.waitFor(3000, MainTabActivity.class));
        assertEquals("javascript:eval(photoBack('data:image/png;base64,"
                + Base64.getEncoder().encodeToString(picture()) + "'));", lastUrl(browser.mWebView));
    }

    /** A stroke across the drawing from x0 to x1 at height y. */
    private void stroke(View v, float x0, float x1, float y) throws Exception {
        // Events carry time 0 and meta state 0. Moves follow every 20 pixels from x0, and the up
        // lands on x1 even if the steps miss it. For example, x0 100 and x1 300 give moves at 120,
        // 140, ..., 300.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (float x = x0 + 20; x <= x1; x += 20)
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y, 0));
        // Lets the view handle the events before its bitmap is read.
        app.idle(20);
    }

    private static Bitmap png(String base64) {
        // Decodes base64 PNG into a bitmap, the format of both getBase64Data and the page's
        // answer.
        byte[] b = Base64.getDecoder().decode(base64);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /**
     * The red channel of a pixel. The pictures are grey, so red gives the grey level: 0 black, 200
     * the form, 255 the white field.
     */
    private static int gray(Bitmap b, int x, int y) {
        return Color.red(b.getPixel(x, y));
    }

    /**
     * The page's editImg bridge call opens TuyaActivity, where strokes are drawn, undone, cleared
     * and saved; the saved drawing comes back through signBack.
     */
    @Test
    public void handwritingOnAPictureGoesBackToThePage() throws Exception {
        openNotices();
        // The three quoted arguments of the page's local_obj.editImg call are taken from the HTML
        // and passed to the bridge as they are.
        Matcher edit = Pattern.compile("local_obj\\.editImg\\('([^']*)','([^']*)','([^']*)'\\)").matcher(html);
        assertTrue(edit.find());
        bridge(browser.mWebView, "local_obj", "editImg", edit.group(1), edit.group(2), edit.group(3));
        assertTrue(app.waitFor(3000, TuyaActivity.class));
        TuyaActivity tuya = app.top(TuyaActivity.class);
        TuyaView drawing = (TuyaView) app.view(R.id.myTuyaView);
        // The drawing keeps a 4:3 shape: its height is the width times 0.75, rounded. For example,
        // 480 wide gives 360.
        assertEquals(Math.round(drawing.getWidth() * 0.75), drawing.getHeight());
        // the picture: a grey form (200) with a white field in the middle
        assertTrue(app.waitFor(5000, () -> gray(png(drawing.getBase64Data()), 3, 3) == 200));
        int x = drawing.getWidth() / 2, y = drawing.getHeight() / 2;
        // The middle is white before any stroke.
        assertEquals(255, gray(png(drawing.getBase64Data()), x, y));

        stroke(drawing, x - 100, x + 100, y); // pen 10 wide
        // With the pen 10 wide, the centre turns black, but 9 pixels below stays white, beyond
        // half the width.
        assertEquals(0, gray(png(drawing.getBase64Data()), x, y));
        assertEquals(255, gray(png(drawing.getBase64Data()), x, y + 9));
        // Undo removes that one stroke.
        app.click(R.id.btnUndraw);
        assertEquals(255, gray(png(drawing.getBase64Data()), x, y));

        // The paint button opens the pen window, whose seek bar sets the width.
        app.click(R.id.btnPaint);
        tuya.paintSeek.setProgress(20); // pen 30 wide
        stroke(drawing, x - 100, x + 100, y);
        stroke(drawing, x - 100, x + 100, y - 30);
        // With the pen 30 wide, y + 12 lies inside the stroke at y, whose half width is 15.
        assertEquals(0, gray(png(drawing.getBase64Data()), x, y + 12));
        // Redraw clears both strokes, leaving both lines white.
        app.click(R.id.btnRedraw);
        assertEquals(255, gray(png(drawing.getBase64Data()), x, y));
        assertEquals(255, gray(png(drawing.getBase64Data()), x, y - 30));

        stroke(drawing, x - 100, x + 100, y);
        // The pen window is closed before saving.
        tuya.paintWin.dismiss();
        app.click(R.id.btnSaveTuya);
        assertTrue(app.waitFor(3000, MainTabActivity.class));
        // The saved drawing arrives as the one argument of signBack, a base64 PNG that holds both
        // the last stroke and the form's grey.
        Matcher back = Pattern.compile("javascript:signBack\\('(.*)'\\)").matcher(lastUrl(browser.mWebView));
        assertTrue(lastUrl(browser.mWebView), back.matches());
        Bitmap signed = png(back.group(1));
        assertEquals(0, gray(signed, x, y));
        assertEquals(200, gray(signed, 3, 3));

        // leaving the drawing with the back key hands the page nothing
        bridge(browser.mWebView, "local_obj", "editImg", edit.group(1), edit.group(2), edit.group(3));
        assertTrue(app.waitFor(3000, TuyaActivity.class));
        // A back press is sent as a down followed by an up.
        app.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(app.waitFor(3000, MainTabActivity.class));
        assertEquals("javascript:signBack('')", lastUrl(browser.mWebView));
    }
}

