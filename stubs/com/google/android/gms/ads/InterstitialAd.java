// Stand-in for the mobile ads SDK's interstitial: it serves no ad. loadAd never loads one and never calls the
// listener, so isLoaded stays false and every action that the activity gates behind an ad runs at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
