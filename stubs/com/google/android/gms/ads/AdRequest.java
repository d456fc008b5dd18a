// Stand-in for the mobile ads SDK's ad request: it carries nothing, as the stand-in serves no ad.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
