package its.myapps.eyecolorchanger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the image just saved to the gallery. Its home button ends with result 457856, which makes
 * SelectAndPlaceEyeActivity finish too.
 */
public class SaveActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);

        Bitmap bitmap = loadImage(getIntent().getStringExtra("file_name"));
        if (bitmap != null) {
            ((ImageView) findViewById(R.id.img_image)).setImageBitmap(bitmap);
        } else {
            Toast.makeText(this, getString(R.string.error_loading_img), Toast.LENGTH_LONG).show();
        }
        findViewById(R.id.btn_home).setOnClickListener(v -> goHome());
    }

    /**
     * The name is a content URI from MediaStore or a plain file path.
     */
    private Bitmap loadImage(String name) {
        if (name == null) return null;
        if (!name.startsWith("content:") && !name.startsWith("file:")) {
            return BitmapFactory.decodeFile(name);
        }
        try (InputStream in = getContentResolver().openInputStream(Uri.parse(name))) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void goHome() {
        setResult(457856);
        finish();
    }
}
