// Stand-in for the ad SDK's AdListener (com.google.android.gms.ads), which this build cannot get.
// The stand-in network never fills, so no callback is ever made.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
