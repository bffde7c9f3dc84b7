/*
 * Hosts the settings screen as four tabs: general, map view, display and alert. Selecting a tab
 * swaps the matching preference fragment into the tab content area. Activity start and stop are
 * reported to the event tracker. The selected tab's tag is saved in the instance state and
 * restored when the activity is re-created.
 */
package com.garrovan.myspd.settings.v11;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.TabHost;

import com.google.inject.Inject;
import com.garrovan.myspd.R;
import com.garrovan.myspd.utilities.IEventTracker;
import com.garrovan.myspd.views.DummyTabFactory;
import com.garrovan.myspd.views.WideTabWidget;

import roboguice.RoboGuice;
import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.RoboInjector;

public class SettingsActivity extends RoboFragmentActivity implements TabHost.OnTabChangeListener {
	@Inject private IEventTracker mEventTracker;
	private TabHost mTabHost;
	private WideTabWidget mTabWidget;

	@Override
	protected void onStart() {
		super.onStart();

		mEventTracker.activityStart(this);
	}

	@Override
	protected void onStop() {
		// Tracking stops before the superclass stop, mirroring onStart, where it begins after the
		// superclass start.
		mEventTracker.activityStop(this);

		super.onStop();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_tabs);
	
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup must run before tabs are added to a TabHost found with findViewById.
		mTabHost.setup();
		mTabWidget = (WideTabWidget) mTabHost.findViewById(android.R.id.tabs);
		// The listener is registered before the tabs are added, so the tab selected when the first
		// one is added also reaches onTabChanged and gets its fragment.
		mTabHost.setOnTabChangedListener(this);
		mTabHost.addTab(mTabHost.newTabSpec("general").setIndicator(getString(R.string.general_tab_title)).setContent(new DummyTabFactory(this)));
		mTabHost.addTab(mTabHost.newTabSpec("map_view").setIndicator(getString(R.string.map_view_tab_title)).setContent(new DummyTabFactory(this)));
		mTabHost.addTab(mTabHost.newTabSpec("display").setIndicator(getString(R.string.display_tab_title)).setContent(new DummyTabFactory(this)));
		mTabHost.addTab(mTabHost.newTabSpec("alert").setIndicator(getString(R.string.alert_tab_title)).setContent(new DummyTabFactory(this)));
		
		if (savedInstanceState != null) {
			// Uses the tag written in onSaveInstanceState to reselect the tab that was open.
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("tab", mTabHost.getCurrentTabTag());
	}
	
	@TargetApi(11)
	public void onTabChanged(String tabId) {
		int position = mTabHost.getCurrentTab();
		
		// Keeps the wide tab widget's highlighted item in step with the TabHost's current index.
		mTabWidget.setCurrentItem(position);
		
		Fragment content = getFragmentManager().findFragmentById(android.R.id.tabcontent);
		
		// A fragment is built only when the content area is empty or holds a fragment whose tag
		// differs from the selected tab id.
		if (content == null || !tabId.equals(content.getTag())) {
			// These class names resolve to the fragments of this same v11 package.
			@SuppressWarnings("rawtypes")
			Class c = "general".equals(tabId) ? SettingsGeneral.class :
				"map_view".equals(tabId) ? SettingsMapView.class : 
					"display".equals(tabId) ? SettingsDisplay.class : 
						"alert".equals(tabId) ? SettingsAlert.class : IllegalArgumentException.class;
			
			RoboInjector injector = RoboGuice.getInjector(this);
			// Obtained from the RoboGuice injector so the fragment's injected fields, such as
			// settings and trackers, are filled.
			Fragment fragment = (Fragment) injector.getInstance(c);
			
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(android.R.id.tabcontent, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}
	}
}
