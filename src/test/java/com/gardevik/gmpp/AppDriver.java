package com.gardevik.gmpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.gardevik.gmpp.adapter.WebviewAdapter;
import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.util.ProgressUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the Android host for the app under Robolectric: starts the launcher
 * activity as a tap on the icon does, starts each activity the app asks for,
 * hands results back, and lets real time pass so the app's threads and the
 * main looper both run. Used by the tests and by StartApp.
 */
public class AppDriver {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final java.util.Map<Activity, Activity> forResult = new java.util.HashMap<>();
    private final java.util.Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();
    private int startId;
    /** What the app asked the host to show from other apps (implicit intents, other packages). */
    public final List<Intent> elsewhere = new ArrayList<>();
    /** The intents of the services the app started, oldest first. */
    public final List<Intent> startedServices = new ArrayList<>();
    /** What a tab asked another activity for: the tab's id and the request code. */
    private final java.util.Map<Intent.FilterComparison, Object[]> askedByTab = new java.util.HashMap<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants what the manifest asks for, as the host does at install for targetSdkVersion 17. */
    public static void install() throws Exception {
        Application app = app();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null)
            shadowOf(app).grantPermissions(info.requestedPermissions);
        // the phone's IMEI, which the app reads with TelephonyManager.getDeviceId
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
    }

    /** The launcher intent, with extras as another app would add them. */
    public AppDriver launch(String... extras) throws Exception {
        // a new process: nothing registered yet (the app's statics outlive a test)
        ActivityManagerUtil.clearDataAll();
        ProgressUtil.onDestroy();
        Constants.IS_FROM_IM = false;
        Constants.currentPage = "";
        Constants.currentLoginState = false;
        WebviewAdapter.currentWebViewItem = null;
        install();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        for (int i = 0; i + 1 < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        importance(true);
        start(intent);
        idle(100);
        return this;
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty() && !top().isFinishing())
            stack.get(stack.size() - 1).pause().stop();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        controller.setup();
        return controller.get();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> cls) {
        Activity a = top();
        if (!cls.isInstance(a))
            throw new AssertionError("on screen: " + a.getClass().getSimpleName() + ", not " + cls.getSimpleName());
        return (T) a;
    }

    /** Lets ms of real time pass, running the main looper and following started and finished activities. */
    public void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            follow();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Idles until the condition holds, at most ms. */
    public boolean waitFor(long ms, java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle(50);
            if (condition.getAsBoolean())
                return true;
        }
        return condition.getAsBoolean();
    }

    public boolean waitFor(long ms, Class<? extends Activity> cls) throws Exception {
        return waitFor(ms, () -> cls.isInstance(top()));
    }

    private void follow() throws Exception {
        // a tab's activity that finishes ends the activity holding the tabs, as on a device
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack))
            if (c.get() instanceof ActivityGroup && !c.get().isFinishing()) {
                Activity child = ((ActivityGroup) c.get()).getCurrentActivity();
                if (child != null && child.isFinishing())
                    c.get().finishFromChild(child);
            }
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            Activity from = stack.isEmpty() ? null : top();
            ShadowActivity.IntentForResult asked = from != null && shadowOf(from).peekNextStartedActivityForResult() != null
                    && shadowOf(from).peekNextStartedActivityForResult().intent.filterEquals(next)
                    ? shadowOf(from).getNextStartedActivityForResult() : null;
            if (asked != null && from instanceof ActivityGroup)
                askedByTab.put(new Intent.FilterComparison(next), new Object[] {
                        ((ActivityGroup) from).getLocalActivityManager().getCurrentId(), asked.requestCode});
            if (next.getComponent() == null || !app().getPackageName().equals(next.getComponent().getPackageName())) {
                elsewhere.add(next);
                continue;
            }
            Activity child = start(next);
            if (asked != null)
                forResult.put(child, from);
        }
        for (int i = stack.size() - 1; i > 0 && stack.get(i).get().isFinishing(); i = stack.size() - 1) {
            ActivityController<? extends Activity> done = stack.remove(i);
            Activity child = done.get();
            Activity parent = top();
            if (forResult.remove(child) == parent)
                deliverResult(parent, child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            done.pause().stop().destroy();
            if (!parent.isFinishing())
                stack.get(stack.size() - 1).restart().resume();
        }
        for (int i = stack.size() - 2; i > 0; i--)
            if (stack.get(i).get().isFinishing())
                stack.remove(i).destroy();
        followServices();
    }

    /** Another app answers the request it got (see elsewhere) with this result. */
    public void answer(Intent request, int resultCode, Intent data) throws Exception {
        deliverResult(top(), request, resultCode, data);
        idle(50);
    }

    /**
     * Hands a result to the activity that asked for it. What a tab's activity asked for goes
     * through the tab activity to that tab, as the host's activity thread does it (Robolectric
     * keeps no record of which tab asked, and its receiveResult would pass the group by).
     */
    private void deliverResult(Activity to, Intent request, int resultCode, Intent data) {
        Object[] tab = askedByTab.remove(new Intent.FilterComparison(request));
        if (tab == null) {
            shadowOf(to).receiveResult(request, resultCode, data);
            return;
        }
        ReflectionHelpers.callInstanceMethod(to, "dispatchActivityResult", ClassParameter.from(String.class, tab[0]),
                ClassParameter.from(int.class, tab[1]), ClassParameter.from(int.class, resultCode),
                ClassParameter.from(Intent.class, data), ClassParameter.from(android.app.ComponentCaller.class, null),
                ClassParameter.from(String.class, "result"));
    }

    /** Creates and starts the services the app starts, and destroys those it stops. */
    @SuppressWarnings("unchecked")
    private void followServices() throws Exception {
        Intent s;
        while ((s = shadowOf(app()).getNextStartedService()) != null) {
            startedServices.add(s);
            ServiceController<? extends Service> c = services.get(s.getComponent().getClassName());
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(s.getComponent().getClassName()), s).create();
                services.put(s.getComponent().getClassName(), c);
            }
            c.withIntent(s).startCommand(0, ++startId);
        }
        while ((s = shadowOf(app()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(s.getComponent().getClassName());
            if (c != null)
                c.destroy();
        }
    }

    /** The user leaves for the home screen (false) or comes back (true); the process importance follows. */
    public void foreground(boolean front) throws Exception {
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        if (front)
            c.restart().resume();
        else
            c.pause().stop();
        importance(front);
        idle(50);
    }

    private void importance(boolean front) {
        // Robolectric lists a foreground process for each context's first ActivityManager: make them all now
        for (Stage stage : Stage.values())
            for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage))
                a.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        for (ServiceController<? extends Service> c : services.values())
            c.get().getSystemService(android.content.Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app().getPackageName(),
                android.os.Process.myPid(), null);
        p.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(android.content.Context.ACTIVITY_SERVICE)).setProcesses(List.of(p));
    }

    /** Ends the run as the system ends the app: every activity still there and every service is destroyed. */
    public void quit() {
        // what the app has already posted runs first, as it would while the user leaves
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(c.get());
            if (stage == Stage.RESUMED)
                c.pause();
            if (stage != Stage.STOPPED && stage != Stage.DESTROYED)
                c.stop();
            if (stage != Stage.DESTROYED)
                c.destroy();
        }
        stack.clear();
        for (ServiceController<? extends Service> c : services.values())
            c.destroy();
        services.clear();
    }

    /** A broadcast to the manifest's receivers: as on a device, each gets a new instance of its class. */
    public void broadcast(Intent intent) throws Exception {
        for (android.content.pm.ResolveInfo r : app().getPackageManager().queryBroadcastReceivers(intent, 0))
            ((android.content.BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor()
                    .newInstance()).onReceive(app(), intent);
        idle(50);
    }

    /** The dialogs on screen, newest last. */
    public static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                shown.add(d);
        return shown;
    }

    public View view(int id) {
        List<Dialog> shown = dialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View v = shown.get(i).findViewById(id);
            if (v != null)
                return v;
        }
        View v = top().getWindow().getDecorView().findViewById(id);
        // the activity shown inside a tab (findViewById stops at its window)
        if (v == null && top() instanceof ActivityGroup
                && ((ActivityGroup) top()).getCurrentActivity() != null)
            v = ((ActivityGroup) top()).getCurrentActivity().findViewById(id);
        if (v == null)
            throw new AssertionError("no view " + app().getResources().getResourceEntryName(id) + " on screen");
        return v;
    }

    public void click(int id) throws Exception {
        View v = view(id);
        if (!v.performClick())
            v.callOnClick();
        idle(50);
    }

    /** A tap at x pixels from the left edge of a view, halfway down. */
    public void tap(View v, float x) throws Exception {
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    public void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    public void enter(int id) throws Exception {
        View v = view(id);
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle(50);
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Every text the screen shows: the activity, then its dialogs. */
    public String texts() {
        StringBuilder sb = new StringBuilder();
        collect(top().getWindow().getDecorView(), sb);
        for (Dialog d : dialogs())
            collect(d.getWindow().getDecorView(), sb.append("[dialog] "));
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() == 0 && v instanceof EditText)
                t = ((EditText) v).getHint() == null ? "" : "(" + ((EditText) v).getHint() + ")";
            if (t.length() > 0)
                sb.append(t).append(" | ");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Draws the activity and its dialogs over it (needs GraphicsMode NATIVE). */
    public void screenshot(File png) throws Exception {
        View root = top().getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        for (Dialog d : dialogs()) {
            View dv = d.getWindow().getDecorView();
            canvas.drawColor(0x66000000);
            canvas.save();
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
