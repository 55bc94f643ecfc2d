package its.myapps.eyecolorchanger;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Makes a custom eye: CircleCropFragment crops the picked image to a square, then replaces itself
 * with CreateEyeFragment, which saves the lens and ends this activity with RESULT_OK.
 */
public class CustomEyeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_eye);
        // After a recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_Content, new CircleCropFragment(), "circleCrop")
                    .commit();
        }
    }
}
