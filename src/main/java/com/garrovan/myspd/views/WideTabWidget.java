/*
 * Tab strip inside a HorizontalScrollView that gives every tab the widest width seen and scrolls
 * the parent to bring a chosen tab into view. onMeasure sets the shared tab width and scroll limit
 * that setCurrentItem reads later.
 */
package com.garrovan.myspd.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabWidget;

public class WideTabWidget extends TabWidget {
	
	private int mTabWidth;
	private int mMaxScroll;
	private HorizontalScrollView mParent;

    public WideTabWidget(Context context) {
        super(context);
    }

    public WideTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WideTabWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int tabCount = getTabCount();
    	for (int i = 0 ; i < tabCount ; ++i) {
    		View v = getChildAt(i);
    		int w = v.getWidth();
    		// The width only grows across measures, so tabs never shrink back.
    		if(mTabWidth < w) {
    			mTabWidth = w;
    		}
    	}
    	for (int i = 0 ; i < tabCount ; ++i) {
    		View v = getChildAt(i);
    		LinearLayout.LayoutParams lw = (LinearLayout.LayoutParams)v.getLayoutParams();
    		lw.width = mTabWidth;
    	}
  		mParent = (HorizontalScrollView)getParent();
		int parentWidth = mParent.getWidth();
		// For example, 5 tabs of 100 px in a 300 px parent give 500 - 50 - 300 = 150.
		mMaxScroll = mTabWidth * tabCount - mTabWidth / 2 - parentWidth;
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    public void setCurrentItem(int pPosition) {
    	// Before the first measure there is no parent reference, and the call does nothing.
    	if(mParent != null) {
    		int p;
			if(pPosition == 0) {
				p = 0;
			}
			else if(pPosition == getTabCount() - 1) {
				p = pPosition * mTabWidth;
			}
			else {
				// Middle tabs scroll to half a tab before their start; with the numbers above, tab
				// 2 gives 150, and tab 3 gives 250, which is capped at 150.
				p = mTabWidth * pPosition - mTabWidth / 2;
				if(p > mMaxScroll) {
					p = mMaxScroll;
				}
			}
			mParent.smoothScrollTo(p, 0);
    	}
    }
}
