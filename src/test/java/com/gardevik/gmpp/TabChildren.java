package com.gardevik.gmpp;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part for the activities a tab activity embeds (LocalActivityManager), which
 * Robolectric's ActivityThread cannot launch. Each tab's activity is built by Robolectric, made a
 * child of the tab activity (parent and embedded id, so what it starts for a result comes back
 * to it through the parent), and follows the parent's lifecycle; in single mode, as TabActivity
 * uses it, only the tab shown is resumed. Robolectric's own TabHost and TabActivity stand-ins
 * keep tabs in a list and never start them, so Host, Spec and Tabs let the real TabHost, TabSpec
 * and TabActivity run. Registered for every test in robolectric.properties.
 */
@Implements(LocalActivityManager.class)
public class TabChildren {

    /** The real TabHost: setup, tabs, content started through the LocalActivityManager. */
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    /** The real TabSpec: its indicator and content strategies. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    /** The real TabActivity: its TabHost is the one in its layout. */
    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivityGroup {
    }

    private Activity parent;
    private boolean singleMode;
    private boolean parentResumed;
    private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
    private final Map<String, String> states = new LinkedHashMap<>();
    private String current;

    @Implementation
    protected void __constructor__(Activity parent, boolean singleMode) {
        this.parent = parent;
        this.singleMode = singleMode;
    }

    @SuppressWarnings("unchecked")
    @Implementation
    protected Window startActivity(String id, Intent intent) {
        ActivityController<? extends Activity> c = children.get(id);
        if (c != null && !c.get().getIntent().filterEquals(intent))
            destroyActivity(id, true);
        c = children.get(id);
        if (c == null) {
            try {
                c = Robolectric.buildActivity(
                        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            ReflectionHelpers.setField(Activity.class, c.get(), "mParent", parent);
            ReflectionHelpers.setField(Activity.class, c.get(), "mEmbeddedID", id);
            children.put(id, c);
            c.create();
            states.put(id, "created");
        }
        if (singleMode && current != null && !current.equals(id))
            move(current, "stopped");
        current = id;
        move(id, parentResumed ? "resumed" : "stopped");
        return c.get().getWindow();
    }

    /** Moves a child (created, resumed or stopped) to resumed or stopped through the calls between. */
    private void move(String id, String to) {
        ActivityController<? extends Activity> c = children.get(id);
        String from = states.get(id);
        if (from.equals(to))
            return;
        if (to.equals("resumed")) {
            (from.equals("created") ? c.start().postCreate(null) : c.restart()).resume();
        } else if (from.equals("resumed")) {
            c.pause().stop();
        } else {
            return;
        }
        states.put(id, to);
    }

    @Implementation
    protected Window destroyActivity(String id, boolean finish) {
        ActivityController<? extends Activity> c = children.remove(id);
        if (c == null)
            return null;
        if ("resumed".equals(states.remove(id)))
            c.pause().stop();
        c.destroy();
        if (id.equals(current))
            current = null;
        return c.get().getWindow();
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return current == null ? null : children.get(current).get();
    }

    @Implementation
    protected String getCurrentId() {
        return current;
    }

    @Implementation
    protected Activity getActivity(String id) {
        ActivityController<? extends Activity> c = children.get(id);
        return c == null ? null : c.get();
    }

    @Implementation
    protected void dispatchCreate(android.os.Bundle state) {
    }

    @Implementation
    protected android.os.Bundle saveInstanceState() {
        return null;
    }

    @Implementation
    protected void dispatchResume() {
        parentResumed = true;
        if (current != null)
            move(current, "resumed");
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
        parentResumed = false;
        if (current != null)
            move(current, "stopped");
    }

    @Implementation
    protected void dispatchStop() {
    }

    @Implementation
    protected java.util.HashMap<String, Object> dispatchRetainNonConfigurationInstance() {
        return null;
    }

    @Implementation
    protected void removeAllActivities() {
        for (String id : new java.util.ArrayList<>(children.keySet()))
            destroyActivity(id, true);
    }

    @Implementation
    protected void dispatchDestroy(boolean finishing) {
        removeAllActivities();
    }
}
