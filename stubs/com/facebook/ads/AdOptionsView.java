// Stand-in for the Facebook Audience Network SDK (not served here): every load reports "no fill".
// A plain, empty view.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdOptionsView extends View {
    public AdOptionsView(Context context, NativeAdBase ad, NativeAdLayout adLayout) {
        super(context);
    }

    public void setIconColor(int color) {
    }
}
