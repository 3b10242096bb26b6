/*
 * Covers what tapping a menu item of type 2 does. An installed app is started with the signed-in
 * user's name, password, server host and port as extras. A missing app is offered for download,
 * the file is saved and handed to the package installer. A malformed client app id or a failed
 * download ends in a message, and an absolute download address is kept as given. Each test sets up
 * the Robolectric package manager itself, and checkActivities(true) makes starting an activity
 * that nothing resolves throw. app.elsewhere is read as the list of intents the app sent out of
 * itself.
 */
package com.gardevik.gmpp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.widget.GridView;

import com.gardevik.gmpp.AppDriver;
import com.gardevik.gmpp.TabsSignIn;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.util.DialogUtil;
import com.gardevik.gmpp.widget.DownloadImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portalstub.PortalServer;

/** Job 4: menu items of type 2 start or download another app. */
@RunWith(RobolectricTestRunner.class)
public class NativeAppTest {
    /**
     * The Android package archive MIME type, used both in the installer's intent filter and in the
     * check on the install intent.
     */
    static final String APK = "application/vnd.android.package-archive";
    PortalServer server;
    AppDriver app;

    @After
    public void tearDown() {
        if (app != null)
            app.quit();
        server.stop();
    }

    @Test
    public void installedAppStartsWithTheUsersExtras() throws Exception {
        server = TabsSignIn.server();
        // the host has com.example.notes installed
        PackageInfo notes = new PackageInfo();
        // Registering both the package and its main activity lets the app's start intent resolve
        // once activity checks are on.
        notes.packageName = "com.example.notes";
        shadowOf(AppDriver.app().getPackageManager()).installPackage(notes);
        shadowOf(AppDriver.app().getPackageManager())
                .addActivityIfNotPresent(new ComponentName("com.example.notes", "com.example.notes.MainActivity"));
        shadowOf(AppDriver.app()).checkActivities(true);
        app = TabsSignIn.signIn(server, "carol", "carol123");

        click(1); // Notes
        // The most recent intent sent out is the one the click started.
        Intent started = app.elsewhere.get(app.elsewhere.size() - 1);
        // The short form drops the package from the class name because the class lives in that
        // package.
        assertEquals("com.example.notes/.MainActivity", started.getComponent().flattenToShortString());
        assertEquals("carol", started.getStringExtra("name"));
        assertEquals("carol123", started.getStringExtra("password"));
        assertEquals("127.0.0.1", started.getStringExtra("server_adress"));
        assertEquals(String.valueOf(server.getPort()), started.getStringExtra("port"));
        // A password sign-in gives the started app no cabind_key extra.
        assertFalse(started.hasExtra("cabind_key"));
    }

    @Test
    public void missingAppIsDownloadedThenItsInstallIsAsked() throws Exception {
        server = TabsSignIn.server();
        // Only the installer resolves here, so the notes app counts as not installed.
        installer();
        app = TabsSignIn.signIn(server, "carol", "carol123");

        click(1); // Notes, not installed
        assertEquals("确定要下载“Notes”吗？", app.text(R.id.loginconfirm_msg));
        app.click(R.id.loginconfirm_cancel); // "确定"
        Dialog progress = DialogUtil.mDialog;
        DownloadImageView bar = (DownloadImageView) progress.findViewById(R.id.download_process);
        // The first intent sent out only appears once the download has finished and the install is
        // requested, so the wait covers the whole download.
        assertTrue(app.waitFor(10000, () -> !app.elsewhere.isEmpty()));

        Intent install = app.elsewhere.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        // The file is saved under the external GMPP/download directory with the served name
        // notes.apk.
        File apk = new File(install.getData().getPath());
        assertTrue(apk.getPath(), apk.getPath().endsWith("/GMPP/download/notes.apk"));
        try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/ClientFiles/apps/notes.apk").openStream()) {
            // Both sides are compared through TabsSignIn.entries, so the saved file must yield the
            // same entries text as the file the server serves.
            String served = TabsSignIn.entries(in.readAllBytes());
            assertTrue(served, served.contains("Notes com.example.notes"));
            assertEquals(served, TabsSignIn.entries(Files.readAllBytes(apk.toPath())));
        }
        // The progress bar must have advanced, and the progress dialog must be closed once the
        // download ends.
        assertTrue(bar.getProcess() > 0);
        assertFalse(progress.isShowing());
    }

    @Test
    public void badAppIdOrMissingPackageEndsInAMessage() throws Exception {
        // The first item's ClientAppId has only a package name; the second names a package and a
        // class, but its download address is one the server does not serve.
        server = TabsSignIn.server("menu.json", "[\n"
                + "{\"AppId\":6,\"ParentId\":-9999,\"ItemType\":2,\"Name\":\"Broken\",\"Icon\":\"\",\"Url\":\"\","
                + "\"ClientAppId\":\"com.example.broken\",\"DownloadUrl\":\"/ClientFiles/apps/broken.apk\"},\n"
                + "{\"AppId\":7,\"ParentId\":-9999,\"ItemType\":2,\"Name\":\"Gone\",\"Icon\":\"\",\"Url\":\"\","
                + "\"ClientAppId\":\"com.example.gone,com.example.gone.Main\",\"DownloadUrl\":\"/ClientFiles/apps/gone.zip\"}\n]");
        installer();
        app = TabsSignIn.signIn(server, "carol", "carol123");

        click(0); // no main class after the package name
        // The malformed id is reported at once, before any download is offered.
        assertEquals("应用标识配置错误，无法打开", app.text(R.id.login_dialogmessage));
        app.click(R.id.login_dialogbutton);

        click(1); // the server has no such package
        // This confirms the download offer, so the failure comes from the download itself.
        app.click(R.id.loginconfirm_cancel);
        assertTrue(app.waitFor(10000, () -> AppDriver.dialogs().stream()
                .anyMatch(d -> d.findViewById(R.id.login_dialogmessage) != null)));
        assertEquals("下载失败，请稍后重试", app.text(R.id.login_dialogmessage));
        // A failed download sends nothing to the installer.
        assertTrue(app.elsewhere.isEmpty());
    }

    @Test
    public void absoluteSecureDownloadAddressIsKept() throws Exception {
        server = TabsSignIn.server("menu.json", "[{\"AppId\":8,\"ParentId\":-9999,\"ItemType\":2,\"Name\":\"Secure\",\"Icon\":\"\",\"Url\":\"\","
                + "\"ClientAppId\":\"com.example.secure,com.example.secure.Main\",\"DownloadUrl\":\"https://apps.example.com/secure.apk\"}]");
        installer();
        app = TabsSignIn.signIn(server, "carol", "carol123");

        click(0); // not installed: its download is offered from the address given
        assertEquals("确定要下载“Secure”吗？", app.text(R.id.loginconfirm_msg));
        MainMenuActivity menu = (MainMenuActivity) ActivityManagerUtil.getObject("MainMenuActivity");
        // The https address on another host comes back unchanged rather than joined to the portal
        // server's address.
        assertEquals("https://apps.example.com/secure.apk", menu.getDownloadUrl());
    }

    /** The host resolves only what is installed, plus its package installer. */
    private static void installer() {
        // The filter matches only ACTION_VIEW with the default category, a file URI and the APK
        // type, so only a file-based install intent resolves to the installer.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        shadowOf(AppDriver.app().getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        try {
            filter.addDataType(APK);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(AppDriver.app().getPackageManager()).addIntentFilterForActivity(installer, filter);
        shadowOf(AppDriver.app()).checkActivities(true);
    }

    private void click(int index) throws Exception {
        GridView grid = (GridView) app.view(R.id.office_app_gallery);
        // Unlike MainMenuTest's exact count, this waits only until the grid has a child at the
        // index.
        if (!app.waitFor(8000, () -> grid.getChildCount() > index))
            throw new AssertionError("grid: " + app.texts());
        grid.performItemClick(grid.getChildAt(index), index, index);
        app.idle(200);
    }
}
