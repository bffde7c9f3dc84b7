/*
 * Wraps the osmdroid MapView so each touch event dispatched to it is first passed to the
 * MySpeedViewController from the RoboGuice injector, then dispatched as usual.
 */
package com.garrovan.myspd.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.garrovan.myspd.controllers.MySpeedViewController;

import org.osmdroid.views.MapView;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;

/**
 * @see RadarView
 */
public class OsmMapView extends MapView {
	//------------------------------------------------------------------------------------------------
	private MySpeedViewController mController;

	//------------------------------------------------------------------------------------------------

	public OsmMapView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		// Layout editors build the view in edit mode, where the injector is skipped and the
		// controller stays null.
		if (!isInEditMode()) {
			final RoboInjector injector = RoboGuice.getInjector(pContext);
			mController = injector.getInstance(MySpeedViewController.class);
		} else {
			mController = null;
		}
	}

	//------------------------------------------------------------------------------------------------

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The controller sees the event first; the returned value comes from osmdroid's own
		// dispatch.
		mController.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
