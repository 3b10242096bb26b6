package com.gardevik.gmpp;

import android.view.KeyEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a tap on its icon does, with Robolectric as the Android host
 * (see README): prints what each screen shows and saves it as a PNG. The steps
 * a person takes come in -Dapp.do, separated by ";":
 * click:ID, tap:ID=X (a touch X pixels from the view's left edge), type:ID=TEXT, enter:ID,
 * menu:N, back, wait:MS, restart.
 * type:ID=@FILE waits (at most a minute) for FILE and types its first line: a text
 * the person only learns during the run, such as a code the stand-in server sent.
 * -Dapp.extras=key=value,... adds extras as another app's launch does.
 * -Dapp.key=PIN switches on the stand-in Bluetooth signing key (stubs/key) with that PIN.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static int toasts;

    @Test
    public void start() throws Exception {
        String extras = System.getProperty("app.extras", "");
        if (!System.getProperty("app.key", "").isEmpty())
            keystub.KeyStandIn.install(System.getProperty("app.key"));
        AppDriver app = new AppDriver().launch(extras.isEmpty() ? new String[0] : extras.split("[,=]"));
        app.idle(1000);
        int n = 0;
        show(app, n++, "start");
        for (String step : System.getProperty("app.do", "").split(";")) {
            step = step.trim();
            if (step.isEmpty())
                continue;
            String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
            switch (step.contains(":") ? step.substring(0, step.indexOf(':')) : step) {
                case "click":
                    app.click(id(arg));
                    break;
                case "tap":
                    app.tap(app.view(id(arg.substring(0, arg.indexOf('=')))), Float.parseFloat(arg.substring(arg.indexOf('=') + 1)));
                    break;
                case "type":
                    String text = arg.substring(arg.indexOf('=') + 1);
                    if (text.startsWith("@")) {
                        File file = new File(text.substring(1));
                        app.waitFor(60000, () -> file.length() > 0);
                        text = java.nio.file.Files.readAllLines(file.toPath()).get(0).trim();
                    }
                    app.type(id(arg.substring(0, arg.indexOf('='))), text);
                    break;
                case "enter":
                    app.enter(id(arg));
                    break;
                case "menu":
                    app.top().openOptionsMenu();
                    app.top().onMenuItemSelected(0, new org.robolectric.fakes.RoboMenuItem(Integer.parseInt(arg)));
                    break;
                case "back":
                    app.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    app.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "wait":
                    app.idle(Long.parseLong(arg));
                    break;
                case "restart":
                    app.top().finish();
                    app = new AppDriver().launch();
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + step);
            }
            app.idle(1000);
            show(app, n++, step);
        }
    }

    private static int id(String name) {
        return AppDriver.app().getResources().getIdentifier(name, "id", AppDriver.app().getPackageName());
    }

    private static void show(AppDriver app, int n, String step) throws Exception {
        File png = new File(System.getProperty("app.png", "target/screens"), n + ".png");
        app.screenshot(png);
        System.out.println("== " + step + " -> " + app.top().getClass().getSimpleName() + " (" + png + ")");
        System.out.println(app.texts());
        for (; toasts < ShadowToast.shownToastCount(); toasts++)
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
    }
}
