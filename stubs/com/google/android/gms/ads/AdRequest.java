// Stand-in for the ad SDK's AdRequest (com.google.android.gms.ads), which this build cannot get.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
