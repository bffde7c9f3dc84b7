/*
 * Wraps the Google Maps v1 MapView so each touch event dispatched to it is first handed to the
 * MySpeedViewController from the RoboGuice injector, then dispatched normally.
 */
package com.garrovan.myspd.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.garrovan.myspd.controllers.MySpeedViewController;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;

public class GoogleV1MapView extends MapView {
    private MySpeedViewController mController;

    public GoogleV1MapView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
        // Layout editors build the view in edit mode, where the injector is not consulted and the
        // controller stays null.
        if (!isInEditMode()) {
            final RoboInjector injector = RoboGuice.getInjector(pContext);
            mController = injector.getInstance(MySpeedViewController.class);
        } else {
            mController = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mController.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
