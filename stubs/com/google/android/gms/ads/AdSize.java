// Stand-in for the ad SDK's AdSize (com.google.android.gms.ads), which this build cannot get.
// Sizes are in dp; a width of -1 is the full width of the screen.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);

    private final int m_width;
    private final int m_height;

    private AdSize(int width, int height) {
        m_width = width;
        m_height = height;
    }

    public int getWidthInPixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (m_width < 0)
            return dm.widthPixels;
        return (int) (m_width * dm.density + 0.5f);
    }

    public int getHeightInPixels(Context context) {
        return (int) (m_height * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
