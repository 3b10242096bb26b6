/*
 * Follows PushService over a session. After sign-in it is registered and started with the device
 * id and the push server address as extras. It shows ongoing notification 1 only while the app is
 * in the background, and nothing after a user switch. The second test stops the service the way
 * the system would and checks that no notice follows. It also restarts the service with a null
 * intent, as a sticky restart does, and shuts it down again.
 */
package com.gardevik.gmpp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.gardevik.gmpp.AppDriver;
import com.gardevik.gmpp.TabsSignIn;
import com.gardevik.gmpp.service.PushService;
import com.gardevik.gmpp.util.ActivityManagerUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import portalstub.PortalServer;

/** Job 8: PushService runs while signed in and shows its notice while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    PortalServer server;
    AppDriver app;

    @After
    public void tearDown() {
        app.quit();
        server.stop();
    }

    @Test
    public void noticeWhileInTheBackgroundUntilTheUserIsSwitched() throws Exception {
        server = TabsSignIn.server();
        app = TabsSignIn.signIn(server, "carol", "carol123");
        assertTrue(ActivityManagerUtil.getObject("PushService") instanceof PushService);
        Intent started = app.startedServices.stream()
                .filter(i -> i.getComponent().getClassName().equals(PushService.class.getName())).findFirst().get();
        // device_id must equal the id the telephony service reports.
        assertEquals(((TelephonyManager) AppDriver.app().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId(),
                started.getStringExtra("device_id"));
        assertTrue(started.hasExtra("pushserver_ip"));
        assertTrue(started.hasExtra("pushserver_port"));
        NotificationManager notices = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // 3.5 s in the foreground is enough time for a notice to appear, so its absence here is
        // meaningful.
        app.idle(3500);
        assertNull(shadowOf(notices).getNotification(1));

        // The app goes to the background, which must bring up notice 1 within 5 s.
        app.foreground(false);
        assertTrue(app.waitFor(5000, () -> shadowOf(notices).getNotification(1) != null));
        Notification notice = shadowOf(notices).getNotification(1);
        // The notice is marked ongoing, so the user cannot swipe it away.
        assertTrue((notice.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("移动办公正在运行", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        app.foreground(true);
        // Returning to the foreground removes the notice again.
        assertTrue(app.waitFor(5000, () -> shadowOf(notices).getNotification(1) == null));

        MainTabActivity main = app.top(MainTabActivity.class);
        app.tap(main.getBottombar(), 300);
        app.click(R.id.popwin_moredialog_switchuser);
        // This button confirms the switch and leads back to login.
        app.click(R.id.loginconfirm_cancel);
        assertTrue(app.waitFor(3000, LoginActivity.class));
        // After logout the service is no longer registered under its name.
        assertNull(ActivityManagerUtil.getObject("PushService"));
        app.foreground(false);
        // The same 3.5 s wait as before must now pass without any notice.
        app.idle(3500);
        assertNull(shadowOf(notices).getNotification(1));
    }

    @Test
    public void stoppedOrRestartedWithoutIntentTheServiceEndsItsPolling() throws Exception {
        server = TabsSignIn.server();
        app = TabsSignIn.signIn(server, "carol", "carol123");
        NotificationManager notices = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // stopped as the system stops it, without onDestroys
        app.top().stopService(new Intent(app.top(), PushService.class));
        // The wait is long enough for a poll that was still running to show a notice, so none may
        // appear afterwards.
        app.idle(3500);
        app.foreground(false);
        app.idle(3500);
        assertNull(shadowOf(notices).getNotification(1));
        app.foreground(true);

        // restarted after the process was killed: a sticky service gets no intent
        ServiceController<PushService> restarted = Robolectric.buildService(PushService.class).create();
        // A null intent is what a sticky service receives when the system restarts it.
        restarted.get().onStartCommand(null, 0, 1);
        // onDestroys runs directly, then the controller destroys the service to finish its
        // lifecycle.
        restarted.get().onDestroys();
        restarted.destroy();
    }
}
