// Stand-in for the Play services ad view: not the real library; it loads and shows no ads.
// It is an empty view so layouts that declare it still inflate.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public void loadAd(AdRequest pAdRequest) {
        // no ad service here: nothing loads, so the listener is never told of an ad
    }

    public void setAdListener(AdListener pAdListener) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
