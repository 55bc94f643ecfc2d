// Stand-in for the Facebook Audience Network SDK (not served here): every load reports "no fill".
// A plain, empty view.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {
    private final NoFill noFill = new NoFill();

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public AdLoadConfig.Builder<AbstractAdListener> buildLoadAdConfig() {
        return new AdLoadConfig.Builder<>();
    }

    public void loadAd(AdLoadConfig config) {
        noFill.load(this, config);
    }

    @Override
    public void loadAd() {
        noFill.report(this);
    }

    @Override
    public void destroy() {
        noFill.destroy();
    }
}
