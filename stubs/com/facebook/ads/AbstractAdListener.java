// Stand-in for the Facebook Audience Network SDK (not served here): every load reports "no fill".
package com.facebook.ads;

public abstract class AbstractAdListener implements AdListener {
    @Override
    public void onError(Ad ad, AdError adError) { }

    public void onAdLoaded(Ad ad) { }

    public void onAdClicked(Ad ad) { }

    public void onInterstitialDismissed(Ad ad) { }
}
