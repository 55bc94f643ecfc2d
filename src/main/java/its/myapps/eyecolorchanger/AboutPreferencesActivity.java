package its.myapps.eyecolorchanger;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The about and privacy screen opened from the home screen.
 */
public class AboutPreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
