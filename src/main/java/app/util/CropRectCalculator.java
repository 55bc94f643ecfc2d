package app.util;

import android.graphics.RectF;

/**
 * Calculates a rectangle with the aspect ratio of the given screen size,
 * fitted into and centered in the target area.
 */
public class CropRectCalculator {

    static {
        // Loaded when the class is first used; a missing library raises UnsatisfiedLinkError.
        System.loadLibrary("Vfs");
    }

    /**
     * Computes a centered rectangle.
     *
     * @param screenWidth   width defining the aspect ratio
     * @param screenHeight  height defining the aspect ratio
     * @param narrowWidth   width of the target area
     * @param narrowHeight  height of the target area
     * @return RectF        centered box that keeps the aspect ratio
     */
    public static RectF computeCropRect(final float screenWidth,
                                        final float screenHeight,
                                        final float narrowWidth,
                                        final float narrowHeight) {
        float left = 0.0f;
        float top = 0.0f;
        float right;
        float bottom;

        // The smaller scale factor governs. Example: ratio 1080x1920 in a 1000x1000 area gives
        // 0.52 <= 0.93, so the result is 562.5 wide at left 218.75.
        if ((narrowHeight / screenHeight) <= (narrowWidth / screenWidth)) {
            right = (screenWidth * narrowHeight) / screenHeight;
            left = (narrowWidth / 2.0f) - (right / 2.0f);
            bottom = narrowHeight;
        } else {
            bottom = (screenHeight * narrowWidth) / screenWidth;
            top = (narrowHeight / 2.0f) - (bottom / 2.0f);
            right = narrowWidth;
        }

        // Until here right and bottom hold sizes, so they are offset by left and top.
        return new RectF(left, top, right + left, bottom + top);
    }
}
