/*
 * Shows one tab per about page and puts the chosen page's fragment into tabcontent when the tab
 * changes. A tab's tag is its fragment class name, so onTabChanged builds the page from the tag
 * alone. The saved instance state keeps that tag to reopen the same page after recreation.
 */
package com.garrovan.myspd.about;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.TabHost;

import com.garrovan.myspd.R;
import com.garrovan.myspd.views.DummyTabFactory;
import com.garrovan.myspd.views.WideTabWidget;

import roboguice.activity.RoboFragmentActivity;

/**
 * Hosts the about pages as tabs with empty content. The selected page is swapped into tabcontent
 * as a fragment.
 */
public class AboutActivity extends RoboFragmentActivity implements TabHost.OnTabChangeListener {
    /**
     * Parallel to PAGES: title i belongs to page i, so both arrays must keep the same length and
     * order.
     */
    private static final int[] TITLES = {R.string.about, R.string.about_how_window_title, R.string.about_data_window_title,
            R.string.about_routing_window_title, R.string.about_tracks_window_title, R.string.about_history_window_title,
            R.string.about_terms_window_title, R.string.about_license_window_title};
    private static final Class<?>[] PAGES = {AboutInfo.class, AboutHow.class, AboutData.class, AboutRouting.class,
            AboutTracks.class, AboutHistory.class, AboutTerms.class, AboutLicense.class};

    private TabHost mTabHost;
    private WideTabWidget mTabWidget;

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        setContentView(R.layout.fragment_tabs);

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mTabWidget = (WideTabWidget) mTabHost.findViewById(android.R.id.tabs);
        // Set before the tabs are added, because adding the first tab selects it.
        mTabHost.setOnTabChangedListener(this);
        for (int i = 0; i < PAGES.length; i++) {
            // The tag given here is the class name that onTabChanged hands to
            // Fragment.instantiate.
            mTabHost.addTab(mTabHost.newTabSpec(PAGES[i].getName()).setIndicator(getString(TITLES[i])).setContent(new DummyTabFactory(this)));
        }

        if (pSavedInstanceState != null) {
            // Selecting a saved tag other than the first calls onTabChanged, which swaps in that
            // page.
            mTabHost.setCurrentTabByTag(pSavedInstanceState.getString("tab"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle pOutState) {
        super.onSaveInstanceState(pOutState);

        pOutState.putString("tab", mTabHost.getCurrentTabTag());
    }

    @Override
    public void onTabChanged(String pTabId) {
        // Keeps the WideTabWidget's highlighted item in step with the host's selection.
        mTabWidget.setCurrentItem(mTabHost.getCurrentTab());

        final Fragment content = getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        // Skips the swap when the page already shown carries this tag, such as a fragment restored
        // with the screen.
        if (content == null || !pTabId.equals(content.getTag())) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(android.R.id.tabcontent, Fragment.instantiate(this, pTabId), pTabId);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
            // At once, so that restoring the saved tab in onCreate sees the first tab's page.
            getSupportFragmentManager().executePendingTransactions();
        }
    }
}
