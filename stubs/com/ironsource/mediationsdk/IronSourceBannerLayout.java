// Stand-in for the IronSource mediation SDK (not served here): every load reports "no fill".
// A plain FrameLayout that keeps its listener until IronSource.destroyBanner.
package com.ironsource.mediationsdk;

import android.content.Context;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout {
    private BannerListener listener;
    private boolean destroyed;

    IronSourceBannerLayout(Context context) {
        super(context);
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    BannerListener getBannerListener() {
        return listener;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    void destroy() {
        destroyed = true;
        listener = null;
    }
}
