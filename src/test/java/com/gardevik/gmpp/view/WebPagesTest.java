/*
 * Tests the app's web screens against a local portal server after TabsSignIn has signed in. They
 * cover the sign-on page the main tabs load, token refresh and automatic sign-in again, the app
 * grid, and the browser tab's windows and floating bar. They also cover page links that call back
 * into the app, downloads through the WebView and DownloadService, uploads through UploadService,
 * and the upload question after a document is edited in another app. Pages are played with
 * WebPlayer calls on each screen's WebView. The static helpers expect MainTabActivity on top, and
 * signOn yields the home screen that several tests need.
 */
package com.gardevik.gmpp.view;

import static com.gardevik.gmpp.WebPlayer.bridge;
import static com.gardevik.gmpp.WebPlayer.fetch;
import static com.gardevik.gmpp.WebPlayer.go;
import static com.gardevik.gmpp.WebPlayer.link;
import static com.gardevik.gmpp.WebPlayer.lastUrl;
import static com.gardevik.gmpp.WebPlayer.load;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.gmpp.AppDriver;
import com.gardevik.gmpp.TabsSignIn;
import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.service.DownloadService;
import com.gardevik.gmpp.service.UploadService;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.util.DESedeUtil;
import com.gardevik.gmpp.util.DialogUtil;
import com.gardevik.gmpp.util.Util;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import portalstub.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private PortalServer server;
    /**
     * Base address of the local server on its chosen port, for comparing the URLs the app loads.
     */
    private String t6;

    @Before
    public void startServer() throws Exception {
        server = PortalServer.start(0);
        t6 = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The sign-on page the main tabs load next (after the one given, if any). */
    static String nextSignOnPage(AppDriver app, String before) throws Exception {
        // Waits up to five seconds for the main WebView's last URL to be a LoginVerify.aspx page
        // other than before. String.valueOf turns a null URL into "null", so the check does not
        // throw before the first load.
        MainTabActivity main = app.top(MainTabActivity.class);
        assertTrue(app.waitFor(5000, () -> String.valueOf(lastUrl(main.mWebView)).contains("LoginVerify.aspx")
                && !lastUrl(main.mWebView).equals(before)));
        return lastUrl(main.mWebView);
    }

    /** Plays the sign-on page the main tabs load, up to the home page. */
    static HomePageActivity signOn(AppDriver app) throws Exception {
        // Checks the sign-on URL's fixed query parts and loads the page. It expects the app to ask
        // for the page source through local_obj.showSource, and answers that call with the HTML
        // wrapped in head tags. After that, the home screen is fetched by name.
        MainTabActivity main = app.top(MainTabActivity.class);
        String verify = nextSignOnPage(app, null);
        assertTrue(verify, verify.startsWith(Constants.T6_SERVER + "/Mobile/System/LoginVerify.aspx?ssoToken="));
        assertTrue(verify, verify.contains("&fromMobile=1&fromIM=1&device=2&tt=")
                && verify.endsWith("&titleName=title&sso=1&ssoProvider=TokenSSO&noaudit=1&enforceLogin=1"));
        String html = load(main.mWebView, verify);
        // The app asks the loaded page for its own source through a javascript URL; the bridge
        // call below answers as the page would.
        assertTrue(lastUrl(main.mWebView).startsWith("javascript:window.local_obj.showSource("));
        bridge(main.mWebView, "local_obj", "showSource", "<head>" + html + "</head>");
        return (HomePageActivity) ActivityManagerUtil.getObject("HomePageActivity");
    }

    @Test
    public void signOnOpensThePortalHomePage() throws Exception {
        AppDriver app = TabsSignIn.signIn(server, "alice", "alice123");
        assertEquals(5, app.top(MainTabActivity.class).getCurrentTab());
        HomePageActivity home = signOn(app);
        String url = lastUrl(home.mWebView);
        assertEquals(t6 + "/Portal/m/home.aspx?_mbpt=1", url);
        assertTrue(load(home.mWebView, url).contains("Alice Chen"));
    }

    @Test
    public void refusedSignOnPageIsTriedAgainWithANewCode() throws Exception {
        AppDriver app = TabsSignIn.signIn(server, "alice", "alice123");
        MainTabActivity main = app.top(MainTabActivity.class);
        String verify = nextSignOnPage(app, null);
        fetch(verify); // the one-time code is used up: the page now refuses it
        String refused = load(main.mWebView, verify);
        assertTrue(refused.contains("refused"));
        bridge(main.mWebView, "local_obj", "showSource", "<head>" + refused + "</head>");
        String again = nextSignOnPage(app, verify);
        assertTrue(load(main.mWebView, again).contains("Login success"));
    }

    /** What the token timer runs, 5 minutes after sign-in and then every 20. */
    private static void refreshAsTheTimerDoes(MainTabActivity main) {
        // Builds the refresh URL from the current token encrypted by DESedeUtil, with a timeout of
        // 9. main is passed both as the first and as the last argument.
        main.mRequestAPI.refreshSinglelogin(main, Constants.T6_SERVER
                + "/Services/Identification/Server/httpRequest.ashx?cmd=4&lang=2052&encAlgo=2&token="
                + DESedeUtil.encryptToken(Constants.currentToken) + "&timeout=9", main);
    }

    @Test
    public void failedTokenRefreshesSignInAgain() throws Exception {
        AppDriver app = TabsSignIn.signIn(server, "alice", "alice123");
        MainTabActivity main = app.top(MainTabActivity.class);
        // the token timer starts once the menu has come
        assertTrue(app.waitFor(5000, () -> ReflectionHelpers.getField(main, "mTimer") != null));
        String verify = nextSignOnPage(app, null);
        refreshAsTheTimerDoes(main); // accepted: the pages are signed on again
        verify = nextSignOnPage(app, verify);

        // The same port keeps the app's server address valid for the new server.
        int port = server.getPort();
        server.stop();
        server = PortalServer.start(port); // the server forgot its tokens
        String oldToken = Constants.currentToken;
        // Each of three failures raises retryGetTokenTime by one, checked after each call: 1, 2,
        // then 3.
        for (int failed = 1; failed <= 3; failed++) {
            refreshAsTheTimerDoes(main);
            int n = failed;
            assertTrue(app.waitFor(3000, () -> main.retryGetTokenTime == n));
        }
        // Up to the third failure, no auto sign-in timer has started.
        assertNull(ReflectionHelpers.getField(main, "mAutoLoginTimer"));
        refreshAsTheTimerDoes(main);
        assertTrue(app.waitFor(3000, () -> ReflectionHelpers.getField(main, "mAutoLoginTimer") != null
                && ReflectionHelpers.getField(main, "mTimer") == null));
        // 5 s later the app signs in again with the saved user and password
        assertTrue(app.waitFor(12000, () -> !oldToken.equals(Constants.currentToken)));
        // After the new sign-in, the timers swap back: the token timer runs and the auto sign-in
        // timer is cleared.
        assertTrue(app.waitFor(2000, () -> ReflectionHelpers.getField(main, "mAutoLoginTimer") == null
                && ReflectionHelpers.getField(main, "mTimer") != null));
        // A refresh with the new token is accepted, so another sign-on page follows.
        refreshAsTheTimerDoes(main);
        nextSignOnPage(app, verify);
    }

    /** A finger on the bottom bar's slot (0 home, 1 apps, 2 web pages, 3 settings). */
    static void bottomBar(AppDriver app, int slot) throws Exception {
        View bar = app.top(MainTabActivity.class).getBottombar();
        // The bar is split into four equal slots across the screen width, and the touch goes to a
        // slot's centre. For example, on a 480-pixel screen, slot 1 is at (1 + 0.5) * 480 / 4 =
        // 180.
        float x = (slot + 0.5f) * Util.getScreenWidth() / 4;
        // A down and an up at the same point, 10 pixels down the bar, make a tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        app.idle(100);
    }

    /** Taps the menu item with this name (the grid breaks long names) on the app grid. */
    static void tapMenuItem(AppDriver app, String name) throws Exception {
        GridView grid = (GridView) app.view(R.id.office_app_gallery);
        // Retries for up to five seconds, since the grid fills as the menu arrives. Names are
        // compared with line breaks removed, and the first match is clicked with its position as
        // both position and id.
        assertTrue("no menu item " + name, app.waitFor(5000, () -> {
            for (int i = 0; i < grid.getChildCount(); i++)
                if (((TextView) grid.getChildAt(i).findViewById(R.id.office_list_name)).getText().toString().replace("\n", "").equals(name))
                    return grid.performItemClick(grid.getChildAt(i), i, i);
            return false;
        }));
        app.idle(100);
    }

    /** The screen shows the view (it slides as it is drawn) until the condition holds. */
    static boolean drawn(AppDriver app, View view, java.util.function.BooleanSupplier until) throws Exception {
        // The bitmap is one pixel larger than the view each way, so a view not yet laid out still
        // gets a valid 1x1 bitmap. Each check draws the view first, so the sliding moves on
        // between checks.
        Canvas screen = new Canvas(Bitmap.createBitmap(view.getWidth() + 1, view.getHeight() + 1, Bitmap.Config.ARGB_8888));
        return app.waitFor(3000, () -> {
            view.draw(screen);
            return until.getAsBoolean();
        });
    }

    /** The rows of the window list over the bottom bar. */
    private static ListView windowList(AppDriver app) throws Exception {
        // Waits for the window list popup, then gives the list up to two seconds until every
        // adapter row has a child view.
        assertTrue(app.waitFor(2000, DialogUtil::PopWebViewListShown));
        ListView list = (ListView) DialogUtil.getPopUpWebList().getContentView().findViewById(R.id.bottom_weblist);
        app.waitFor(2000, () -> list.getChildCount() == list.getCount());
        return list;
    }

    @Test
    public void webItemsOpenInTheBrowserTabAsWindows() throws Exception {
        AppDriver app = TabsSignIn.signIn(server, "alice", "alice123");
        MainTabActivity main = app.top(MainTabActivity.class);
        signOn(app);
        bottomBar(app, 1);
        // Slot 1 shows the app grid on tab 0; opening a web item moves to tab 1, the browser.
        assertEquals(0, main.getCurrentTab());
        tapMenuItem(app, "Office");
        tapMenuItem(app, "Notices");
        assertEquals(1, main.getCurrentTab());
        ShortcutBrowser browser = (ShortcutBrowser) ActivityManagerUtil.getObject("ShortcutBrowser");
        String notices = t6 + "/Portal/m/app.aspx?AppId=2&fromIM=1";
        assertEquals(notices, lastUrl(browser.mWebView));
        // The number on the bottom bar counts the open windows.
        assertEquals("1", app.text(R.id.bottombar_webviewlistnumber));
        // The loading animation shows until the page is loaded.
        assertTrue(app.view(R.id.browser_animation).isShown());
        assertTrue(load(browser.mWebView, notices).contains("Notices"));
        assertFalse(app.view(R.id.browser_animation).isShown());

        bottomBar(app, 1);
        tapMenuItem(app, "Approvals");
        String approvals = t6 + "/Portal/m/app.aspx?AppId=3&fromIM=1";
        assertEquals(approvals, lastUrl(browser.mWebView));
        assertEquals("2", app.text(R.id.bottombar_webviewlistnumber));
        load(browser.mWebView, approvals);

        // the window list opens a window ...
        bottomBar(app, 2);
        // One row per window, with Notices, opened first, in the first row.
        ListView list = windowList(app);
        assertEquals(2, list.getChildCount());
        assertEquals("Notices", ((TextView) list.getChildAt(0).findViewById(R.id.weblistitem_name)).getText().toString());
        View row = list.getChildAt(0);
        // An up event on the row alone selects it: the list closes and the browser shows that
        // window's page again.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        app.idle(100);
        assertFalse(DialogUtil.PopWebViewListShown());
        assertEquals(notices, lastUrl(browser.mWebView));
        load(browser.mWebView, notices);
        // ... and closes one
        bottomBar(app, 2);
        list = windowList(app);
        // Closing the second row, Approvals, leaves one window, and the counter falls to 1.
        list.getChildAt(1).findViewById(R.id.weblistitem_close).performClick();
        assertTrue(app.waitFor(3000, () -> "1".equals(app.text(R.id.bottombar_webviewlistnumber))));
        assertEquals(1, main.getWebItemList().size());
        assertEquals("Notices", main.getWebItemList().get(0).getWebName());

        // the floating web bar
        assertTrue(app.waitFor(2000, () -> main.popupButton != null && main.popupButton.isShowing()));
        View arrow = main.popupButton.getContentView();
        arrow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        arrow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(app.waitFor(1000, () -> main.mPopupWebBar != null));
        View bar = main.mPopupWebBar.getContentView();
        // The web bar slides in; drawn keeps drawing it until its touch area is shown.
        assertTrue(drawn(app, bar, () -> bar.findViewById(R.id.webpopview_touch).isShown()));
        String page = t6 + "/Portal/m/app.aspx?AppId=2&fromIM=1&more=1"; // a second page in the window
        load(browser.mWebView, page);
        bar.findViewById(R.id.webpopview_btn_back).performClick();
        // Back is handed to the page's own goBack as a javascript URL.
        assertEquals("javascript:goBack()", lastUrl(browser.mWebView));
        browser.mWebView.goBack(); // the page's goBack(): window.history.go(-1)
        assertEquals(notices, browser.mWebView.getUrl());
        // Forward acts on the WebView itself, returning to the second page.
        bar.findViewById(R.id.webpopview_btn_forward).performClick();
        assertEquals(page, browser.mWebView.getUrl());
        bar.findViewById(R.id.webpopview_btn_reflash).performClick();
        // Refresh reloads the WebView exactly once.
        assertEquals(1, shadowOf(browser.mWebView).getReloadInvocations());
        // Exit closes the last window: the list empties, the blank browser view shows and the
        // counter hides.
        bar.findViewById(R.id.webpopview_btn_exit).performClick();
        assertEquals(0, main.getWebItemList().size());
        assertTrue(app.view(R.id.browser_blank).isShown());
        assertFalse(app.view(R.id.bottombar_webviewlistnumber).isShown());
    }

    @Test
    public void pageThatDoesNotFinishShowsTheLoadingError() throws Exception {
        AppDriver app = TabsSignIn.signIn(server, "alice", "alice123");
        MainTabActivity main = app.top(MainTabActivity.class);
        bottomBar(app, 1);
        tapMenuItem(app, "Home");
        ShortcutBrowser browser = (ShortcutBrowser) ActivityManagerUtil.getObject("ShortcutBrowser");
        String url = lastUrl(browser.mWebView);
        assertEquals(t6 + "/Portal/m/home.aspx?_mbpt=1&fromIM=1", url);
        // Starts the page by calling the WebView client's onPageStarted directly, with no finish
        // to follow.
        shadowOf(browser.mWebView).getWebViewClient().onPageStarted(browser.mWebView, url, null);
        // the page never finishes; meanwhile the user looks at the app grid
        bottomBar(app, 1);
        String error = main.getString(R.string.loading_error);
        // Waits TIME_OUT plus two seconds of slack.
        assertTrue(app.waitFor(ShortcutBrowser.TIME_OUT + 2000, browser::isShowTimeoutDialogue));
        assertFalse(app.texts().contains(error));
        bottomBar(app, 2);
        assertTrue(app.texts().contains(error));
        assertTrue(app.view(R.id.browser_animation).isShown());
    }

    @Test
    public void pageLinksSwitchPortalGoBackCloseAndSignInAgain() throws Exception {
        AppDriver app = TabsSignIn.signIn(server, "alice", "alice123");
        MainTabActivity main = app.top(MainTabActivity.class);
        HomePageActivity home = signOn(app);
        String homeUrl = lastUrl(home.mWebView);
        String html = load(home.mWebView, homeUrl);
        MainMenuActivity menu = (MainMenuActivity) ActivityManagerUtil.getObject("MainMenuActivity");
        assertFalse(go(home.mWebView, link(html, homeUrl, "portal=2")));
        assertEquals(2, menu.getMenuId());
        assertTrue(go(home.mWebView, link(html, homeUrl, "jsbridge://backappnotification")));
        assertEquals(0, main.getCurrentTab());
        tapMenuItem(app, "Projects");
        ShortcutBrowser browser = (ShortcutBrowser) ActivityManagerUtil.getObject("ShortcutBrowser");
        String projects = lastUrl(browser.mWebView);
        html = load(browser.mWebView, projects);
        assertTrue(html.contains("Projects"));
        // Closing the window returns to the app grid on tab 0.
        assertTrue(go(browser.mWebView, link(html, projects, "jsbridge://closewebnotification")));
        assertEquals(0, main.getCurrentTab());

        CookieManager.getInstance().removeAllCookies(null); // the portal session is over
        bottomBar(app, 2);
        browser.reload();
        html = load(browser.mWebView, projects);
        assertTrue(go(browser.mWebView, link(html, projects, "jsbridge://reloginnotification")));
        assertTrue(app.waitFor(3000, LoginActivity.class));
        // Signing in again opens the sign-in screen and finishes the main tabs.
        assertTrue(main.isFinishing());
    }

    static File downloaded(String name) {
        // Where files from web pages are saved: the shortcutfile folder under GMPP/1001 on
        // external storage.
        return new File(Environment.getExternalStorageDirectory(), "GMPP/1001/shortcutfile/" + name);
    }

    /** The app asked another app to show the file, by its type. */
    static void askedToOpen(AppDriver app, File file, String type) throws Exception {
        // Waits up to five seconds, then removes the latest intent sent elsewhere, so each call
        // needs a new one. It must be a view request with the given type for the file's URI.
        assertTrue(app.waitFor(5000, () -> !app.elsewhere.isEmpty()));
        Intent open = app.elsewhere.remove(app.elsewhere.size() - 1);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(type, open.getType());
        assertEquals(Uri.fromFile(file), open.getData());
    }

    @Test
    public void fileLinkOnTheHomePageDownloadsUnderItsServerName() throws Exception {
        AppDriver app = TabsSignIn.signIn(server, "alice", "alice123");
        HomePageActivity home = signOn(app);
        String url = lastUrl(home.mWebView);
        String html = load(home.mWebView, url);
        String file = link(html, url, "Welcome.txt");
        assertTrue(file, file.contains("FileID=") && file.contains("&ct=1"));
        assertTrue(go(home.mWebView, file));
        askedToOpen(app, downloaded("Welcome.txt"), "text/plain");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/Welcome.txt")),
                Files.readAllBytes(downloaded("Welcome.txt").toPath()));
    }

    @Test
    public void browserDownloadsLinksToFilesAndWhatThePageHandsOver() throws Exception {
        AppDriver app = TabsSignIn.signIn(server, "alice", "alice123");
        signOn(app);
        bottomBar(app, 1);
        tapMenuItem(app, "Home");
        ShortcutBrowser browser = (ShortcutBrowser) ActivityManagerUtil.getObject("ShortcutBrowser");
        String url = lastUrl(browser.mWebView);
        String html = load(browser.mWebView, url);
        // a document link: saved under the name the file service gives
        assertTrue(go(browser.mWebView, link(html, url, "Form.png")));
        askedToOpen(app, downloaded("Form.png"), "image/png");
        // a link to a file of a known type: saved under its own name
        bottomBar(app, 1);
        tapMenuItem(app, "Office");
        tapMenuItem(app, "Notices");
        url = lastUrl(browser.mWebView);
        html = load(browser.mWebView, url);
        String attachment = link(html, url, "Welcome.txt");
        assertEquals(t6 + "/Portal/m/files/Welcome.txt", attachment);
        assertTrue(go(browser.mWebView, attachment));
        askedToOpen(app, downloaded("Welcome.txt"), "text/plain");
        // a download the page hands over needs the storage card
        DownloadListener listener = shadowOf(browser.mWebView).getDownloadListener();
        downloaded("Welcome.txt").delete();
        // With the card removed, the handed-over download only shows the storage toast and writes
        // nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The standard DownloadListener arguments: the URL, an empty user agent and content
        // disposition, text/plain and a length of 32.
        listener.onDownloadStart(attachment, "", "", "text/plain", 32);
        app.idle(500);
        assertEquals(app.top().getString(R.string.isSDcardExit), ShadowToast.getTextOfLatestToast());
        assertFalse(downloaded("Welcome.txt").exists());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        listener.onDownloadStart(attachment, "", "", "text/plain", 32);
        askedToOpen(app, downloaded("Welcome.txt"), "text/plain");
        // one the server sends without its name: saved under the address's last part
        listener.onDownloadStart(t6 + "/ClientFiles/apps/notes.apk", "", "", NativeAppTest.APK, 0);
        // The saved name comes from the URL's last path part, notes.apk.
        askedToOpen(app, downloaded("notes.apk"), NativeAppTest.APK);
    }

    @Test
    public void downloadThatFailsOrCannotBeOpenedSaysSo() throws Exception {
        AppDriver app = TabsSignIn.signIn(server, "alice", "alice123");
        HomePageActivity home = signOn(app);
        String url = lastUrl(home.mWebView);
        String html = load(home.mWebView, url);
        String file = link(html, url, "Welcome.txt");
        // the server no longer has the file
        assertTrue(go(home.mWebView, file.replaceAll("ViewGuid=[^&]*", "ViewGuid=gone")));
        assertTrue(app.waitFor(5000, () -> app.top().getString(R.string.downloadfile_error).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(downloaded("Welcome.txt").exists());
        // no app on the device opens the type
        shadowOf(AppDriver.app()).checkActivities(true);
        assertTrue(go(home.mWebView, file));
        assertTrue(app.waitFor(5000, () -> app.top().getString(R.string.downloadfile_nosupport).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(downloaded("Welcome.txt").exists());
    }

    @Test
    public void downloadServiceFetchesAKeyAndTheFile() throws Exception {
        AppDriver app = TabsSignIn.signIn(server, "alice", "alice123");
        HomePageActivity home = signOn(app);
        String url = lastUrl(home.mWebView);
        Uri page = Uri.parse(link(load(home.mWebView, url), url, "Welcome.txt"));
        // Listens before the start, so no failure is missed.
        List<Intent> heard = failuresHeard(app);

        File saved = new File(Environment.getExternalStorageDirectory(), "GMPP/1001/files/Welcome.txt");
        startDownloadService(app, Integer.parseInt(page.getQueryParameter("FileID")), page.getQueryParameter("ViewGuid"), saved);
        // The saved file is complete at 32 bytes, the size of the server's Welcome.txt.
        assertTrue(app.waitFor(8000, () -> saved.length() == 32));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/Welcome.txt")), Files.readAllBytes(saved.toPath()));
        assertTrue(heard.isEmpty());
        // a file the service does not have
        File none = new File(Environment.getExternalStorageDirectory(), "GMPP/1001/files/none.txt");
        // A FileID of 99 with an unknown guid brings a FAILURE broadcast and writes nothing.
        startDownloadService(app, 99, "none", none);
        assertTrue(app.waitFor(5000, () -> !heard.isEmpty()));
        assertFalse(none.exists());
    }

    /** The failure broadcasts the screen on top hears from now on. */
    private static List<Intent> failuresHeard(AppDriver app) {
        // Registers a receiver for Constants.FAILURE on the top activity that adds every intent it
        // gets to the returned list.
        List<Intent> heard = new ArrayList<>();
        app.top().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(Constants.FAILURE));
        return heard;
    }

    private static void startDownloadService(AppDriver app, int fileId, String viewGuid, File to) {
        // Passes the file's id, guid and target path as the extras the service reads.
        app.top().startService(new Intent(app.top(), DownloadService.class).putExtra("FileID", fileId)
                .putExtra("ViewGuid", viewGuid).putExtra("filepath", to.getPath()));
    }

    /** Whether a thread the service started is still alive. */
    private static boolean threadsOf(Class<?> service) {
        // Counts only live threads whose class is nested in the service class, such as
        // DownloadService$1. A plain Thread running a Runnable would not match.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getClass().getName().startsWith(service.getName() + "$"));
    }

    @Test
    public void downloadServiceFailsWhenTheKeyOrTheFileCannotBeHad() throws Exception {
        AppDriver app = TabsSignIn.signIn(server, "alice", "alice123");
        // a file service that refuses the key of file 1 and breaks off file 2 after 10 bytes
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", ex -> {
            String q = ex.getRequestURI().getQuery();
            // act=13 marks a key request, which gets no body (length -1): status 500 for file 1,
            // 200 otherwise. A file request gets a chunked 200 (length 0) carrying ten zero bytes.
            boolean key = q.contains("act=13");
            ex.sendResponseHeaders(key && q.contains("FileID=1") ? 500 : 200, key ? -1 : 0);
            if (!key) {
                ex.getResponseBody().write(new byte[10]);
                ex.getResponseBody().flush();
                // For file 2, the handler throws after the bytes, so the response breaks off
                // before the chunked body is closed.
                if (q.contains("FileID=2"))
                    throw new IOException("cut off");
            }
            ex.close();
        });
        files.start();
        // Points the file server address in Constants at this server.
        Constants.fileServeraddress = "http://127.0.0.1:" + files.getAddress().getPort();
        List<Intent> heard = failuresHeard(app);
        try {
            // restarted after the process was killed: a sticky service gets no intent
            Robolectric.buildService(DownloadService.class).create().get().onStartCommand(null, 0, 1);
            File one = new File(Environment.getExternalStorageDirectory(), "GMPP/1001/files/one.txt");
            startDownloadService(app, 1, "g", one);
            // File 1 fails at its key, so its bytes are never asked for.
            assertTrue(app.waitFor(5000, () -> heard.size() == 1));
            File two = new File(Environment.getExternalStorageDirectory(), "GMPP/1001/files/two.txt");
            startDownloadService(app, 2, "g", two);
            // File 2 gets its key but fails during the transfer.
            assertTrue(app.waitFor(5000, () -> heard.size() == 2));
            assertTrue(app.waitFor(3000, () -> !threadsOf(DownloadService.class)));
            assertFalse(one.exists());
            assertFalse(two.exists());
        } finally {
            files.stop(0);
        }
    }

    @Test
    public void uploadServiceSendsTwoFilesStartedAtOnceAndFailsAMissingOne() throws Exception {
        AppDriver app = TabsSignIn.signIn(server, "alice", "alice123");
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Constants.DONE);
        filter.addAction(Constants.FAILURE);
        app.top().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records position and OrigName of each DONE or FAILURE broadcast; a missing extra
                // reads -1 or null.
                heard.add(intent.getIntExtra("position", -1) + " " + intent.getStringExtra("OrigName"));
            }
        }, filter);
        File dir = new File(Environment.getExternalStorageDirectory(), "GMPP/1001/files");
        dir.mkdirs();
        String[] names = {"a.txt", "b.txt", "none.txt"};
        Files.write(new File(dir, "a.txt").toPath(), "a".getBytes());
        Files.write(new File(dir, "b.txt").toPath(), "b".getBytes());
        // Each start carries its own position; none.txt is never written.
        for (int i = 0; i < names.length; i++)
            app.top().startService(new Intent(app.top(), UploadService.class).putExtra("filename", names[i])
                    .putExtra("filepath", new File(dir, names[i]).getPath()).putExtra("filetype", "txt").putExtra("position", i));
        assertTrue(app.waitFor(8000, () -> heard.size() == 3));
        // Sorted, because the uploads finish in any order. The missing file's broadcast has no
        // OrigName, so it reads "2 null".
        Collections.sort(heard);
        assertEquals(Arrays.asList("0 a.txt", "1 b.txt", "2 null"), heard);
        assertTrue(app.waitFor(3000, () -> !threadsOf(UploadService.class)));
    }

    /** Opens a document from the home page's edit list: it downloads and another app shows it. */
    private static File openForEditing(AppDriver app, HomePageActivity home) throws Exception {
        // The home page's edit link (isedit=1) does not make go return true. The list it points to
        // is fetched directly, and its Welcome.txt link is followed.
        String url = Constants.T6_SERVER + Constants.HOME_PAGE;
        String edit = link(load(home.mWebView, url), url, "isedit=1");
        assertFalse(go(home.mWebView, edit));
        assertTrue(go(home.mWebView, link(fetch(edit), edit, "Welcome.txt")));
        askedToOpen(app, downloaded("Welcome.txt"), "text/plain");
        return downloaded("Welcome.txt");
    }

    private static String uploadQuestion(AppDriver app) {
        // Returns the screen's texts when they include the app's upload question, else null; the
        // waits test for non-null.
        return app.texts().contains("该文件已修改，是否确定要上传?") ? app.texts() : null;
    }

    @Test
    public void documentEditedInAnotherAppIsUploadedOnReturn() throws Exception {
        AppDriver app = TabsSignIn.signIn(server, "alice", "alice123");
        HomePageActivity home = signOn(app);
        bottomBar(app, 2); // a look at the browser tab, no page open there
        bottomBar(app, 0);
        File doc = openForEditing(app, home);
        // Going to the background and appending to the file makes the app ask after GO_BACKGROUND.
        app.foreground(false);
        Files.write(doc.toPath(), "Edited on the phone.\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        assertTrue(app.waitFor(HomePageActivity.GO_BACKGROUND + 3000, () -> uploadQuestion(app) != null));
        app.foreground(true);
        app.click(R.id.loginconfirm_cancel); // 确定
        // The size after the edit, which the answer, the progress bar maximum and its final value
        // must all show.
        int size = (int) doc.length();
        assertTrue(app.waitFor(8000, () -> String.valueOf(lastUrl(home.mWebView)).startsWith("javascript:MblODM")));
        // The answer calls mblODMDocBack with a numeric file id, the guid, a third value, the
        // name, the size and an empty last argument. For example, for 53 bytes the fifth argument
        // is '53'.
        Matcher back = Pattern.compile("javascript:MblODM\\.Common\\.mblODMDocBack\\('(\\d+)','([^']+)','([^']+)','Welcome\\.txt','"
                + size + "',''\\)").matcher(lastUrl(home.mWebView));
        assertTrue(lastUrl(home.mWebView), back.matches());
        assertEquals(size, home.mProgress.getMax());
        assertEquals(size, home.mProgress.getProgress());
        assertFalse(home.uploadFileDialog.isShowing());
        assertEquals(home.getString(R.string.uploadFileSuccess), ShadowToast.getTextOfLatestToast());
        // the file service keeps it, the portal records it for its user
        String stored = t6 + "/Services/FileService/urlDownload.ashx?FileID=" + back.group(1) + "&ViewGuid=" + back.group(2) + "&ct=1";
        assertArrayEquals(Files.readAllBytes(doc.toPath()), fetch(stored).getBytes());
        // The lambda cannot throw checked exceptions, so fetch's IOException is rethrown as an
        // AssertionError.
        assertTrue(app.waitFor(5000, () -> {
            try {
                return fetch(t6 + "/Portal/m/home.aspx?_mbpt=1").contains(size + " bytes, Welcome (Alice Chen, ");
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }));
    }

    @Test
    public void uploadIsOfferedOnlyAfterLeavingAndCanBeDeclinedOrFail() throws Exception {
        AppDriver app = TabsSignIn.signIn(server, "alice", "alice123");
        HomePageActivity home = signOn(app);
        // The portal's list before any upload, to compare after declining.
        String files = fetch(t6 + "/Portal/m/home.aspx?_mbpt=1");
        // still in the app 5 s later: no question
        openForEditing(app, home);
        assertFalse(app.waitFor(HomePageActivity.GO_BACKGROUND + 2000, () -> uploadQuestion(app) != null));
        // declined
        openForEditing(app, home);
        app.foreground(false);
        assertTrue(app.waitFor(HomePageActivity.GO_BACKGROUND + 3000, () -> uploadQuestion(app) != null));
        app.foreground(true);
        app.click(R.id.loginconfirm_ok); // 放弃
        app.idle(1000);
        // The portal's list is unchanged after declining.
        assertEquals(files, fetch(t6 + "/Portal/m/home.aspx?_mbpt=1"));
        // the file service cannot be reached
        openForEditing(app, home);
        app.foreground(false);
        assertTrue(app.waitFor(HomePageActivity.GO_BACKGROUND + 3000, () -> uploadQuestion(app) != null));
        app.foreground(true);
        // Stopping the server before confirming makes the upload fail; the progress dialog is
        // closed afterwards.
        server.stop();
        app.click(R.id.loginconfirm_cancel);
        assertTrue(app.waitFor(5000, () -> home.getString(R.string.uploadFileFail).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(home.uploadFileDialog.isShowing());
    }

    /** Opens the document named name for editing from the browser tab, up to the upload question. */
    private ShortcutBrowser editedFromTheBrowserTab(AppDriver app, String name) throws Exception {
        bottomBar(app, 1);
        tapMenuItem(app, "Home");
        ShortcutBrowser browser = (ShortcutBrowser) ActivityManagerUtil.getObject("ShortcutBrowser");
        String url = lastUrl(browser.mWebView);
        String edit = link(load(browser.mWebView, url), url, "isedit=1");
        // As openForEditing, but in the browser tab's WebView, waiting on
        // ShortcutBrowser.GO_BACKGROUND.
        assertFalse(go(browser.mWebView, edit));
        assertTrue(go(browser.mWebView, link(fetch(edit), edit, name)));
        askedToOpen(app, downloaded(name), "text/plain");
        app.foreground(false);
        assertTrue(app.waitFor(ShortcutBrowser.GO_BACKGROUND + 3000, () -> uploadQuestion(app) != null));
        app.foreground(true);
        return browser;
    }

    @Test
    public void documentEditedFromTheBrowserTabIsAnsweredThereOnly() throws Exception {
        AppDriver app = TabsSignIn.signIn(server, "alice", "alice123");
        HomePageActivity home = signOn(app);
        ShortcutBrowser browser = editedFromTheBrowserTab(app, "Welcome.txt");
        String homeShows = lastUrl(home.mWebView);
        app.click(R.id.loginconfirm_cancel);
        assertTrue(app.waitFor(8000, () -> String.valueOf(lastUrl(browser.mWebView)).startsWith(
                "javascript:MblODM.Common.mblODMDocBack('3','")));
        assertEquals(homeShows, lastUrl(home.mWebView));
        app.idle(1000);
        String files = fetch(t6 + "/Portal/m/home.aspx?_mbpt=1");
        // split with -1 keeps trailing empty pieces, so the pieces minus one give the number of
        // entries. For example, one entry splits into two pieces, and the portal must list the
        // upload exactly once.
        assertEquals(1, files.split("Welcome \\(Alice Chen, ", -1).length - 1);
    }

    @Test
    public void documentWithAQuoteInItsNameIsAnsweredToTheBrowserPage() throws Exception {
        // Restarts the server on a copy of its data that also holds a document whose name contains
        // an apostrophe.
        server.stop();
        TabsSignIn.server().stop(); // a copy of the stand-in's data, with this one document
        Files.createDirectories(TabsSignIn.data.resolve("files"));
        Files.writeString(TabsSignIn.data.resolve("files/Tom's notes.txt"), "Notes.\n");
        // The new server reads its users from the copy's users.txt.
        server = PortalServer.start(0, TabsSignIn.data.resolve("users.txt"));
        AppDriver app = TabsSignIn.signIn(server, "alice", "alice123");
        signOn(app);
        ShortcutBrowser browser = editedFromTheBrowserTab(app, "Tom's notes.txt");
        app.click(R.id.loginconfirm_cancel);
        assertTrue(app.waitFor(8000, () -> String.valueOf(lastUrl(browser.mWebView)).startsWith("javascript:MblODM")));
        // In the javascript answer the apostrophe is escaped with a backslash, and the size is 7,
        // the byte length of the document's text.
        assertTrue(lastUrl(browser.mWebView), lastUrl(browser.mWebView).endsWith(",'Tom\\'s notes.txt','7','')"));
    }
}
