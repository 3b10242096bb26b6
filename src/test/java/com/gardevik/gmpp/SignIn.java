package com.gardevik.gmpp;

import static org.junit.Assert.assertTrue;

import com.gardevik.gmpp.view.MainTabActivity;
import com.gardevik.gmpp.view.R;

import portalstub.PortalServer;

/**
 * Signs in as a new user does: the launcher, the guide, the stand-in server's
 * address and port in the first-run dialog, then user name and password.
 */
public final class SignIn {

    private SignIn() {
    }

    /** From the launcher to the login screen, with the server list fetched from the stand-in. */
    public static AppDriver loginScreen(PortalServer server) throws Exception {
        AppDriver app = new AppDriver().launch();
        app.click(R.id.startBtn);
        app.type(R.id.server_adress, "127.0.0.1");
        app.type(R.id.server_port, String.valueOf(server.getPort()));
        app.click(R.id.serveradress_cancel); // the dialog's save button
        assertTrue("login screen", app.waitFor(5000, () -> app.view(R.id.login_parent_layout).isShown()));
        return app;
    }

    /** Signs in as login with the login button; returns with MainTabActivity on screen. */
    public static AppDriver as(PortalServer server, String login, String password) throws Exception {
        AppDriver app = loginScreen(server);
        app.type(R.id.login_username, login);
        app.type(R.id.login_password, password);
        app.click(R.id.login_login);
        assertTrue("signed in as " + login, app.waitFor(10000, MainTabActivity.class));
        return app;
    }
}
