package com.gardevik.gmpp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gardevik.gmpp.AppDriver;
import com.valtador.dvemng.DeviceManager;
import com.valtador.encrypt.DynByteArray;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.Signature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import keystub.KeyStandIn;
import portalstub.PortalServer;

/** Sign-in with the Bluetooth signing key: the stand-in key (stubs/key) and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignloginTest {
    private static final String CONNECTED = "已成功连接到蓝牙锁";
    private PortalServer server;
    private KeyStandIn key;

    @Before
    public void start() throws Exception {
        server = PortalServer.start(0);
    }

    @After
    public void stop() throws Exception {
        if (key != null)
            key.uninstall();
        server.stop();
        newProcess();
    }

    /** The app's statics start empty again, as in a new process (they outlive a Robolectric test). */
    private static void newProcess() throws Exception {
        signTokenMng.dev = null;
        signTokenMng.session = null;
        signTokenMng.keyID = null;
        Field f = DeviceManager.class.getDeclaredField("dvManager");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** From the launcher (guide and server dialog on the first run) to the login screen's sign-in link. */
    private AppDriver openSignlogin() throws Exception {
        AppDriver app = new AppDriver().launch();
        if (app.top() instanceof NaviHelpActivity) {
            app.click(R.id.startBtn);
            assertTrue(app.waitFor(2000, LoginActivity.class));
            app.type(R.id.server_adress, "127.0.0.1");
            app.type(R.id.server_port, String.valueOf(server.getPort()));
            app.click(R.id.serveradress_cancel);
        }
        assertTrue(app.waitFor(5000, () -> app.top() instanceof LoginActivity && app.view(R.id.signlogin).isShown()));
        app.click(R.id.signlogin);
        app.top(SignloginActivity.class);
        return app;
    }

    /** Connected with the certificates cached, and the screen's threads (scan, pair, connect, PIN, certificates) done. */
    private static boolean connected(AppDriver app) {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().startsWith(SignloginActivity.class.getName() + "$"))
                return false;
        return app.text(R.id.signStateInfor).equals(CONNECTED) && signTokenMng.session.isCertCache();
    }

    @Test
    public void keySignsChallengeAndRefusedStep2ShowsLoginFailed() throws Exception {
        key = KeyStandIn.install("12345678");
        AppDriver app = openSignlogin();
        assertTrue(app.waitFor(30000, () -> connected(app)));
        assertEquals(KeyStandIn.NAME, app.text(R.id.signName));
        assertTrue(app.view(R.id.btnsignlogin).isEnabled());

        app.click(R.id.btnsignlogin);
        assertTrue(app.waitFor(20000, () -> "登陆失败".equals(ShadowToast.getTextOfLatestToast())));
        // step 2 came with SignCodeUtil's "fail" (the app's own signing key is hidden) and was refused
        assertEquals("The client signature is missing: the app could not sign", server.getLastRefusal());
        assertTrue(AppDriver.dialogs().isEmpty());

        // the key signed server random + client random with the key of its signing certificate
        Field f = SignloginActivity.class.getDeclaredField("vsignDATA");
        f.setAccessible(true);
        byte[] sig = ((DynByteArray) f.get(app.top())).getData().clone();
        for (int i = 0, j = sig.length - 1; i < j; i++, j--) { // SignCodeUtil reversed it in place
            byte b = sig[i];
            sig[i] = sig[j];
            sig[j] = b;
        }
        Signature v = Signature.getInstance("SHA1withRSA");
        v.initVerify(key.signCertificate());
        v.update(server.getLastChallenge().getBytes(StandardCharsets.UTF_16LE));
        assertTrue(v.verify(sig));
    }

    @Test
    public void wrongPinEndsInLoginFailed() throws Exception {
        key = KeyStandIn.install("12345678", "87654321");
        AppDriver app = openSignlogin();
        assertTrue(app.waitFor(30000, () -> app.text(R.id.signStateInfor).equals("登录失败")));
        assertFalse(app.view(R.id.btnsignlogin).isEnabled());
    }

    @Test
    public void storedKeyIsConnectedWithoutScan() throws Exception {
        key = KeyStandIn.install("12345678");
        AppDriver first = openSignlogin();
        assertTrue(first.waitFor(30000, () -> connected(first)));
        first.idle(50); // the last thread's message

        newProcess();
        AppDriver app = openSignlogin();
        assertEquals(View.GONE, app.view(R.id.signScanLayout).getVisibility());
        assertEquals(KeyStandIn.NAME, app.text(R.id.signName));
        assertTrue(app.waitFor(30000, () -> connected(app)));
    }
}
