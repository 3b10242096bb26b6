package com.gardevik.gmpp;

import com.gardevik.gmpp.view.LoginActivity;
import com.gardevik.gmpp.view.MainTabActivity;
import com.gardevik.gmpp.view.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import portalstub.PortalServer;

/**
 * For the tests of the main tabs: a stand-in server on its own copy of the data, and signing in
 * as a new user does (launcher, guide, the server dialog pointed at 127.0.0.1, the login screen).
 */
public final class TabsSignIn {
    /** A user without the mobile portal: the main tabs open on the app menu. */
    public static final String CAROL = "carol|carol123|Carol Wu|1003|";
    /** The data folder of the last server started here. */
    public static Path data;

    private TabsSignIn() {
    }

    /**
     * A stand-in on a free port, on a copy of stubs/server with these files (name, text, ...)
     * replaced, and with carol added.
     */
    public static PortalServer server(String... files) throws IOException {
        Path dir = Files.createTempDirectory("portalstub");
        try (var list = Files.list(Path.of("stubs/server"))) {
            for (Path p : (Iterable<Path>) list::iterator)
                if (Files.isRegularFile(p))
                    Files.copy(p, dir.resolve(p.getFileName()));
        }
        for (int i = 0; i + 1 < files.length; i += 2)
            Files.writeString(dir.resolve(files[i]), files[i + 1], StandardCharsets.UTF_8);
        data = dir;
        PortalServer s = PortalServer.start(0, dir.resolve("users.txt"));
        s.addUser(CAROL);
        return s;
    }

    public static AppDriver signIn(PortalServer s, String login, String password) throws Exception {
        AppDriver app = new AppDriver().launch();
        app.click(R.id.startBtn);
        if (!app.waitFor(3000, LoginActivity.class))
            throw new AssertionError("no login screen");
        app.type(R.id.server_adress, "127.0.0.1");
        app.type(R.id.server_port, String.valueOf(s.getPort()));
        app.click(R.id.serveradress_cancel);
        login(app, login, password);
        if (!app.waitFor(15000, MainTabActivity.class))
            throw new AssertionError("not signed in: " + app.texts());
        return app;
    }

    /** Starts the app again (the server is saved by now) and signs in. */
    public static AppDriver signInAgain(String login, String password) throws Exception {
        AppDriver app = new AppDriver().launch();
        login(app, login, password);
        if (!app.waitFor(15000, MainTabActivity.class))
            throw new AssertionError("not signed in: " + app.texts());
        return app;
    }

    /** Types the user into the login screen on top and taps login. */
    public static void login(AppDriver app, String login, String password) throws Exception {
        if (!app.waitFor(8000, () -> app.top().findViewById(R.id.login_login) != null
                && app.top().findViewById(R.id.login_login).hasOnClickListeners()))
            throw new AssertionError("no login UI: " + app.texts());
        app.type(R.id.login_username, login);
        app.type(R.id.login_password, password);
        app.click(R.id.login_login);
    }

    /** The entries of a zip (an APK): name and text of each, as a test compares two of them. */
    public static String entries(byte[] zip) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null;)
                sb.append(e.getName()).append(": ").append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
