/*
 * Launches a tab host's child activities through Robolectric controllers kept per tab id. The
 * first startActivity for an id builds and resumes the activity, and later calls resume it again.
 * The previously current child is paused before the new child's Window is returned for TabHost to
 * show. The dispatch methods forward the parent's lifecycle: resume and pause reach only the
 * current child, while stop and destroy reach every child.
 */
package com.garrovan.myspd.shadows;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The real LocalActivityManager launches through ActivityThread.startActivityNow(), which NPEs under
 * Robolectric (SdkSandboxActivityAuthority with null context). Launch child activities with
 * Robolectric's ActivityController instead and hand their Window to TabHost.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManagerRobo {
    /**
     * Children by tab id in first-start order, so stop and destroy reach them in that order.
     */
    private final Map<String, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();
    /**
     * Tab started last; null before the first start and after dispatchDestroy, when resume and
     * pause do nothing.
     */
    private String currentId;

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        ActivityController<? extends Activity> c = controllers.get(id);
        if (c == null) {
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) { throw new RuntimeException(e); }
            // not setup(): visible() would attach the decor view to its own window, and TabHost could not add it
            c = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
            controllers.put(id, c);
        } else {
            c.resume();
        }
        // The new child is resumed before the old one is paused, and starting the current id again
        // pauses nothing.
        if (currentId != null && !currentId.equals(id)) controllers.get(currentId).pause();
        currentId = id;
        return c.get().getWindow();
    }

    @Implementation protected Activity getCurrentActivity() { return currentId == null ? null : controllers.get(currentId).get(); }
    @Implementation protected String getCurrentId() { return currentId; }
    @Implementation protected Activity getActivity(String id) { ActivityController<?> c = controllers.get(id); return c == null ? null : c.get(); }
    @Implementation protected void dispatchResume() { if (currentId != null) controllers.get(currentId).resume(); }
    @Implementation protected void dispatchPause(boolean finishing) { if (currentId != null) controllers.get(currentId).pause(); }
    @Implementation protected void dispatchStop() { for (ActivityController<?> c : controllers.values()) c.stop(); }
    /**
     * After this, starting an id seen before builds a fresh activity instead of reusing the old
     * one.
     */
    @Implementation protected void dispatchDestroy(boolean finishing) { for (ActivityController<?> c : controllers.values()) c.destroy(); controllers.clear(); currentId = null; }
}
