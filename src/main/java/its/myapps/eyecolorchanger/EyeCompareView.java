/*
 * Draws recoloured eye overlays on top of a zoomable photo and can burn them into a
 * full-resolution copy. Callers set a mode and then call setEyeColor; updateEyes loads or paints a
 * source bitmap for each eye and creates its placement matrix once, and onDraw clips each source
 * to its eye-shaped path with createMaskedEye, caching the result until the next update. Eye
 * geometry arrays are in the coordinates of the bitmap passed to the constructor, so onDraw
 * concatenates the view's image matrix and loadPhoto rescales to the file's width. The shared
 * maskPaint has its xfermode and blur switched between draws, so each use sets what it needs
 * first.
 */
package its.myapps.eyecolorchanger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

@SuppressLint("AppCompatCustomView")
public class EyeCompareView extends ImageViewTouch {

    private final Context context;
    private final Bitmap originalBitmap;
    /**
     * Placement matrices for each eye's source bitmap in image coordinates; each is created from
     * the first bitmap for that eye in updateEyes and not rebuilt, so later bitmaps keep the first
     * fit scale.
     */
    Matrix rightMatrix;
    Matrix leftMatrix;
    private Path leftPath;
    private Path rightPath;
    private Bitmap leftBitmap;
    private Bitmap rightBitmap;
    /**
     * Clipped, ready-to-draw eye bitmaps made by createMaskedEye; null means stale, so onDraw
     * rebuilds it and loadPhoto skips that eye.
     */
    private Bitmap leftCache;
    private Bitmap rightCache;
    /**
     * Paint for the eye overlays in both onDraw and loadPhoto; its alpha (100 of 255 at start)
     * sets how strongly the new colour shows.
     */
    private final Paint bitmapPaint;
    /**
     * Selects which eyes setEyeColor affects: 1 left only, 2 right only, any other value (default
     * 3) both.
     */
    private int mode = 3;
    /**
     * Per-eye source kind: 0 means the id names an image (URL, private file or asset), any other
     * value means the id is a colour string.
     */
    private int leftColorMode = 0;
    private int rightColorMode = 0;

    private boolean compareEnabled = false;
    private boolean grayscale = false;

    private float leftScale = 1.0f;
    private float rightScale = 1.0f;

    /**
     * Eye geometry in bitmap coordinates as buildEyePaths reads it: [0],[1] centre, [2]
     * half-width, [3],[4] top edge y at the left and right corners, [5],[6] bottom edge y at the
     * left and right corners.
     */
    private final float[] leftEye;
    private final float[] rightEye;
    /**
     * Starts in CLEAR mode; updateEyes and createMaskedEye switch its colour, xfermode and mask
     * filter between draws.
     */
    private final Paint maskPaint;

    public EyeCompareView(Context context, float[] leftEye, float[] rightEye, Bitmap bitmap) {
        this(context, null, leftEye, rightEye, bitmap);
    }

    public EyeCompareView(Context context, AttributeSet attributeSet, float[] leftEye, float[] rightEye, Bitmap bitmap) {
        super(context, attributeSet);
        this.context = context;

        originalBitmap = bitmap;

        setImageBitmap(bitmap);

        this.leftEye = leftEye;
        this.rightEye = rightEye;

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setAlpha(100);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(Color.RED);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setAlpha(255);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        buildEyePaths();
    }

    /**
     * Passing null for the other eye makes updateEyes leave that eye's bitmap, cache and matrix
     * untouched.
     */
    private void applyEyeColor(int eyeMode, String leftId, String rightId) {

        if (eyeMode == 1) {
            updateEyes(leftId, null);
        } else if (eyeMode == 2) {
            updateEyes(null, rightId);
        } else {
            updateEyes(leftId, rightId);
        }
    }

    /**
     * A non-empty downloaded array means the call comes back from loadRemote with the fetched
     * image; an empty one with an http id starts the download and returns before anything else
     * changes, including the other eye.
     */
    private void updateEyes(final String leftId, final String rightId, Bitmap... downloaded) {

        Canvas canvas = new Canvas();

        if (leftId != null) {
            if (leftColorMode == 0) {
                if (leftId.startsWith("http")) {
                    if (downloaded.length == 0) {
                        loadRemote(leftId, rightId);
                        return;
                    } else {
                        leftBitmap = downloaded[0];
                    }
                } else if(leftId.contains("abc_")) {
                    try (InputStream in = context.openFileInput(leftId)) {
                        leftBitmap = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other id is an asset under eye/; loadAsset returns null on failure,
                    // which hides this eye.
                    leftBitmap = loadAsset("eye/" + leftId);
                }
            } else {
                // Colour mode paints a 300×300 blurred disc of radius 150 in the parsed colour,
                // then clears a central disc of radius 55, leaving a soft ring; parseColor throws
                // on a string it cannot read.
                int color = Color.parseColor(leftId);
                leftBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
                canvas.setBitmap(leftBitmap);

                maskPaint.setColor(color);
                maskPaint.setXfermode(null);
                maskPaint.setMaskFilter(new BlurMaskFilter(12, BlurMaskFilter.Blur.NORMAL));
                canvas.drawCircle((float) leftBitmap.getWidth() / 2, (float) leftBitmap.getHeight() / 2, 150, maskPaint);
                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawCircle((float) leftBitmap.getWidth() / 2, (float) leftBitmap.getHeight() / 2, 55, maskPaint);
                maskPaint.setMaskFilter(null);
            }

            // New source, so the clipped version is rebuilt on the next onDraw.
            leftCache = null;
        }

        if (rightId != null) {
            if (rightColorMode == 0) {
                if (rightId.startsWith("http")) {
                    if (downloaded.length == 0) {
                        loadRemote(leftId, rightId);
                        return;
                    } else {
                        rightBitmap = downloaded[0];
                    }
                } else if(rightId.contains("abc_")) {
                    try (InputStream in = context.openFileInput(rightId)) {
                        rightBitmap = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    rightBitmap = loadAsset("eye/" + rightId);
                }
            } else {
                int color = Color.parseColor(rightId);
                rightBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
                canvas.setBitmap(rightBitmap);

                maskPaint.setColor(color);
                maskPaint.setXfermode(null);
                maskPaint.setMaskFilter(new BlurMaskFilter(12, BlurMaskFilter.Blur.NORMAL));
                canvas.drawCircle((float) rightBitmap.getWidth() / 2, (float) rightBitmap.getHeight() / 2, 150, maskPaint);

                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawCircle((float) rightBitmap.getWidth() / 2, (float) rightBitmap.getHeight() / 2, 55, maskPaint);
                maskPaint.setMaskFilter(null);
            }

            rightCache = null;
        }

        if (leftBitmap != null) {
            if (leftMatrix == null) {
                // Fit scale maps the bitmap width onto the eye width: a 300-pixel bitmap and
                // radius 40 give 80/300 ≈ 0.267, then the square is shifted to cover centre ±
                // radius.
                float scrWidth = leftEye[2] * 2;
                float radius = leftEye[2];

                float fitScale = scrWidth / leftBitmap.getWidth();

                leftMatrix = new Matrix();
                leftMatrix.reset();
                leftMatrix.postScale(fitScale, fitScale);
                leftMatrix.postTranslate(leftEye[0] - radius, leftEye[1] - radius);
            }
        }

        if (rightBitmap != null) {
            if (rightMatrix == null) {
                float scrWidth = rightEye[2] * 2;
                float radius = rightEye[2];
                float fitScale = scrWidth / rightBitmap.getWidth();

                rightMatrix = new Matrix();
                rightMatrix.reset();
                rightMatrix.postScale(fitScale, fitScale);
                rightMatrix.postTranslate(rightEye[0] - radius, rightEye[1] - radius);
            }
        }

        invalidate();
    }

    /**
     * Swaps the bitmap inside the current drawable, which the cast requires to be a
     * FastBitmapDrawable; each enable creates a fresh desaturated copy of the original.
     */
    private void applyGrayscale(boolean enableGrayscale) {
        if (enableGrayscale) {
            Bitmap gray = toGrayscale(originalBitmap);
            ((FastBitmapDrawable) getDrawable()).setBitmap(gray);
        } else {
            ((FastBitmapDrawable) getDrawable()).setBitmap(originalBitmap);
        }

        invalidate();
    }

    private Bitmap loadAsset(String path) {

        AssetManager am = context.getAssets();
        try (InputStream is = am.open(path)) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches the left id if present, otherwise the right, and feeds the bitmap back through
     * applyEyeBitmaps with the original pair of ids, so updateEyes reruns with downloaded
     * non-empty.
     */
    private void loadRemote(final String leftId, final String rightId) {
        Glide
                .with(context)
                .asBitmap()
                .load((leftId == null) ? rightId : leftId)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }

                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {

                        applyEyeBitmaps(EyeCompareView.this, leftId, rightId, new Bitmap[]{bitmap});
                    }
                });
    }

    /**
     * Returns a copy of source in which only the pixels inside the eye path survive, with a
     * blurred edge. The path is moved from photo coordinates into source coordinates: translated
     * so the eye centre lands at (width/2, width/2), then scaled by width / (2 × radius) about
     * that point, e.g. 3× for a 300-pixel source and radius 50.
     */
    private Bitmap createMaskedEye(Path path, Bitmap source, float[] eyes) {

        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap mask = result.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);

        Path path2 = new Path(path);
        path2.setFillType(Path.FillType.EVEN_ODD);

        float eyeScale = result.getWidth() / (eyes[2] * 2);
        Matrix eyeMatrix = new Matrix();
        eyeMatrix.reset();
        eyeMatrix.postTranslate(source.getWidth() / 2f - eyes[0], source.getWidth() / 2f - eyes[1]);
        eyeMatrix.postScale(eyeScale, eyeScale, source.getWidth() / 2f, source.getWidth() / 2f);
        path2.transform(eyeMatrix);

        result.eraseColor(Color.TRANSPARENT);
        // The mask starts fully white; CLEAR with a blur then cuts a soft-edged hole in the shape
        // of the path.
        mask.eraseColor(Color.WHITE);

        canvas.setBitmap(mask);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        maskPaint.setMaskFilter(new BlurMaskFilter(12, BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(path2, maskPaint);
        maskPaint.setMaskFilter(null);

        canvas.setBitmap(result);

        maskPaint.setXfermode(null);
        canvas.drawBitmap(source, 0, 0, maskPaint);

        // DST_OUT removes the source wherever the mask is still opaque, that is outside the path,
        // so only the eye shape remains.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(mask, 0, 0, maskPaint);

        maskPaint.setXfermode(null);

        // Returns an immutable copy, with maskPaint left without an xfermode.
        return result.copy(Bitmap.Config.ARGB_8888, false);
    }


    /**
     * Each path is an upper curve from (centre − r, [3]) to (centre + r, [4]) whose middle control
     * point sits r/2 above the higher corner, plus a lower curve from (centre − r, [5]) to (centre
     * + r, [6]) with its control point r/2 below the lower corner, joined by vertical lines at
     * both sides. Example: centre x 100, r 40, [3] = [4] = 90 puts the upper control point at
     * (100, 70).
     */
    private void buildEyePaths() {
        leftPath = new Path();
        leftPath.setFillType(Path.FillType.EVEN_ODD);
        leftPath.reset();
        leftPath.moveTo(leftEye[0] - leftEye[2], leftEye[3]);
        leftPath.cubicTo(leftEye[0] - leftEye[2], leftEye[3], leftEye[0], ((leftEye[3] < leftEye[4]) ? leftEye[3] : leftEye[4]) - leftEye[2] / 2, leftEye[0] + leftEye[2], leftEye[4]);

        leftPath.moveTo(leftEye[0] - leftEye[2], leftEye[3]);
        leftPath.lineTo(leftEye[0] - leftEye[2], leftEye[5]);

        leftPath.cubicTo(leftEye[0] - leftEye[2], leftEye[5], leftEye[0], ((leftEye[5] > leftEye[6]) ? leftEye[5] : leftEye[6]) + leftEye[2] / 2, leftEye[0] + leftEye[2], leftEye[6]);

        leftPath.lineTo(leftEye[0] + leftEye[2], leftEye[4]);

        rightPath = new Path();
        rightPath.setFillType(Path.FillType.EVEN_ODD);
        rightPath.reset();
        rightPath.moveTo(rightEye[0] - rightEye[2], rightEye[3]);

        rightPath.cubicTo(rightEye[0] - rightEye[2], rightEye[3], rightEye[0], ((rightEye[3] < rightEye[4]) ? rightEye[3] : rightEye[4]) - rightEye[2] / 2, rightEye[0] + rightEye[2], rightEye[4]);
        rightPath.moveTo(rightEye[0] - rightEye[2], rightEye[3]);

        rightPath.lineTo(rightEye[0] - rightEye[2], rightEye[5]);
        rightPath.cubicTo(rightEye[0] - rightEye[2], rightEye[5], rightEye[0], ((rightEye[5] > rightEye[6]) ? rightEye[5] : rightEye[6]) + rightEye[2] / 2, rightEye[0] + rightEye[2], rightEye[6]);
        rightPath.lineTo(rightEye[0] + rightEye[2], rightEye[4]);
    }

    /**
     * Colour mode is stored per eye, so a later update of one eye keeps the other's kind.
     */
    public void setEyeColor(int colorMode, String leftId, String rightId) {
        if (mode == 1) {
            leftColorMode = colorMode;
        } else if (mode == 2) {
            rightColorMode = colorMode;
        } else {
            leftColorMode = rightColorMode = colorMode;
        }
        applyEyeColor(mode, leftId, rightId);
    }

    public void setBitmapAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        invalidate();
    }

    /**
     * Maps a seek-bar position to a zoom about the eye centre: (progress/2 + 25) / (eyeSize/2), so
     * with eyeSize 100, progress 50 gives 1.0 and progress 150 gives 2.0. Any id other than
     * seek_size_l counts as the right eye.
     */
    public void setEyeScale(int id, int progress, int eyeSize) {
        float scale = (progress / 2f + 25) / (eyeSize / 2f);

        if (id == R.id.seek_size_l) {
            leftScale = scale;
        } else {
            rightScale = scale;
        }

        invalidate();
    }

    public void setGrayscale(boolean grayscale) {
        this.grayscale = grayscale;
        applyGrayscale(grayscale);
    }

    /**
     * Draws the bitmap through a zero-saturation colour matrix into a new bitmap of the same size.
     */
    public Bitmap toGrayscale(Bitmap orig) {
        int width, height;
        height = orig.getHeight();
        width = orig.getWidth();

        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(orig, 0, 0, paint);
        return bmpGrayscale;
    }

    /**
     * Re-decodes the photo file as a mutable bitmap and draws the current overlays into it. Files
     * narrower than 1080 pixels are first upscaled to width 1080, so 720×960 becomes 1080×1440.
     */
    Bitmap loadPhoto(File file) {
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inPreferredConfig = Bitmap.Config.ARGB_8888;
        op.inMutable = true;
        Bitmap sc = BitmapFactory.decodeFile(file.toString(), op);

        if (sc == null) {
            return null;
        }

        if (sc.getWidth() < 1080) {
            float realResolutionScale = 1080f / sc.getWidth();
            sc = Bitmap.createScaledBitmap(sc, (int) (sc.getWidth() * realResolutionScale), (int) (sc.getHeight() * realResolutionScale), true);
            sc = sc.copy(Bitmap.Config.ARGB_8888, true);
        }

        // Ratio from the view bitmap, where the eye data lives, to this bitmap: a 3000-pixel-wide
        // result over a 1000-pixel original gives 3.
        float realResolutionScale = (float) sc.getWidth() / originalBitmap.getWidth();

        Canvas canvas = new Canvas(sc);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setDither(true);
        p.setFilterBitmap(true);
        if (grayscale) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            p.setColorFilter(new ColorMatrixColorFilter(cm));
        }

        // Draws the bitmap onto itself so that the grayscale filter, when set, applies to the
        // export.
        canvas.drawBitmap(sc, 0, 0, p);

        // Only eyes that onDraw has already clipped are exported, using the same matrix, size
        // scale and alpha as on screen.
        if (leftCache != null) {
            canvas.save();
            canvas.scale(realResolutionScale, realResolutionScale);
            canvas.scale(leftScale, leftScale, leftEye[0], leftEye[1]);
            canvas.drawBitmap(leftCache, leftMatrix, bitmapPaint);
            canvas.restore();
        }
        if (rightCache != null) {
            canvas.save();
            canvas.scale(realResolutionScale, realResolutionScale);
            canvas.scale(rightScale, rightScale, rightEye[0], rightEye[1]);
            canvas.drawBitmap(rightCache, rightMatrix, bitmapPaint);
            canvas.restore();
        }

        return sc;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!compareEnabled && leftPath != null && rightPath != null) {
            if (leftBitmap != null && leftMatrix != null) {
                canvas.save();
                canvas.concat(getImageViewMatrix());
                canvas.scale(leftScale, leftScale, leftEye[0], leftEye[1]);
                // The first draw after an update builds the cache; later frames reuse it.
                if (leftCache == null) {
                    leftCache = createMaskedEye(leftPath, leftBitmap, leftEye);
                    canvas.drawBitmap(leftCache, leftMatrix, bitmapPaint);
                } else {
                    canvas.drawBitmap(leftCache, leftMatrix, bitmapPaint);
                }
                canvas.restore();
            }

            if (rightBitmap != null && rightMatrix != null) {
                canvas.save();
                canvas.concat(getImageViewMatrix());
                canvas.scale(rightScale, rightScale, rightEye[0], rightEye[1]);
                if (rightCache == null) {
                    rightCache = createMaskedEye(rightPath, rightBitmap, rightEye);
                    canvas.drawBitmap(rightCache, rightMatrix, bitmapPaint);
                } else {
                    canvas.drawBitmap(rightCache, rightMatrix, bitmapPaint);
                }
                canvas.restore();
            }
        }
    }

    /**
     * With grayscale on, compare mode shows the original colours as well as hiding the overlays;
     * turning compare off restores the gray image.
     */
    public void setEnableCompare(boolean enable) {
        if (grayscale) applyGrayscale(!enable);
        this.compareEnabled = enable;
        invalidate();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Entry point for the Glide callback; passing the array as the varargs makes downloaded
     * non-empty.
     */
    static void applyEyeBitmaps(EyeCompareView compareView, String leftId, String rightId, Bitmap[] source) {
        compareView.updateEyes(leftId, rightId, source);
    }
}
