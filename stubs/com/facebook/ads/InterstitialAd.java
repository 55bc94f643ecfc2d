// Stand-in for the Facebook Audience Network SDK (not served here): every load reports "no fill".
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private final NoFill noFill = new NoFill();

    public InterstitialAd(Context context, String placementId) {
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(AdLoadConfig config) {
        noFill.load(this, config);
    }

    @Override
    public void loadAd() {
        noFill.report(this);
    }

    public boolean isAdLoaded() {
        return false;
    }

    /** Nothing is ever loaded, so nothing is shown. */
    public boolean show() {
        return false;
    }

    @Override
    public void destroy() {
        noFill.destroy();
    }

    public static class InterstitialAdLoadConfigBuilder extends AdLoadConfig.Builder<AbstractAdListener> {
    }
}
