package com.gardevik.gmpp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.gardevik.gmpp.AppDriver;
import com.gardevik.gmpp.SignIn;
import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.service.MyDefaultHandler;
import com.gardevik.gmpp.service.RequestAPI;
import com.gardevik.gmpp.service.SaxParse;
import com.gardevik.gmpp.service.ThreadCallback;
import com.gardevik.gmpp.util.ProgressUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import portalstub.PortalServer;

/** Issue 3: server address, password login, remembered and automatic login, launch by another app, device binding. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private PortalServer server;
    private String port;

    @Before
    public void startServer() throws Exception {
        server = PortalServer.start(0);
        port = String.valueOf(server.getPort());
        Constants.currentUserid = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static SharedPreferences prefs() {
        // The preferences file the tests read for server_port, login_savepassword and cabind_key.
        return AppDriver.app().getSharedPreferences("im", Context.MODE_PRIVATE);
    }

    private static String string(int id) {
        return AppDriver.app().getString(id);
    }

    /** Waits for a dialog holding the view id. */
    private static boolean dialogWith(AppDriver app, int id) throws Exception {
        // Looks through every open dialog on each poll and succeeds on the first that contains the
        // view id, for at most 5 seconds.
        return app.waitFor(5000, () -> {
            for (Dialog d : AppDriver.dialogs())
                if (d.findViewById(id) != null)
                    return true;
            return false;
        });
    }

    @Test
    public void serverAddressIsSavedAndCanBeChangedFromTheMenu() throws Exception {
        AppDriver app = new AppDriver().launch();
        app.click(R.id.startBtn);
        app.type(R.id.server_adress, "127.0.0.1");
        app.click(R.id.serveradress_cancel);
        // Saving with the port still empty only shows a toast; the dialog stays open, so the port
        // can be typed into it next.
        assertEquals(string(R.string.iporport_notnull), ShadowToast.getTextOfLatestToast());
        app.type(R.id.server_port, port);
        app.click(R.id.serveradress_cancel);
        assertTrue(app.waitFor(5000, () -> app.view(R.id.login_parent_layout).isShown()));
        assertEquals(port, prefs().getString("server_port", null));
        assertEquals("http://127.0.0.1:" + port, Constants.T6_SERVER);

        // Menu item 0 reopens the server dialog filled with the saved values; its other button is
        // then labelled as cancel and closes it without finishing the login screen.
        shadowOf(app.top()).clickMenuItem(0);
        assertEquals("127.0.0.1", app.text(R.id.server_adress));
        assertEquals(port, app.text(R.id.server_port));
        assertEquals(string(R.string.login_cancel), app.text(R.id.serveradress_ok));
        app.click(R.id.serveradress_ok);
        assertTrue(AppDriver.dialogs().isEmpty());
        assertFalse(app.top().isFinishing());
    }

    @Test
    public void passwordLoginStartsMainTabWithTheUser() throws Exception {
        SignIn.as(server, "alice", "alice123");
        assertEquals("1001", Constants.currentUserid);
        assertEquals("Alice Chen", Constants.currentUsername);
        assertEquals("alice", Constants.currentUsercode);
    }

    @Test
    public void enterOnThePasswordLogsIn() throws Exception {
        AppDriver app = SignIn.loginScreen(server);
        app.type(R.id.login_username, "alice");
        app.type(R.id.login_password, "alice123");
        app.enter(R.id.login_password);
        assertTrue(app.waitFor(10000, MainTabActivity.class));
    }

    @Test
    public void emptyFieldsShowTheirDialogs() throws Exception {
        AppDriver app = SignIn.loginScreen(server);
        app.click(R.id.login_login);
        assertEquals(string(R.string.login_username_password_null), app.text(R.id.login_dialogmessage));
        app.click(R.id.login_dialogbutton);
        app.type(R.id.login_username, "alice");
        app.click(R.id.login_login);
        assertEquals(string(R.string.login_password_notnull), app.text(R.id.login_dialogmessage));
        app.click(R.id.login_dialogbutton);
        app.type(R.id.login_username, "");
        app.type(R.id.login_password, "alice123");
        app.enter(R.id.login_password);
        assertEquals(string(R.string.login_username_notnull), app.text(R.id.login_dialogmessage));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        AppDriver app = SignIn.loginScreen(server);
        app.type(R.id.login_username, "alice");
        app.type(R.id.login_password, "alice12");
        app.click(R.id.login_login);
        assertTrue(dialogWith(app, R.id.login_dialogmessage));
        // A literal rather than a resource string, because this message text comes from the
        // server's reply.
        assertEquals("Wrong user name or password", app.text(R.id.login_dialogmessage));
        app.top(LoginActivity.class);
    }

    @Test
    public void tokenServerErrorEndsTheLoginWithAMessage() throws Exception {
        server.failTokens(503);
        AppDriver app = SignIn.loginScreen(server);
        app.type(R.id.login_username, "alice");
        app.type(R.id.login_password, "alice123");
        app.click(R.id.login_login);
        assertTrue(dialogWith(app, R.id.login_dialogmessage));
        assertEquals(string(R.string.net_error), app.text(R.id.login_dialogmessage));
        assertFalse(ProgressUtil.isShow());

        // no answer at all: the same message, shown on the screen's own thread
        app.click(R.id.login_dialogbutton);
        server.failTokens(-1);
        app.click(R.id.login_login);
        assertTrue(dialogWith(app, R.id.login_dialogmessage));
        assertEquals(string(R.string.net_error), app.text(R.id.login_dialogmessage));
        assertFalse(ProgressUtil.isShow());
    }

    @Test
    public void autoLoginSignsInOnTheNextStart() throws Exception {
        AppDriver app = SignIn.loginScreen(server);
        app.type(R.id.login_username, "alice");
        app.type(R.id.login_password, "alice123");
        app.click(R.id.login_autologin); // ticks remember-password too
        app.click(R.id.login_login);
        assertTrue(app.waitFor(10000, MainTabActivity.class));
        assertEquals("1", prefs().getString("login_savepassword", null));
        // Finishing the main screen ends this run, so the next launch starts again from the
        // launcher.
        app.top().finish();

        AppDriver again = new AppDriver().launch();
        // The login screen is kept before auto-login moves on, so its password field can still be
        // read after MainTabActivity is on top.
        LoginActivity login = again.top(LoginActivity.class);
        assertTrue(again.waitFor(10000, MainTabActivity.class));
        assertEquals("alice123", ((android.widget.EditText) login.findViewById(R.id.login_password)).getText().toString());
    }

    @Test
    public void rememberedPasswordIsFilledInWithoutLoggingIn() throws Exception {
        AppDriver app = SignIn.loginScreen(server);
        app.type(R.id.login_username, "alice");
        app.type(R.id.login_password, "alice123");
        app.click(R.id.login_savepassword);
        app.click(R.id.login_login);
        assertTrue(app.waitFor(10000, MainTabActivity.class));
        app.top().finish();

        AppDriver again = new AppDriver().launch();
        assertTrue(again.waitFor(5000, () -> again.text(R.id.login_password).equals("alice123")));
        assertEquals("alice", again.text(R.id.login_username));
        // After a further second the login screen is still on top, so a remembered password alone
        // doesn't sign in.
        again.idle(1000);
        again.top(LoginActivity.class);
    }

    @Test
    public void launchByAnotherAppSavesItsExtrasAndLogsIn() throws Exception {
        // Extras are given in key, value pairs; the cabind_key passed in must end up in the
        // preferences.
        AppDriver app = new AppDriver().launch("name", "alice", "password", "alice123",
                "server_adress", "127.0.0.1", "port", port, "cabind_key", "key-from-im");
        app.top(LoginActivity.class);
        assertTrue(app.waitFor(10000, MainTabActivity.class));
        assertEquals("1001", Constants.currentUserid);
        assertEquals("key-from-im", prefs().getString("cabind_key", null));
    }

    @Test
    public void userNameAndPasswordExtrasFillTheLoginScreenAndLogIn() throws Exception {
        // This first run saves the server, so the next launch can sign in from userName and
        // userPwd alone.
        SignIn.loginScreen(server).top().finish();
        AppDriver app = new AppDriver().launch("userName", "alice", "userPwd", "alice123");
        assertEquals("alice", app.text(R.id.login_username));
        assertTrue(app.waitFor(10000, MainTabActivity.class));
        assertEquals("1001", Constants.currentUserid);
        app.top().finish();

        // with the server too, auto-login signs in first and the delayed login does nothing
        app = new AppDriver().launch("userName", "alice", "userPwd", "alice123",
                "server_adress", "127.0.0.1", "port", port);
        assertTrue(app.waitFor(10000, MainTabActivity.class));
        // Four more seconds give the delayed login time to run; the main tabs must still be on top
        // afterwards.
        app.idle(4000);
        app.top(MainTabActivity.class);
    }

    /** bob must bind: from his login to CABindActivity's code screen, with a code sent by text message. */
    private AppDriver codeScreen() throws Exception {
        AppDriver app = SignIn.loginScreen(server);
        app.type(R.id.login_username, "bob");
        app.type(R.id.login_password, "bob123");
        app.click(R.id.login_login);
        assertTrue(dialogWith(app, R.id.loginconfirm_ok));
        assertEquals(string(R.string.cabind_dialog_text1), app.text(R.id.loginconfirm_msg));
        app.click(R.id.loginconfirm_ok);
        app.top(CABindActivity.class);
        app.click(R.id.cabindselect_next);
        assertTrue(dialogWith(app, R.id.login_dialogmessage));
        assertEquals(string(R.string.cabind_dialog_text2), app.text(R.id.login_dialogmessage));
        app.click(R.id.login_dialogbutton);
        return app;
    }

    @Test
    public void deviceBindingSavesTheKeyAndLogsInWithIt() throws Exception {
        AppDriver app = codeScreen();
        app.type(R.id.cabindverify_input, server.getLastCode());
        app.click(R.id.cabindverify_ok);
        assertTrue(dialogWith(app, R.id.login_dialogmessage));
        assertEquals(string(R.string.cabind_dialog_text4), app.text(R.id.login_dialogmessage));
        app.click(R.id.login_dialogbutton);
        assertTrue(app.waitFor(10000, MainTabActivity.class));
        // bob is user 1002; the default of "0" passed to getString shows that a key is now stored.
        assertEquals("1002", Constants.currentUserid);
        assertNotEquals("0", prefs().getString("cabind_key", "0"));
    }

    @Test
    public void wrongBindingCodeShowsTheServersMessage() throws Exception {
        AppDriver app = codeScreen();
        // Appending a digit makes the code wrong; the app stays on CABindActivity and no key is
        // stored.
        app.type(R.id.cabindverify_input, server.getLastCode() + "0");
        app.click(R.id.cabindverify_ok);
        assertTrue(dialogWith(app, R.id.login_dialogmessage));
        assertEquals("Wrong or expired verification code", app.text(R.id.login_dialogmessage));
        app.top(CABindActivity.class);
        assertEquals("0", prefs().getString("cabind_key", "0"));
    }

    @Test
    public void elementTextWithAnEntityIsReadWhole() {
        MyDefaultHandler handler = new MyDefaultHandler();
        // The entity splits the element's text into several character callbacks, and the handler
        // must join them. The element's value is read from the last node map.
        SaxParse.newInstance().parse("<result><errorMessage>Name &amp; password</errorMessage></result>", handler);
        List<Map<String, String>> nodes = handler.getNodeList();
        assertEquals("Name & password", nodes.get(nodes.size() - 1).get("errorMessage"));
    }

    /** A reply with nothing in it fails each sign-in request as a network error. */
    @Test
    public void emptyRepliesFailTheSignInRequests() throws Exception {
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", ex -> {
            // A length of -1 sends the 200 status with no body at all.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        empty.start();
        try {
            String root = "http://127.0.0.1:" + empty.getAddress().getPort();
            List<Map<String, String>> params = Arrays.asList(Collections.emptyMap(),
                    Collections.singletonMap("provider", "GTP_Identify_Provider_Password"));
            LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
            // Each answer is queued as "data ok index". Every call is awaited before the next, so
            // answers can't interleave.
            ThreadCallback callback = (data, ok, index) -> answers.add(data + " " + ok + " " + index);
            RequestAPI api = RequestAPI.newInstance();
            // Every request must report the shortcut_neterror text with ok false; the index
            // differs between calls (120 for the validate list, 122 for the rest).
            String failed = string(R.string.shortcut_neterror) + " false ";
            api.getValidateList(AppDriver.app(), root, callback);
            assertEquals(failed + 120, answers.poll(10, TimeUnit.SECONDS));
            api.verifyLoginInfo(AppDriver.app(), root, params, callback);
            assertEquals(failed + 122, answers.poll(10, TimeUnit.SECONDS));
            api.getVerifyCode(AppDriver.app(), root, params, callback);
            assertEquals(failed + 122, answers.poll(10, TimeUnit.SECONDS));
            api.verifyCodeInfo(AppDriver.app(), root, params, callback);
            assertEquals(failed + 122, answers.poll(10, TimeUnit.SECONDS));
            api.verifyCAInfo(AppDriver.app(), root, params, callback);
            assertEquals(failed + 122, answers.poll(10, TimeUnit.SECONDS));
        } finally {
            // Stopping with no delay in finally frees the port even when an assertion fails.
            empty.stop(0);
        }
    }
}
