/*
 * Checks the settings tab after sign-in. The auto-login knob writes its state, and an encrypted
 * password, to the im preferences. About opens a version tab whose back button returns to
 * settings. Switch user asks first, then logs out on the server and clears the stored login. setUp
 * taps the bar's third part so every test starts on SettingActivity.
 */
package com.gardevik.gmpp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

import com.gardevik.gmpp.AppDriver;
import com.gardevik.gmpp.TabsSignIn;
import com.gardevik.gmpp.util.DESedeUtil;
import com.gardevik.gmpp.util.DialogUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portalstub.PortalServer;

/** Job 5: the settings tab: auto-login switch, about, switch user. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    PortalServer server;
    AppDriver app;
    MainTabActivity main;

    @Before
    public void setUp() throws Exception {
        server = TabsSignIn.server();
        app = TabsSignIn.signIn(server, "carol", "carol123");
        main = app.top(MainTabActivity.class);
        app.tap(main.getBottombar(), 300);
        assertTrue(main.getCurrentActivity() instanceof SettingActivity);
    }

    @After
    public void tearDown() {
        app.quit();
        server.stop();
    }

    @Test
    public void autoLoginSwitchSavesItsState() throws Exception {
        View knob = app.view(R.id.popwin_moredialog_autologin);
        // With a default of true, reading false proves the key is stored as false rather than
        // missing.
        assertFalse(prefs().getBoolean("autologin", true));

        app.tap(knob, knob.getWidth() * 3 / 4f); // right half: on
        assertTrue(prefs().getBoolean("autologin", false));
        // The password is stored encrypted; DESedeUtil decrypts it back to the password used to
        // sign in.
        assertEquals("carol123", DESedeUtil.decryptMode(null, prefs().getString("login_password", null)));

        // A quarter of the width is in the knob's left half, which switches auto-login off.
        app.tap(knob, knob.getWidth() / 4f); // left half: off
        assertFalse(prefs().getBoolean("autologin", true));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        app.click(R.id.popwin_moredialog_about);
        // About is tab 4, and its back button returns to settings at tab 2.
        assertEquals(4, main.getCurrentTab());
        assertEquals("Android v2.1", app.text(R.id.about_version));
        assertTrue(app.text(R.id.about_aboutmsgs).startsWith("版本：2.1"));

        main.getCurrentActivity().findViewById(R.id.left_button).performClick(); // "返回"
        app.idle(50);
        assertEquals(2, main.getCurrentTab());
    }

    @Test
    public void switchUserLogsOutAndReturnsToLogin() throws Exception {
        app.click(R.id.popwin_moredialog_switchuser);
        assertEquals("确定要切换用户吗？", app.text(R.id.loginconfirm_msg));
        Dialog confirm = DialogUtil.mDialog;
        app.click(R.id.loginconfirm_ok); // "取消"
        assertFalse(confirm.isShowing());
        // Cancelling must send no logout to the server.
        assertEquals(0, server.getLogouts());

        app.click(R.id.popwin_moredialog_switchuser);
        app.click(R.id.loginconfirm_cancel); // "确定"
        // Confirming sends exactly one logout before the login screen returns.
        assertTrue(app.waitFor(3000, () -> server.getLogouts() == 1));
        assertTrue(app.waitFor(3000, LoginActivity.class));
        assertTrue(main.isDestroyed());
        assertFalse(prefs().contains("login_username"));
        assertFalse(prefs().contains("login_password"));
        assertFalse(prefs().contains("autologin"));
    }

    private static SharedPreferences prefs() {
        // All tests read the same im preferences file in private mode.
        return AppDriver.app().getSharedPreferences("im", 0);
    }
}
