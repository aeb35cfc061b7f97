// Stand-in for the ad SDK's banner view (com.google.android.gms.ads), which this build cannot get.
// It is an empty view of an ad network with no fill: no ad ever loads, so the core draws its own
// banner in its place.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
    }

    /** No fill: the listener is never told of a loaded ad */
    public void loadAd(AdRequest request) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
