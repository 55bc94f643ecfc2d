/*
 * Shows a zoomable image clipped to a circle, with a white ring and a black inner disc, and can
 * produce a square eye crop of an image file framed by an overlay asset. The constructor loads the
 * eye and overlay assets, builds tintedEyeBitmap by drawing the source into the eye asset's shape,
 * and installs a blank bitmap of the source's size. onDraw then paints sourceBitmap itself through
 * the zoom matrix. The circle paths are built in the first onDraw and cropToEye draws with them,
 * so it needs the view to have been drawn once.
 */
package its.myapps.eyecolorchanger;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Zoomable view that draws the source bitmap clipped to an outer circle, with an inner circle marker.
 */
public class EyeCropView extends ImageViewTouch {
    private final Paint whitePaint;
    private final Paint blackPaint;
    /**
     * Its SRC_IN mode keeps drawn pixels only where the target already has alpha, so whatever is
     * drawn with it takes the shape of what lies underneath.
     */
    private final Paint tintPaint;
    private final Bitmap tintedEyeBitmap;
    private final Bitmap maskBitmap;
    private final Bitmap sourceBitmap;
    private final Context context;
    private Path outerPath;
    private Path innerPath;
    Matrix drawMatrix;
    Matrix tempMatrix;

    public EyeCropView(Context context, Bitmap sourceBitmap) {
        this(context, null, sourceBitmap);
    }

    /**
     * Loads a bitmap from the app's assets by a path relative to the assets root. An open failure
     * is only logged, and null is returned.
     */
    private Bitmap loadAssetBitmap(String fileNameInAndroid) {
        AssetManager assetManager = this.context.getAssets();
        try (InputStream istr = assetManager.open(fileNameInAndroid)) {
            return BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    Bitmap cropToEye(File path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        final Bitmap bitmap = BitmapFactory.decodeFile(path.toString(), options);
        if (bitmap == null)
            return null;

        // The result keeps the view's aspect ratio. For example, a 1000 by 1000 view, a 500 px
        // wide mask and dp3 of 9 px give extraWidth 9 + 100 = 109 and borderWidth (500 / 1000) *
        // 109 * 2 = 109, so the result is 609 by 609.
        float heightToWidthRatio = (float) getHeight() / getWidth();

        float extraWidth = getResources().getDimension(R.dimen.dp3) + (getWidth() * 0.1f);
        float borderWidth = (((float) maskBitmap.getWidth() / getWidth()) * extraWidth) * 2;

        final Bitmap resultBitmap = Bitmap.createBitmap((int) (maskBitmap.getWidth() + borderWidth), (int) ((maskBitmap.getWidth() + borderWidth) * heightToWidthRatio),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        canvas.save();
        // Maps view coordinates onto the result, 609 / 1000 in the example, so outerPath and the
        // image matrix land where they are on screen.
        canvas.scale((float) resultBitmap.getWidth() / getWidth(), (float) resultBitmap.getHeight() / getHeight());

        // Draw eye circle
        canvas.drawPath(outerPath, blackPaint);

        // Draw the eye on the circle
        canvas.drawBitmap(bitmap, getImageViewMatrix(), this.tintPaint);

        // Before this restore, the photo is drawn with tintPaint onto the black circle, so SRC_IN
        // keeps it only inside that circle. The overlay below is drawn unscaled and centred, using
        // the mask width for both axes.
        canvas.restore();

        // Draw overlay eye frame
        canvas.drawBitmap(maskBitmap, ((float) resultBitmap.getWidth() / 2) - ((float) maskBitmap.getWidth() / 2),
                ((float) resultBitmap.getHeight() / 2) - ((float) maskBitmap.getWidth() / 2), paint);

        // Cuts a square of the mask's width from the centre. In the example, x and y are 304.5 -
        // 250 = 54.5, truncated to 54, which gives a 500 by 500 bitmap.
        return Bitmap.createBitmap(resultBitmap, (int) (((float) resultBitmap.getWidth() / 2) - ((float) maskBitmap.getWidth() / 2)),
                (int) (((float) resultBitmap.getHeight() / 2) - ((float) maskBitmap.getWidth() / 2)),
                maskBitmap.getWidth(), maskBitmap.getWidth());
    }

    public EyeCropView(Context context, AttributeSet attrs, Bitmap sourceBitmap) {
        super(context, attrs);
        this.context = context;

        this.sourceBitmap = sourceBitmap;
        this.whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.whitePaint.setFilterBitmap(true);
        this.whitePaint.setColor(Color.WHITE);
        this.whitePaint.setStrokeWidth(getResources().getDimension(R.dimen.dp3));
        this.whitePaint.setStyle(Paint.Style.STROKE);

        this.blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.blackPaint.setFilterBitmap(true);
        this.blackPaint.setColor(Color.BLACK);

        this.tintPaint = new Paint();
        this.tintPaint.setAntiAlias(true);
        this.tintPaint.setColor(Color.RED);
        this.tintPaint.setStyle(Paint.Style.FILL);
        this.tintPaint.setAlpha(255);
        this.tintPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        this.drawMatrix = new Matrix();
        this.tempMatrix = new Matrix();

        // The source is scaled about the eye asset's centre by the eye-to-source size ratio and
        // drawn centred with tintPaint, so its pixels show only where the eye asset has alpha.
        final Bitmap eyeBitmap = loadAssetBitmap("eye/eye0_1.png");
        maskBitmap = loadAssetBitmap("mask/eyeOverlay.png");
        final Bitmap displayBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        this.tintedEyeBitmap = Bitmap.createBitmap(eyeBitmap.copy(Bitmap.Config.ARGB_8888, true));

        final Canvas canvas = new Canvas(tintedEyeBitmap);
        canvas.scale((float) eyeBitmap.getWidth() / sourceBitmap.getWidth(), (float) eyeBitmap.getHeight() / sourceBitmap.getHeight(),
                ((float) eyeBitmap.getWidth() / 2), ((float) eyeBitmap.getHeight() / 2));
        // Draw selected eye
        canvas.drawBitmap(sourceBitmap, ((float) eyeBitmap.getWidth() / 2) - ((float) sourceBitmap.getWidth() / 2),
                ((float) eyeBitmap.getHeight() / 2) - ((float) sourceBitmap.getHeight() / 2), this.tintPaint);
        // A blank bitmap the size of sourceBitmap is installed instead of the source itself, so
        // the zoom matrix that onDraw uses fits an image of the source's dimensions.
        setImageBitmap(displayBitmap);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Built on the first draw, once the view has its size, and kept afterwards. For a 600 px
        // wide view the inset is 60, the outer radius is 300 - 60 = 240 and the inner radius is
        // 600 / 4.2 - 60, about 82.9.
        if (outerPath == null) {
            outerPath = new Path();
            innerPath = new Path();

            float viewWidth = getWidth();
            float viewHeight = getHeight();
            float circleStrokeWidth = getWidth() * 0.1f;

            outerPath.addCircle(viewWidth / 2f, viewHeight / 2f, viewWidth / 2f - circleStrokeWidth, Path.Direction.CW);
            innerPath.addCircle(viewWidth / 2f, viewHeight / 2f, viewWidth / 4.2f - circleStrokeWidth, Path.Direction.CW);
        }

        if (tintedEyeBitmap != null) {
            // Clip off the rest of the canvas
            canvas.clipPath(outerPath);
            // The clip set just above limits the image to the outer circle; the white ring and the
            // filled black inner disc are then drawn over it.
            canvas.drawBitmap(sourceBitmap, getImageViewMatrix(), this.whitePaint);
            // Draw eye circle
            canvas.drawPath(outerPath, this.whitePaint);
            // Draw inner
            canvas.drawPath(innerPath, this.blackPaint);
        }
    }
}
