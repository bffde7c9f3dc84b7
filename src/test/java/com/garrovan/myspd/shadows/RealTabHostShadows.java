/*
 * Robolectric shadows registered in place of the default TabHost, TabSpec, TabActivity and
 * ActivityGroup shadows, so the framework's own code runs in tests. The last three add no methods
 * of their own. That leaves only the inherited ShadowActivity behaviour, and the methods their
 * default shadows replaced run as the framework wrote them. TabHost only needs its real
 * constructor run.
 */
package com.garrovan.myspd.shadows;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Shadows that replace Robolectric's ShadowTabHost / ShadowTabSpec so the real TabHost code runs. */
public class RealTabHostShadows {
    /**
     * Extending ShadowViewGroup keeps the view-level shadow behaviour every ViewGroup gets, while
     * TabHost's own methods are left unshadowed.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
        @RealObject TabHost realTabHost;

        /** ShadowView's inherited __constructor__(Context,AttributeSet,int,int) would skip TabHost's own constructor body. */
        @Implementation
        protected void __constructor__(Context c, AttributeSet a, int defStyleAttr, int defStyleRes) {
            // Runs TabHost's real four-argument constructor on this same object, passing every
            // argument through unchanged.
            Shadow.invokeConstructor(TabHost.class, realTabHost,
                ClassParameter.from(Context.class, c), ClassParameter.from(AttributeSet.class, a),
                ClassParameter.from(int.class, defStyleAttr), ClassParameter.from(int.class, defStyleRes));
        }
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    /** Robolectric's ShadowTabActivity.getTabHost() returns a new detached TabHost(activity), ignoring the layout's. */
    @Implements(android.app.TabActivity.class)
    public static class RealTabActivity extends org.robolectric.shadows.ShadowActivity {}

    /** Robolectric's ShadowActivityGroup.getCurrentActivity() returns a field set only by tests. */
    @Implements(android.app.ActivityGroup.class)
    public static class RealActivityGroup extends org.robolectric.shadows.ShadowActivity {}
}
