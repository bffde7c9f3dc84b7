/*
 * Satisfies TabHost's need for a content view per tab by returning a bare View with no minimum
 * size, so the tab area itself takes up no space.
 */
package com.garrovan.myspd.views;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Gives each tab an empty view; the tab's real content is swapped in as a fragment.
 */
public class DummyTabFactory implements TabHost.TabContentFactory {
    private final Context mContext;

    public DummyTabFactory(Context pContext) {
        mContext = pContext;
    }

    @Override
    public View createTabContent(String pTag) {
        // A fresh empty view per tag; pTag is ignored.
        View v = new View(mContext);
        v.setMinimumWidth(0);
        v.setMinimumHeight(0);
        return v;
    }
}
