/*
 * Shows a pulsing speed-camera sign while cameras are reported in range. Camera-count events from
 * the bus drive it: a nonzero count fades the view in and starts a background alpha pulse, and a
 * zero count stops the pulse and fades the view out to GONE. Whether the animator is running
 * serves as the record of whether the warning is showing. Outside edit mode the view joins the bus
 * at construction and leaves it on detach.
 */
package com.garrovan.myspd.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.garrovan.myspd.Events;
import com.garrovan.myspd.R;
import com.garrovan.myspd.settings.ISettings;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import de.greenrobot.event.EventBus;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;
import roboguice.util.Ln;

public class SafetyCameraWarningView extends ImageView {
	
	private final EventBus mBus;
	private final ISettings mSettings;
	private final ObjectAnimator mBackgroundAnimator;

	public SafetyCameraWarningView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		setContentDescription(pContext.getString(R.string.safety_camera_warning));
		setImageResource(R.drawable.speed_camera_sign);
		Drawable background = pContext.getResources().getDrawable(R.drawable.speed_camera_sign_background);
		setBackgroundDrawable(background);
		// Background alpha runs from 0 to 255 over one second, then reverses, without end, so one
		// full pulse takes two seconds.
		mBackgroundAnimator = ObjectAnimator.ofInt(background, "alpha", 0, 255);
		mBackgroundAnimator.setDuration(1000);
		mBackgroundAnimator.setRepeatCount(ValueAnimator.INFINITE);
		mBackgroundAnimator.setRepeatMode(ValueAnimator.REVERSE);
		mBackgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Each step redraws the view so the changing background alpha shows on screen.
				invalidate();
			}
		});
		// The layout editor has no injector, so bus and settings stay null there and no events are
		// delivered.
		if(!isInEditMode()) {
			RoboInjector injector = RoboGuice.getInjector(pContext);
			mBus = injector.getInstance(EventBus.class);
			mBus.register(this);
			mSettings = injector.getInstance(ISettings.class);
		}
		else {
			mBus = null;
			mSettings = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		Ln.v("onDetachedFromWindow");
		mBackgroundAnimator.cancel();
		if (mBus != null) {
			mBus.unregister(this);
		}
		super.onDetachedFromWindow();
	}
	
	public void onEventMainThread(Events.CamerasInRangeEvent pEvent) {
		boolean isRunning = mBackgroundAnimator.isRunning();
		Ln.v("onCamerasInRangeEvent event.id=%d count=%d animator.isRunning=%b", pEvent.id, pEvent.count, isRunning);
		// Only a change of state acts: a zero count while stopped, or a nonzero count while
		// already pulsing, does nothing.
		if(pEvent.count == 0) {
			if(isRunning) {
				mBackgroundAnimator.cancel();
				hideCameraWarning();
			}
		}
		else {
			// With the on-screen alert setting off, cameras in range leave the view as it is.
			if(!isRunning && mSettings.getOnScreenAlert()) {
				mBackgroundAnimator.start();
				showCameraWarning();
			}
		}
	}
	
	private void showCameraWarning() {
		Ln.v("showCameraWarning");
		setVisibility(View.VISIBLE);
		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(1000);
		startAnimation(alpha);
	}
	
	private void hideCameraWarning() {
		Ln.v("hideCameraWarning");
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
		alpha.setDuration(2000);
		alpha.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation pAnimation) {}
			
			@Override
			public void onAnimationRepeat(Animation pAnimation) {}
			
			@Override
			public void onAnimationEnd(Animation pAnimation) {
				Ln.v("hideCameraWarning animation finished");
				// GONE is set only after the two-second fade ends, so the view stays visible while
				// it fades.
				setVisibility(View.GONE);
			}
		});
		startAnimation(alpha);
	}



}
