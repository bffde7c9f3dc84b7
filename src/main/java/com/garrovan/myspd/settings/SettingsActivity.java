/*
 * Hosts the settings screens as four tabs (general, map view, display and alert), each tab running
 * its own activity through an intent, and reports start and stop to the event tracker. It also
 * provides a static check that tells whether a tile source name is one of a fixed set of four.
 */
package com.garrovan.myspd.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.google.inject.Inject;
import com.garrovan.myspd.R;
import com.garrovan.myspd.utilities.IEventTracker;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

import roboguice.activity.RoboTabActivity;

public class SettingsActivity extends RoboTabActivity {
	
	@Inject
	private IEventTracker mEventTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_tabs);

		TabHost tabHost = getTabHost();
		TabHost.TabSpec tabSpec;
		Intent intent;
		String title;

		// General tab
		intent = new Intent().setClass(this, SettingsGeneral.class);
		title = getString(R.string.general_tab_title);
		// The localized title serves as both the tab tag and its indicator. The same pattern
		// repeats for each tab below, and tabs appear in the order they are added.
		tabSpec = tabHost.newTabSpec(title).setIndicator(title).setContent(intent);
		tabHost.addTab(tabSpec);

		// Map View tab
		intent = new Intent().setClass(this, SettingsMapView.class);
		title = getString(R.string.map_view_tab_title);
		tabSpec = tabHost.newTabSpec(title).setIndicator(title).setContent(intent);
		tabHost.addTab(tabSpec);

		// Display tab
		intent = new Intent().setClass(this, SettingsDisplay.class);
		title = getString(R.string.display_tab_title);
		tabSpec = tabHost.newTabSpec(title).setIndicator(title).setContent(intent);
		tabHost.addTab(tabSpec);

		// Alert tab
		intent = new Intent().setClass(this, SettingsAlert.class);
		title = getString(R.string.alert_tab_title);
		tabSpec = tabHost.newTabSpec(title).setIndicator(title).setContent(intent);
		tabHost.addTab(tabSpec);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mEventTracker.activityStart(this);
	}

	@Override
	protected void onStop() {
		// Tracking stops before the superclass teardown, the reverse of onStart, where it starts
		// after.
		mEventTracker.activityStop(this);
		super.onStop();
	}
	
	/**
	 * Returns true only when pTileSource equals one of four names: the cycle map or public
	 * transport source from TileSourceFactory, or the mapnik or bing key read from resources. Null
	 * and any other name return false.
	 */
	static public final boolean isOsmView(Context pContext, String pTileSource) {
		
		// Check OSM tile source
		return TileSourceFactory.CYCLEMAP.name().equals(pTileSource)
				|| TileSourceFactory.PUBLIC_TRANSPORT.name().equals(pTileSource)
				|| pContext.getString(R.string.osm_tile_source_mapnik_key).equals(pTileSource)
				|| pContext.getString(R.string.bing_tile_source_key).equals(pTileSource);
	}
}
