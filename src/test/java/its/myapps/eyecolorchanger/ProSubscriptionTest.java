/*
 * Checks the pro subscription flows against BillingClient's test purchase hooks, which are cleared
 * after each test. Go Pro must open the subscription screen, where subscribing gets a
 * billing-unavailable answer that leaves the user not pro. A stored pro flag with no purchase must
 * turn back to free, with a toast, the Go Pro button and ads. A purchase whose signature fails the
 * check must also clear pro.
 */
package its.myapps.eyecolorchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import billing.AdRemovalStatus;
import its.myapps.eyecolorchanger.inapp.ProActivationSubscriptionActivity;

/** The subscription screen and the check of a stored pro user's purchases. */
@RunWith(RobolectricTestRunner.class)
public class ProSubscriptionTest {

    @After
    public void clearPurchases() {
        // Test purchases are held by BillingClient outside any single activity, so clearing them
        // keeps one test's purchase out of the next.
        BillingClient.clearTestPurchases();
    }

    /** Go Pro opens the subscription screen; billing answers unpaid, so the screen says so and nothing turns pro. */
    @Test
    public void goProBuysThroughBillingWhichAnswersUnpaid() {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        home.findViewById(R.id.goPro).performClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ProActivationSubscriptionActivity.class.getName(), intent.getComponent().getClassName());

        ProActivationSubscriptionActivity screen =
                Robolectric.buildActivity(ProActivationSubscriptionActivity.class, intent).setup().get();
        // Idling lets the billing answer reach the screen before the toast is read.
        screen.findViewById(R.id.subscribe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertFalse(new AdRemovalStatus(screen).isPro());
    }

    /** A stored pro user with no purchase is told the plan expired and gets Go Pro and ads back. */
    @Test
    public void proWithoutPurchaseTurnsBackToFree() {
        Context context = RuntimeEnvironment.getApplication();
        // The test seeds from_play and play_checked as true, alongside the pro flag below, before
        // the home screen starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("from_play", true).putBoolean("play_checked", true).commit();
        new AdRemovalStatus(context).setPro(true);
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Your Subscription plan has been expired!", ShadowToast.getTextOfLatestToast());
        assertFalse(new AdRemovalStatus(context).isPro());
        assertTrue(home.findViewById(R.id.goPro).isShown());
        // Turning free must bring back the native ad and hide the progress bar once the check
        // ends.
        assertNotNull(StartActivity.getNativeAd(home));
        assertEquals(View.GONE, home.findViewById(R.id.progressBar).getVisibility());
    }

    /** A purchase that fails the signature check with the app's key clears pro. */
    @Test
    public void unverifiablePurchaseClearsPro() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A purchase marked as purchased with a token, whose signature cannot verify against the
        // app's key.
        BillingClient.addTestPurchase(new Purchase("{\"purchaseState\":1,\"purchaseToken\":\"t\"}", "c2lnbmF0dXJl"));
        new AdRemovalStatus(context).setPro(true);
        Robolectric.buildActivity(StartActivity.class).setup();

        // Idling lets the purchase check that setup starts run to the end before the pro flag is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new AdRemovalStatus(context).isPro());
    }
}
