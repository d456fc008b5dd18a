// Stand-in for the mobile ads SDK's ad listener: the callbacks that the activity overrides. The stand-in
// InterstitialAd serves no ad and calls none of them.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }
}
