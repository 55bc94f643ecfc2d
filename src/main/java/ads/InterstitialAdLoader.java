/*
 * Loads one interstitial per load call and shows it as soon as it is ready. Control then returns
 * to the hosting activity through its EyeSelectionListener: a dismissal asks for StartActivity,
 * and a load error cancels.
 */
package ads;

import android.app.Activity;
import android.content.Intent;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;

import app.eyeview.EyeSelectionListener;
import its.myapps.eyecolorchanger.R;
import its.myapps.eyecolorchanger.StartActivity;

/**
 * Shows the splash interstitial. Its activity must be an EyeSelectionListener: dismissing the ad
 * goes on to StartActivity, and a failed load cancels.
 */
public class InterstitialAdLoader {
    private final Activity activity;
    private final EyeSelectionListener listener;

    public InterstitialAdLoader(Activity activity) {
        this.activity = activity;
        // If the activity does not implement EyeSelectionListener, this cast throws
        // ClassCastException when the loader is built.
        this.listener = (EyeSelectionListener) activity;
    }

    public void load() {
        // Each call builds a new ad object, and the listener below captures it so that show runs
        // on the ad that just loaded.
        final InterstitialAd interstitialAd = new InterstitialAd(activity, activity.getString(R.string.interstitial_ad_id));
        AbstractAdListener adListener = new AbstractAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                interstitialAd.show();
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                listener.onEyeSelected(new Intent(activity, StartActivity.class));
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                listener.onCancel();
            }
        };
        interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(adListener).build());
    }
}
