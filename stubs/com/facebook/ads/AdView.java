// Stand-in for the Facebook Audience Network SDK (not served here): every load reports "no fill".
// A plain, empty view.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
    private AbstractAdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    public void loadAd(AdViewLoadConfig config) {
        listener = config.listener;
        loadAd();
    }

    /** Reports "no fill" on the main thread, unless the ad is destroyed first. */
    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onError(this, AdError.NO_FILL);
        });
    }

    @Override
    public void destroy() {
        listener = null;
    }

    public static class AdViewLoadConfigBuilder {
        private AbstractAdListener listener;

        public AdViewLoadConfigBuilder withAdListener(AbstractAdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(listener);
        }
    }

    public static class AdViewLoadConfig {
        final AbstractAdListener listener;

        AdViewLoadConfig(AbstractAdListener listener) {
            this.listener = listener;
        }
    }
}
