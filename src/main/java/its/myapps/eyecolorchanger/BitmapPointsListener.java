package its.myapps.eyecolorchanger;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * Receives a loaded bitmap, and the bitmap with the two points chosen on it.
 */
public interface BitmapPointsListener {
    void onBitmapReady(Bitmap bitmap);

    void onPointsSelected(Bitmap bitmap, PointF first, PointF second);
}
