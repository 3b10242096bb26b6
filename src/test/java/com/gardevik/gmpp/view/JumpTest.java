package com.gardevik.gmpp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import com.gardevik.gmpp.AppDriver;
import com.gardevik.gmpp.TabsSignIn;
import com.gardevik.gmpp.util.ActivityManagerUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portalstub.PortalServer;

/** Issue 5, job 8: another app's jump to a page, and packages added or removed for the menu. */
@RunWith(RobolectricTestRunner.class)
public class JumpTest {
    static final String JUMP = "android.intent.action.gardevik.Jump_To_Web";
    PortalServer server;
    AppDriver app;

    @After
    public void tearDown() {
        // app stays null when signing in throws before the assignment, so it is quit only when
        // set.
        if (app != null)
            app.quit();
        server.stop();
    }

    @Test
    public void jumpWhileSignedInOpensThePageInTheBrowserTab() throws Exception {
        server = TabsSignIn.server();
        app = TabsSignIn.signIn(server, "carol", "carol123");
        String url = "http://127.0.0.1:" + server.getPort() + "/Portal/m/app.aspx?AppId=2";
        app.broadcast(new Intent(JUMP).putExtra("web_url", url));
        MainTabActivity tabs = (MainTabActivity) app.top();
        // Polls the tab host until its current tab index is 1, for at most 5 seconds.
        assertTrue(app.waitFor(5000, () -> tabs.getCurrentTab() == 1));
        ShortcutBrowser browser = (ShortcutBrowser) ActivityManagerUtil.getObject("ShortcutBrowser");
        assertEquals(url, shadowOf(browser.mWebView).getLastLoadedUrl());
    }

    @Test
    public void jumpOnTheLoginScreenSavesTheUserAndSignsIn() throws Exception {
        server = TabsSignIn.server();
        app = new AppDriver().launch();
        app.click(R.id.startBtn);
        app.type(R.id.server_adress, "127.0.0.1");
        app.type(R.id.server_port, String.valueOf(server.getPort()));
        app.click(R.id.serveradress_cancel);
        // The broadcast goes out only once the login button has a click listener, the same
        // readiness check TabsSignIn.login makes.
        assertTrue(app.waitFor(8000, () -> app.top().findViewById(R.id.login_login).hasOnClickListeners()));
        app.broadcast(new Intent(JUMP).putExtra("name", "carol").putExtra("password", "carol123")
                .putExtra("server_adress", "127.0.0.1").putExtra("port", String.valueOf(server.getPort())));
        assertTrue(app.waitFor(15000, MainTabActivity.class));
    }

    @Test
    public void addedAndRemovedPackagesMarkTheMenuItem() throws Exception {
        server = TabsSignIn.server();
        app = TabsSignIn.signIn(server, "carol", "carol123");
        GridView grid = (GridView) app.view(R.id.office_app_gallery);
        // More than one child is needed because badge reads the item at index 1.
        assertTrue(app.waitFor(8000, () -> grid.getChildCount() > 1));
        String notInstalled = AppDriver.app().getString(R.string.not_install);
        assertEquals(notInstalled, badge(grid));

        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        // Robolectric's package manager now reports the package as installed, before the matching
        // added broadcast is sent.
        shadowOf(AppDriver.app().getPackageManager()).installPackage(notes);
        app.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        assertTrue(app.waitFor(3000, () -> !notInstalled.equals(badge(grid))));

        // Only the removal broadcast is sent here; the package stays registered in the shadow
        // package manager.
        app.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        assertTrue(app.waitFor(3000, () -> notInstalled.equals(badge(grid))));
    }

    /** The badge of the Notes item (a native app) as the grid shows it. */
    private static String badge(GridView grid) {
        TextView num = (TextView) grid.getChildAt(1).findViewById(R.id.office_list_num);
        // A hidden badge reads as "", so it never equals the not-installed text.
        return num.isShown() ? num.getText().toString() : "";
    }
}
