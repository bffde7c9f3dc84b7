/*
 * Shows the current speed from location events, converted to km/h or mph by the metric setting,
 * and falls back to an unknown-speed text after ten seconds without a usable reading. The inflated
 * layout is one of six, chosen from the tile source and speed-size settings, and holds the speed
 * and unit text views the other methods look up. Changes to the unit or size settings are posted
 * to a handler, which then rebuilds the unit label or the whole layout.
 */
package com.garrovan.myspd.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrovan.myspd.Events;
import com.garrovan.myspd.MySpeedConstants;
import com.garrovan.myspd.R;
import com.garrovan.myspd.settings.ISettings;

import de.greenrobot.event.EventBus;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;
import roboguice.util.Ln;

public class SpeedView extends RelativeLayout implements SharedPreferences.OnSharedPreferenceChangeListener, MySpeedConstants {

	private final EventBus mBus;
	private TextView mSpeedView;

	private final Handler mHandler = new Handler();
	
	private final ISettings mSettings;
	
	/**
	 * Its tick interval is longer than its ten-second span, so it acts as a single timeout;
	 * showSpeed restarts it on each reading.
	 */
	private final CountDownTimer mNoSpeedTimer = new CountDownTimer(10000L, 10001L) {
		
		public void onTick(long millisUntilFinished) {}
		
		@Override
		public void onFinish() {
			Ln.d("Speed timeout thread setting unknown speed");
			// No usable speed has arrived for ten seconds, so the unknown-speed text replaces the
			// last value.
			setSpeed(null);
		}
	};

	public SpeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()) {
		    RoboInjector injector = RoboGuice.getInjector(context);
		    mBus = injector.getInstance(EventBus.class);
			mBus.register(this);
			mSettings = injector.getInstance(ISettings.class);
			mSettings.registerOnSharedPreferenceChangeListener(this);
			// The unit label is looked up inside the inflated layout, so inflation has to come
			// first.
			setLayout(getLayout());
			setSpeedUnit();
		}
		else {
			mBus = null;
			mSettings = null;
			setLayout(R.layout.speed_view);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		Ln.v("onDetachedFromWindow");
		mBus.unregister(this);
		mSettings.unRegisterOnSharedPreferenceChangeListener(this);
		super.onDetachedFromWindow();
	}
	
	public void onEvent(Events.LocationChangedEvent pEvent) {
		Ln.v("onLocationChangedEvent event.id=%d", pEvent.id);
		// Dubious readings are skipped without restarting the timeout, so an unbroken run of them
		// ends in the unknown-speed text.
		if(!pEvent.isDubiousSpeed) {
			showSpeed(pEvent.location);
		}
	}

	private void showSpeed(Location pLocation) {
		if(pLocation.hasSpeed()) {
			float speedMetersPerSecond = pLocation.getSpeed();
			float displaySpeed;
			if(mSettings.getMetric()) {//km/h
				displaySpeed = speedMetersPerSecond * 3.6F;
			}
			else {//mph
				displaySpeed = speedMetersPerSecond * 2.2369363F;
			}
			// Rounds to a whole number: 10 m/s shows 36 in km/h, or 22 in mph from 22.37.
			String speed = String.valueOf(Math.round(displaySpeed));
			setSpeed(speed);
			// Cancel then start resets the ten-second countdown from this reading.
			mNoSpeedTimer.cancel();
			mNoSpeedTimer.start();
		}
	}

	public void setSpeed(String pSpeed) {
		if(pSpeed != null) {
			mSpeedView.setText(pSpeed);
		}
		else {
			mSpeedView.setText(R.string.unknown_speed);
		}
	}

	public CharSequence getSpeed() {
		return mSpeedView.getText();
	}

	private int getLayout() {
		String tileSource = mSettings.getTileSource();
		String speedSize = mSettings.getSpeedSize();
		Ln.d("tileSource=%s speedSize=%s", tileSource, speedSize);
		// The radar tile source picks the radar variants; small or medium size keys pick those
		// sizes, and any other size value falls back to the full-size layout, so radar plus medium
		// gives speed_view_radar_medium.
		return getContext().getString(R.string.radar_key).equals(tileSource) ?
				(speedSize.equals(getContext().getString(R.string.speed_size_small_key)) ? R.layout.speed_view_radar_small : 
					(speedSize.equals(getContext().getString(R.string.speed_size_medium_key)) ? R.layout.speed_view_radar_medium : R.layout.speed_view_radar))
					:
						(speedSize.equals(getContext().getString(R.string.speed_size_small_key)) ? R.layout.speed_view_small :
							(speedSize.equals(getContext().getString(R.string.speed_size_medium_key)) ? R.layout.speed_view_medium : R.layout.speed_view));
	}

	private void setLayout(int pLayout) {
		((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate( pLayout, this, true);
		// Looked up again after every inflation, because a size change removes the old children.
		mSpeedView = (TextView)findViewById(R.id.speed);
	}
	
	private void setSpeedUnit() {
		if(mSettings != null) {
			boolean metric = mSettings.getMetric();
			String selectedValue = getContext().getString(metric ? 
					R.string.speed_unit_kmh :
						R.string.speed_unit_mph);
			TextView speedUnit = (TextView)findViewById(R.id.speed_unit);
			speedUnit.setText(selectedValue);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String pKey) {
		if(this.getContext().getString(R.string.metric_preference).equals(pKey)) {
			// Work is posted to the handler, which belongs to the thread that built the view, so
			// the view is changed on that thread.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					setSpeedUnit();
				}
			});
		}
		if(this.getContext().getString(R.string.speed_size_preference).equals(pKey)) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Old children are cleared before inflating with attach, otherwise both
					// layouts would stack inside this RelativeLayout.
					removeAllViews();
					setLayout(getLayout());
					setSpeedUnit();
				}
			});
		}
	}

}
