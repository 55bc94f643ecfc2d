package its.myapps.eyecolorchanger;

import android.graphics.Bitmap;

/**
 * Told once a bitmap has been written to its file.
 */
public interface BitmapListener {
    void onBitmapSaved(Bitmap bitmap);
}
