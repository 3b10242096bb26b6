package com.gardevik.gmpp;

import com.gardevik.gmpp.adapter.WebviewAdapter;
import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.view.LoginActivity;
import com.gardevik.gmpp.view.MainTabActivity;
import com.gardevik.gmpp.view.R;

import java.util.HashMap;

import portalstub.PortalServer;

/**
 * Signs in as a new user does from the app's start, against the stand-in portal server:
 * launcher, guide, server dialog (127.0.0.1 and the stand-in's port), login screen, main tabs.
 */
public final class WebSignIn {

    private WebSignIn() {
    }

    public static AppDriver signIn(PortalServer server, String user, String password) throws Exception {
        forgetLastRun();
        AppDriver app = new AppDriver().launch();
        app.click(R.id.startBtn);
        if (!app.waitFor(3000, LoginActivity.class))
            throw new AssertionError("no login screen");
        app.type(R.id.server_adress, "127.0.0.1");
        app.type(R.id.server_port, String.valueOf(server.getPort()));
        app.click(R.id.serveradress_cancel);
        if (!app.waitFor(8000, () -> app.top().findViewById(R.id.login_username).isShown()))
            throw new AssertionError("the login form did not show");
        app.type(R.id.login_username, user);
        app.type(R.id.login_password, password);
        app.click(R.id.login_login);
        if (!app.waitFor(10000, MainTabActivity.class))
            throw new AssertionError("not signed in: " + app.texts());
        return app;
    }

    /** The process-wide state an earlier test's app left behind (one JVM runs every test). */
    static void forgetLastRun() {
        ActivityManagerUtil.mActivityMap = new HashMap<String, Object>();
        Constants.IS_FROM_IM = false;
        Constants.currentPage = "";
        Constants.currentLoginState = false;
        WebviewAdapter.currentWebViewItem = null;
    }
}
