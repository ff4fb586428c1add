// Stand-in for the ad SDK's ad events, which are not served here: the stand-in ads never load or
// show, so no event is ever sent.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
