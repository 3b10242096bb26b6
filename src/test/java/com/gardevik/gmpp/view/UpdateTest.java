/*
 * Tests the update check that follows sign-in, against a local portal server whose
 * version.properties each test supplies through TabsSignIn.server. A served version of 2.5 with an
 * agreed version of 1 brings an optional offer held in DialogUtil.mDialog. An agreed version of 3
 * instead brings an alert that cannot be cancelled. Accepting downloads the package to the apk
 * path, and the install request appears in the driver's elsewhere list of intents meant for other
 * apps. Without signedLikeThisApp, which registers matching package info for that path, the app
 * asks for no install.
 */
package com.gardevik.gmpp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.widget.ProgressBar;

import com.gardevik.gmpp.AppDriver;
import com.gardevik.gmpp.TabsSignIn;
import com.gardevik.gmpp.util.DialogUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import portalstub.PortalServer;

/** Job 7: the update check at start, the download of GMPP.apk and the install screen. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Set inside each test, because each test serves its own version.properties; tearDown stops
     * it.
     */
    PortalServer server;
    /**
     * The signed-in app; tearDown quits it after every test.
     */
    AppDriver app;
    /**
     * Where the downloaded package is expected: the install intent must point at this file, and
     * signedLikeThisApp registers archive info for this path.
     */
    final File apk = new File(Environment.getExternalStorageDirectory(), "GMPP/download/GMPP.apk");

    @After
    public void tearDown() {
        app.quit();
        server.stop();
    }

    /**
     * Served version 2.5 with agreed version 1: the offer dialog shows the new version in its
     * title and the served VersionInfo as its text.
     */
    @Test
    public void higherVersionOffersTheUpdateAndAsksForItsInstall() throws Exception {
        server = TabsSignIn.server("version.properties",
                "Android.VersionSn=2.5\nAndroid.VersionAgreeSn=1\nAndroid.VersionInfo=Faster menus\n");
        signedLikeThisApp();
        app = TabsSignIn.signIn(server, "carol", "carol123");
        assertTrue(app.waitFor(5000, () -> DialogUtil.mDialog != null
                && DialogUtil.mDialog.findViewById(R.id.upgrade_confirmdialog_title) != null));
        assertEquals("发现新版本：2.5", app.text(R.id.upgrade_confirmdialog_title));
        assertEquals("Faster menus", app.text(R.id.upgrade_confirmdialog_text));

        // OK starts the download; the perform dialog's progress bar is taken before the download
        // ends so its value can be read afterwards.
        app.click(R.id.upgrade_confirmdialog_ok);
        ProgressBar bar = (ProgressBar) app.view(R.id.upgrade_performdialog_progress);
        Intent install = installAsked();
        assertEquals("file://" + apk, install.getDataString());
        // The served package and the saved file are compared through TabsSignIn.entries, which
        // turns each byte array into a string. The served one must contain the 2.5 marker, and the
        // two strings must be equal.
        try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/ClientFiles/gmpp/GMPP.apk").openStream()) {
            String served = TabsSignIn.entries(in.readAllBytes());
            assertTrue(served, served.contains("GMPP 2.5"));
            assertEquals(served, TabsSignIn.entries(Files.readAllBytes(apk.toPath())));
        }
        // A progress above zero shows that the bar was advanced while the bytes arrived.
        assertTrue(bar.getProgress() > 0);
        // After asking for the install, the app kills its own process, which ShadowProcess records
        // for the current pid.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * Agreed version 3 forces the update: the latest alert is not cancelable, and its message is a
     * fixed line, a newline, then the served VersionInfo.
     */
    @Test
    public void higherAgreedVersionForcesTheUpdate() throws Exception {
        server = TabsSignIn.server("version.properties",
                "Android.VersionSn=2.5\nAndroid.VersionAgreeSn=3\nAndroid.VersionInfo=Required\n");
        signedLikeThisApp();
        app = TabsSignIn.signIn(server, "carol", "carol123");
        assertTrue(app.waitFor(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals("当前版本已停止使用，请下载安装新版本\nRequired", shadowOf(forced).getMessage().toString());

        // The positive button starts the download; installAsked then checks only the intent, not
        // the file.
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        installAsked();
        // the agreed version is kept, so the next start does not force it again
        assertEquals("3", AppDriver.app().getSharedPreferences("version_info", 0).getString("versionAgreeSn", null));
    }

    /**
     * No archive info is registered for the apk path here. After the offer is accepted, the
     * process is still killed, but no intent goes to another app and no apk file is left.
     */
    @Test
    public void packageThatIsNotThisAppIsNotInstalled() throws Exception {
        server = TabsSignIn.server("version.properties", "Android.VersionSn=2.5\nAndroid.VersionAgreeSn=1\n");
        app = TabsSignIn.signIn(server, "carol", "carol123");
        assertTrue(app.waitFor(5000, () -> DialogUtil.mDialog != null
                && DialogUtil.mDialog.findViewById(R.id.upgrade_confirmdialog_ok) != null));
        app.click(R.id.upgrade_confirmdialog_ok);
        assertTrue(app.waitFor(5000, () -> ShadowProcess.wasKilled(android.os.Process.myPid())));
        assertTrue(app.elsewhere.isEmpty());
        assertFalse(apk.exists());
    }

    /**
     * Cancel closes the offer without a download, and after a second of idling the main tab screen
     * is on top.
     */
    @Test
    public void declinedUpdateDownloadsNothing() throws Exception {
        server = TabsSignIn.server("version.properties", "Android.VersionSn=2.5\nAndroid.VersionAgreeSn=1\n");
        app = TabsSignIn.signIn(server, "carol", "carol123");
        assertTrue(app.waitFor(5000, () -> DialogUtil.mDialog != null
                && DialogUtil.mDialog.findViewById(R.id.upgrade_confirmdialog_cancel) != null));
        // The dialog is kept in a local so its state can still be checked after the click.
        Dialog offer = DialogUtil.mDialog;
        app.click(R.id.upgrade_confirmdialog_cancel);
        app.idle(1000);
        assertFalse(offer.isShowing());
        assertFalse(apk.exists());
        assertTrue(app.top() instanceof MainTabActivity);
    }

    /**
     * Waits up to ten seconds for any intent sent to another app. It then checks that the first
     * one is a view request for an Android package archive, and returns it for further checks.
     */
    private Intent installAsked() throws Exception {
        assertTrue(app.waitFor(10000, () -> !app.elsewhere.isEmpty()));
        Intent install = app.elsewhere.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        return install;
    }

    /** The host's package parser reads the downloaded file as this app, signed with the same key. */
    private void signedLikeThisApp() {
        String name = AppDriver.app().getPackageName();
        // Any one signature serves, as long as the installed package and the archive share it.
        Signature[] key = {new Signature("0a0b0c0d")};
        // Gives the installed package that signature through the shadow package manager's mutable
        // package info.
        shadowOf(AppDriver.app().getPackageManager()).getInternalMutablePackageInfo(name).signatures = key;
        // Archive info for the apk path, with the same package name and signature, so the
        // downloaded file reads as this same app.
        PackageInfo archive = new PackageInfo();
        archive.packageName = name;
        archive.signatures = key;
        shadowOf(AppDriver.app().getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
    }
}
