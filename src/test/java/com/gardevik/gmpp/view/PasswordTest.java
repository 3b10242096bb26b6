/*
 * Exercises the password-change page reached from the settings tab. setUp signs in, turns
 * auto-login on so a password is stored, opens the page and checks its address. submit then acts
 * as the browser: it fetches that form, posts it, and passes the redirect target to the page's
 * WebViewClient. A correct old password must end the session, clear the stored login and let only
 * the new password sign in; a wrong one must leave the app on the page with the failure address
 * loaded.
 */
package com.gardevik.gmpp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardevik.gmpp.AppDriver;
import com.gardevik.gmpp.TabsSignIn;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portalstub.PortalServer;

/** Job 6: the password page in the settings' password tab. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    PortalServer server;
    AppDriver app;
    /**
     * The activity and the page are kept in fields because setUp finds them and both tests and
     * submit use them.
     */
    MainTabActivity main;
    WebView page;

    @Before
    public void setUp() throws Exception {
        server = TabsSignIn.server();
        app = TabsSignIn.signIn(server, "carol", "carol123");
        main = app.top(MainTabActivity.class);
        app.tap(main.getBottombar(), 300);
        View knob = app.view(R.id.popwin_moredialog_autologin);
        // Three quarters of the knob's width is in its right half, which switches auto-login on.
        app.tap(knob, knob.getWidth() * 3 / 4f); // auto-login on: the password is kept
        app.click(R.id.popwin_moredialog_editpassword);
        // Tab 3 holds the password page.
        assertEquals(3, main.getCurrentTab());
        page = (WebView) app.view(R.id.editpassword_webview);
        // The usercode query names the signed-in user, so the server knows whose password changes.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/Org/password/UserPasswordForm.aspx?usercode=carol",
                shadowOf(page).getLastLoadedUrl());
    }

    @After
    public void tearDown() {
        app.quit();
        server.stop();
    }

    @Test
    public void newPasswordSignsInTheOldOneNoLonger() throws Exception {
        submit("carol123", "s3cret!", "s3cret!");
        assertEquals("密码修改成功，请重新登录", app.text(R.id.login_dialogmessage));
        app.click(R.id.login_dialogbutton);
        // Passing a class waits until an activity of that class is on top.
        assertTrue(app.waitFor(3000, LoginActivity.class));
        assertTrue(main.isDestroyed());
        SharedPreferences prefs = AppDriver.app().getSharedPreferences("im", 0);
        // Auto-login and the stored password are removed, so the next start cannot sign in
        // silently.
        assertFalse(prefs.contains("autologin"));
        assertFalse(prefs.contains("login_password"));

        TabsSignIn.login(app, "carol", "carol123");
        assertTrue(app.waitFor(8000, () -> AppDriver.dialogs().stream()
                .anyMatch(d -> d.findViewById(R.id.login_dialogmessage) != null)));
        // The old password is now refused by the server, whose message is shown in the dialog.
        assertTrue(app.text(R.id.login_dialogmessage).contains("Wrong user name or password"));
        app.click(R.id.login_dialogbutton);

        TabsSignIn.login(app, "carol", "s3cret!");
        // The new password reaches the main tabs, allowing up to 15 s.
        assertTrue(app.waitFor(15000, MainTabActivity.class));
    }

    @Test
    public void wrongOldPasswordStaysOnThePage() throws Exception {
        String to = submit("nope", "s3cret!", "s3cret!");
        // The server redirects a wrong old password to a failure address.
        assertTrue(to, to.contains("UserPasswordFailure"));
        // No message dialog appears and the tab stays on the password page.
        assertTrue(AppDriver.dialogs().stream().noneMatch(d -> d.findViewById(R.id.login_dialogmessage) != null));
        assertEquals(3, main.getCurrentTab());
        // The app lets the page load the failure address instead of handling it.
        assertEquals(to, shadowOf(page).getLastLoadedUrl());
    }

    /**
     * Plays the WebView: reads the form the app loaded from the stand-in, posts it, and hands the
     * app's WebViewClient the address the server sends the page to. Returns that address.
     */
    private String submit(String oldPassword, String newPassword, String confirm) throws Exception {
        // This address is both fetched for the form and used as the base for the relative action
        // and Location values.
        String url = shadowOf(page).getLastLoadedUrl();
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The action attribute may contain &amp; entities, which are turned back into & before the
        // address is resolved.
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(html);
        assertTrue(html, action.find());
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(url), action.group(1).replace("&amp;", "&"))
                .openConnection();
        // Redirects are not followed, so the Location header can be read and passed to the client
        // by hand.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("oldPassword=" + URLEncoder.encode(oldPassword, "UTF-8") + "&newPassword="
                    + URLEncoder.encode(newPassword, "UTF-8") + "&confirmPassword=" + URLEncoder.encode(confirm, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        String to = new URL(new URL(url), post.getHeaderField("Location")).toString();
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The return value is ignored; the idle time lets whatever the client posts run before the
        // caller checks the result.
        client.shouldOverrideUrlLoading(page, to);
        app.idle(100);
        return to;
    }
}
