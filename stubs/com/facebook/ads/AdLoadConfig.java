// Stand-in for the Facebook Audience Network SDK (not served here): every load reports "no fill".
package com.facebook.ads;

/** What a load is given: the listener that hears its "no fill". */
public class AdLoadConfig {
    final AdListener listener;

    AdLoadConfig(AdListener listener) {
        this.listener = listener;
    }

    public static class Builder<L extends AdListener> {
        private L listener;

        public Builder<L> withAdListener(L listener) {
            this.listener = listener;
            return this;
        }

        public AdLoadConfig build() {
            return new AdLoadConfig(listener);
        }
    }
}
