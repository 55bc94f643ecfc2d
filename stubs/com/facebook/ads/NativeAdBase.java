// Stand-in for the Facebook Audience Network SDK (not served here): every load reports "no fill".
// No ad is ever loaded, so its texts are null and it has no call to action.
package com.facebook.ads;

import android.content.Context;

public abstract class NativeAdBase implements Ad {
    private final NoFill noFill = new NoFill();

    protected NativeAdBase(Context context, String placementId) {
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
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

    public void unregisterView() {
    }

    public String getAdvertiserName() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public boolean hasCallToAction() {
        return false;
    }

    public String getSponsoredTranslation() {
        return null;
    }

    public static class NativeAdLoadConfigBuilder extends AdLoadConfig.Builder<NativeAdListener> {
    }
}
