/*
 * Drives a signed-in menu user through the app menu grid: opening a group and backing out of it,
 * opening a web item in the browser tab, reusing the cached menu tree, and showing count badges.
 * Each test creates its own server and app in the fields that tearDown shuts down, and every
 * helper reads the grid through the current app field. names waits until the grid reaches an exact
 * child count before shown reads the labels, so no assertion reads a grid that is still loading.
 */
package com.gardevik.gmpp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.gardevik.gmpp.AppDriver;
import com.gardevik.gmpp.TabsSignIn;
import com.gardevik.gmpp.util.ActivityManagerUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portalstub.PortalServer;

/** Jobs 2 and 3: the app menu from the server's tree, its cache, and the count badges. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    PortalServer server;
    AppDriver app;

    @After
    public void tearDown() {
        // app stays null when sign-in fails before it is assigned, so then only the server is
        // stopped.
        if (app != null)
            app.quit();
        server.stop();
    }

    @Test
    public void groupOpensChildrenBackGoesUpWebItemOpensBrowser() throws Exception {
        server = TabsSignIn.server();
        app = TabsSignIn.signIn(server, "carol", "carol123");
        MainTabActivity main = app.top(MainTabActivity.class);
        assertEquals("[Office, Notes, Home]", names(3).toString());
        GridView grid = (GridView) app.view(R.id.office_app_gallery); // one break, as getShortcutGalleryData puts it
        // Only here is the raw label compared; shown strips the line break, so the other name
        // lists hold whole words.
        assertEquals("Offic\ne", ((TextView) grid.getChildAt(0).findViewById(R.id.office_list_name)).getText().toString());

        click(0); // Office, a group
        assertEquals("[Notices, Approvals]", names(2).toString());
        assertEquals("Office", app.text(R.id.title_textView));
        // Inside a group the left button is visible so the user can go up; at the top level it is
        // INVISIBLE.
        assertEquals(View.VISIBLE, main.findViewById(R.id.left_button).getVisibility());

        back(main);
        assertEquals("[Office, Notes, Home]", names(3).toString());
        assertEquals("应用中心", app.text(R.id.title_textView));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.left_button).getVisibility());
        back(main); // at the top Back asks to leave the app
        assertEquals("确定要退出吗？", app.text(R.id.loginconfirm_msg));
        // This button dismisses the prompt without leaving, as MainTabTest's exit test shows, so
        // the menu stays usable for the next click.
        app.click(R.id.loginconfirm_ok);

        click(2); // Home, a web item
        // Tab 1 is the web tab, so a web item switches tabs instead of opening inside the grid.
        assertEquals(1, main.getCurrentTab());
        // The bottom bar counts open web pages, so one web item gives 1.
        assertEquals("1", app.text(R.id.bottombar_webviewlistnumber));
        ShortcutBrowser browser = (ShortcutBrowser) ActivityManagerUtil.getObject("ShortcutBrowser");
        // The page address gets the query parameters _mbpt=1 and fromIM=1 appended after the
        // item's page path.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/Portal/m/home.aspx?_mbpt=1&fromIM=1",
                shadowOf(browser.mWebView).getLastLoadedUrl());
    }

    @Test
    public void cachedTreeIsKeptWhileTheUpdateFlagStaysTheSame() throws Exception {
        server = TabsSignIn.server();
        app = TabsSignIn.signIn(server, "carol", "carol123");
        names(3);
        // The cache lives under a directory named after the server host, with its dots turned into
        // underscores.
        File cache = new File(Environment.getExternalStorageDirectory(), "GMPP/127_0_0_1/1003/-1/data1003");
        String tree = Files.readString(cache.toPath());
        assertTrue(tree, tree.contains("\"Name\":\"Home\""));
        // Quitting must also unregister the receiver for the done intent.
        app.quit();
        // the menu's download listener goes with it
        assertFalse(shadowOf(AppDriver.app()).hasReceiverForIntent(new Intent("com.gardevik.gmpp.done")));

        // the same flag: what the cache holds is shown, not asked again
        Files.writeString(cache.toPath(), tree.replace("\"Name\":\"Home\"", "\"Name\":\"Kept\""));
        app = TabsSignIn.signInAgain("carol", "carol123");
        assertEquals("[Office, Notes, Kept]", names(3).toString());
        // Checking again after a second of idle time shows that no later refresh replaces the
        // cached tree.
        app.idle(1000);
        assertEquals("[Office, Notes, Kept]", names(3).toString());
        app.quit();

        // the server's tree changes, so does its flag: the new tree is shown and cached
        Files.writeString(TabsSignIn.data.resolve("menu.json"), Files.readString(TabsSignIn.data.resolve("menu.json"))
                .replace("\"Name\":\"Home\"", "\"Name\":\"Start\""), StandardCharsets.UTF_8);
        app = TabsSignIn.signInAgain("carol", "carol123");
        names(3);
        // The grid may first show the cached tree, so this waits up to 5 s for the fetched one
        // instead of trusting the first three names.
        assertTrue(app.waitFor(5000, () -> shown().toString().equals("[Office, Notes, Start]")));
        assertTrue(Files.readString(cache.toPath()).contains("\"Name\":\"Start\""));
    }

    @Test
    public void countsSetBadgesOnStartAndOnTheTimer() throws Exception {
        server = TabsSignIn.server("counts.txt", "* 1 120\n1003 5 7\n");
        app = TabsSignIn.signIn(server, "carol", "carol123");
        names(3);
        // badge returns null while a badge is hidden, so the literal is compared on the left to
        // keep waitFor from throwing.
        assertTrue(app.waitFor(3000, () -> "7".equals(badge(2))));
        assertEquals("99+", badge(0));

        // The app is not restarted here, so the new count can only come from the timer; the 13 s
        // wait must cover at least one tick.
        Files.writeString(TabsSignIn.data.resolve("counts.txt"), "1003 5 8\n");
        assertTrue(app.waitFor(13000, () -> "8".equals(badge(2))));
    }

    private List<String> names(int count) throws Exception {
        GridView grid = (GridView) app.view(R.id.office_app_gallery);
        // On a timeout the error lists all text on screen, which shows what the app displayed
        // instead of the menu.
        if (!app.waitFor(8000, () -> grid.getChildCount() == count))
            throw new AssertionError("grid: " + app.texts());
        return shown();
    }

    private List<String> shown() {
        GridView grid = (GridView) app.view(R.id.office_app_gallery);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.office_list_name)).getText().toString()
                    .replace("\n", ""));
        return names;
    }

    /** The badge of the grid's item, or null when it shows none. */
    private String badge(int index) {
        GridView grid = (GridView) app.view(R.id.office_app_gallery);
        TextView num = (TextView) grid.getChildAt(index).findViewById(R.id.office_list_num);
        return num.getVisibility() == View.VISIBLE ? num.getText().toString() : null;
    }

    private void click(int index) throws Exception {
        GridView grid = (GridView) app.view(R.id.office_app_gallery);
        // The position and the row id are both passed as the index.
        grid.performItemClick(grid.getChildAt(index), index, index);
        // The idle time lets the work posted by the click run before the caller asserts.
        app.idle(200);
    }

    private void back(MainTabActivity main) throws Exception {
        // A down and an up event together make one full Back press for the activity to handle.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        app.idle(200);
    }
}
