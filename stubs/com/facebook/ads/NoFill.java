// Stand-in for the Facebook Audience Network SDK (not served here): every load reports "no fill".
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/** The load state each ad keeps: a load reports "no fill" on the main thread, unless the ad is destroyed first. */
final class NoFill {
    private AdListener listener;

    void load(Ad ad, AdLoadConfig config) {
        listener = config.listener;
        report(ad);
    }

    void report(Ad ad) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onError(ad, AdError.NO_FILL);
        });
    }

    void destroy() {
        listener = null;
    }
}
