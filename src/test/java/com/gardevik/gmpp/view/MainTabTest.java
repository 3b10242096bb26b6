/*
 * Checks which tab MainTabActivity opens after sign-in, and how taps on the bottom bar and the
 * options menu's exit entry move between tabs or end the app. setUp starts a fresh server before
 * each test, and each test signs in as a user whose account decides the bar's layout. tearDown
 * quits the app only when sign-in got far enough to assign it, then stops the server.
 */
package com.gardevik.gmpp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.gardevik.gmpp.AppDriver;
import com.gardevik.gmpp.TabsSignIn;
import com.gardevik.gmpp.util.DialogUtil;
import com.gardevik.gmpp.widget.BottomBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portalstub.PortalServer;

/** Job 1: the main tabs and the bottom bar after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class MainTabTest {
    PortalServer server;
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        server = TabsSignIn.server();
    }

    @After
    public void tearDown() {
        if (app != null)
            app.quit();
        server.stop();
    }

    @Test
    public void menuUserStartsOnAppMenuAndBottomBarSwitchesTabs() throws Exception {
        app = TabsSignIn.signIn(server, "carol", "carol123");
        MainTabActivity main = app.top(MainTabActivity.class);
        // Tab 0 is the app menu, where a user without a home page starts.
        assertEquals(0, main.getCurrentTab());
        assertTrue(main.getCurrentActivity() instanceof MainMenuActivity);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_titlebar).getVisibility());
        assertEquals("应用中心", app.text(R.id.title_textView));
        BottomBar bar = main.getBottombar();
        // no home page for this user: three parts, app menu | web | settings
        assertEquals(View.GONE, bar.findViewById(R.id.bottombar_firstpage).getVisibility());

        // Taps are x offsets into the bar; here 300, 160 and 50 fall in its third, second and
        // first parts. Changing the bar's width or its number of parts moves these targets.
        app.tap(bar, 300);
        assertEquals(2, main.getCurrentTab());
        assertTrue(main.getCurrentActivity() instanceof SettingActivity);
        // The settings tab hides the shared title bar, and going back to the menu shows it again.
        assertEquals(View.GONE, main.findViewById(R.id.main_titlebar).getVisibility());

        app.tap(bar, 160);
        assertEquals(1, main.getCurrentTab());
        assertTrue(main.getCurrentActivity() instanceof ShortcutBrowser);

        app.tap(bar, 50);
        assertEquals(0, main.getCurrentTab());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_titlebar).getVisibility());
    }

    @Test
    public void portalUserStartsOnHomePage() throws Exception {
        app = TabsSignIn.signIn(server, "alice", "alice123");
        MainTabActivity main = app.top(MainTabActivity.class);
        // The home page is tab 5, so tab numbers do not follow the bar's left-to-right order.
        assertEquals(5, main.getCurrentTab());
        assertTrue(main.getCurrentActivity() instanceof HomePageActivity);
        BottomBar bar = main.getBottombar();
        assertEquals(View.VISIBLE, bar.findViewById(R.id.bottombar_firstpage).getVisibility());
        // four parts: the second is the app menu
        app.tap(bar, 120);
        assertEquals(0, main.getCurrentTab());
        // x 40 falls in the first part, which returns to the home page at tab 5.
        app.tap(bar, 40);
        assertEquals(5, main.getCurrentTab());
    }

    @Test
    public void exitAsksThenEndsTheApp() throws Exception {
        app = TabsSignIn.signIn(server, "carol", "carol123");
        MainTabActivity main = app.top(MainTabActivity.class);
        // Menu item 0 opens the exit confirmation rather than exiting at once.
        shadowOf((android.app.Activity) main).clickMenuItem(0);
        app.idle(50);
        assertEquals("确定要退出吗？", app.text(R.id.loginconfirm_msg));
        android.app.Dialog confirm = DialogUtil.mDialog;
        app.click(R.id.loginconfirm_ok); // "取消"
        // Dismissing closes the dialog and leaves the activity running.
        assertFalse(confirm.isShowing());
        assertFalse(main.isFinishing());

        shadowOf((android.app.Activity) main).clickMenuItem(0);
        app.idle(50);
        assertEquals("退出", app.text(R.id.loginconfirm_cancel));
        // The button with the leave label finishes the main activity.
        app.click(R.id.loginconfirm_cancel);
        assertTrue(main.isFinishing());
    }
}
