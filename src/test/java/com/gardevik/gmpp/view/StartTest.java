/*
 * Checks in Robolectric that a fresh launch shows the guide screen first. Its start button must
 * reach the sign-in screen within two seconds, with the server address field and its cancel button
 * on screen.
 */
package com.gardevik.gmpp.view;

import static org.junit.Assert.assertTrue;

import com.gardevik.gmpp.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsGuideThenLoginWithServerDialog() throws Exception {
        AppDriver app = new AppDriver().launch();
        app.top(NaviHelpActivity.class);
        app.click(R.id.startBtn);
        assertTrue(app.waitFor(2000, LoginActivity.class));
        assertTrue(app.view(R.id.server_adress).isShown());
        assertTrue(app.view(R.id.serveradress_cancel).isShown());
    }
}
