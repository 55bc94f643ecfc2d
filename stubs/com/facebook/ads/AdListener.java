// Stand-in for the Facebook Audience Network SDK (not served here): every load reports "no fill".
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);
}
