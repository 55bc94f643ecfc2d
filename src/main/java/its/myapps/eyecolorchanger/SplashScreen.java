/*
 * Full-screen launch screen that starts an interstitial ad load one second after creation and then
 * leaves through the EyeSelectionListener callbacks. Both exits forward this activity's intent
 * action, data and extras (under the key Extras) to the next activity and finish.
 */
package its.myapps.eyecolorchanger;

import app.eyeview.EyeSelectionListener;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AdBannerManager;

import ads.InterstitialAdLoader;

public class SplashScreen extends AppCompatActivity implements EyeSelectionListener {

    @Override
    public void onEyeSelected(Intent intent) {
        // The supplied intent is used only when it is non-null and the shared manager's auto-load
        // flag is set; otherwise onCancel opens StartActivity.
        if (intent != null && AdBannerManager.getInstance().isAutoLoad()) {
            intent.setAction(getIntent().getAction());
            intent.putExtra("Extras", getIntent().getExtras());
            intent.setData(getIntent().getData());

            startActivity(intent);
            finish();
        } else
            onCancel();
    }

    /**
     * Back presses do nothing, so the screen is left only through onEyeSelected or onCancel.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        // Handler() binds to the looper of the thread running onCreate; loadAd runs after 1000 ms.
        new Handler().postDelayed(() -> {
            loadAd();
        }, 1000);
    }

    @Override
    public void onCancel() {
        Intent intent = new Intent(this, StartActivity.class);
        intent.setAction(getIntent().getAction());
        intent.putExtra("Extras", getIntent().getExtras());
        intent.setData(getIntent().getData());
        startActivity(intent);
        finish();
    }

    private void loadAd() {
        new InterstitialAdLoader(this).load();
    }
}
