// Stand-in for the Play services ad listener: not the real library. The stand-in AdView loads
// no ads, so nothing calls it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
