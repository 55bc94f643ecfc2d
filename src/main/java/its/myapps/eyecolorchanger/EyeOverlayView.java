/*
 * Shows an image in an image view and lays over it an adjustable eye outline, a circle with top
 * and bottom lid curves, which the user fits first to the side labelled "L" and then to "R". A
 * single-finger drag picks handles through hitTestHandle and changes the radius, a lid corner or
 * the whole outline's position, while a second finger switches to pinch-zooming and panning the
 * shared imageMatrix. setBitmap must run before the outline is drawn or dragged, and setEyeTargets
 * must supply both eye points before onSizeChanged, which otherwise closes the host activity and
 * else centres the current side's target and zooms in. nextEye records the outline, moves from the
 * left eye to the right, and after the right eye hands both records to a PlaceEyeFragment;
 * resetEye returns to the left eye. saveState and restoreState carry the geometry through a
 * Bundle.
 */
package its.myapps.eyecolorchanger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * All geometry fields below are in view pixels of the current screen; the lid handles store only a
 * y value, because each corner handle's x is fixed at the circle's left or right edge, center.x
 * minus or plus radius.
 */
public class EyeOverlayView extends AppCompatImageView {

    /**
     * Circle radius; the radius handle is drawn at (center.x + radius, center.y), so a drag sets
     * radius to the finger's x minus center.x.
     */
    float radius = 0;
    /**
     * Null until onSizeChanged or restoreState sets it; onDraw skips the outline while it is null,
     * and touch handling and saveState need it set.
     */
    PointF center = null;

    Path topLashPath = null;
    /**
     * Y coordinates of the lid handles; the four corner ones are the end points of the lid curves,
     * while the center ones are laid out, saved and restored but not drawn or dragged.
     */
    float topLeftHandle = 0, topCenterHandle = 0, topRightHandle = 0;
    float bottomLeftHandle = 0, bottomCenterHandle = 0, bottomRightHandle = 0;
    /**
     * Cleared when a drag pushes a handle beyond its allowed range plus touchTolerance; while
     * false, a drag resumes only once isHandleTouched finds the finger back near that handle, and
     * each ACTION_DOWN sets it again.
     */
    boolean moveAllowed = true;
    Path bottomLashPath = null;
    private Paint linePaint;
    private Paint circlePaint;
    private Paint handlePaint;
    private Paint centerPaint;
    private Paint textPaint;

    /**
     * Label drawn under the center, "L" or "R"; it chooses which target onSizeChanged centres and
     * which record nextEye and saveEyeLocation write.
     */
    public String eyeSide = "L";
    /**
     * Field initializers run inside the constructor after the super call returns, so
     * getResources() is usable here.
     */
    private final float strokeWidth = getResources().getDimension(R.dimen.dp3);
    private float baseScale;     // fit-to-canvas scale of the image matrix
    /**
     * Set once baseScale has been read, by onSizeChanged or by the first touch event, whichever
     * comes first.
     */
    private boolean matrixReady = false;
    /**
     * True once the handles hold real positions, from layoutHandles or a restored Bundle; while
     * false, onSizeChanged lays out a default outline.
     */
    private boolean initialized = false;

    /**
     * Eye points in bitmap coordinates from setEyeTargets; the matrix moves each to the view
     * centre, so both must be set before onSizeChanged, nextEye or resetEye use them.
     */
    private PointF rightEyeTarget, leftEyeTarget;

    /**
     * Seven-value records in the unzoomed view frame built by saveEyeLocation, ordered x, y,
     * radius, top-left, top-right, bottom-left, bottom-right; nextEye passes them to
     * PlaceEyeFragment as "leftEye" and "rightEye".
     */
    float[] leftEyeLoc, rightEyeLoc;
    /**
     * Nine-value records of the outline in screen coordinates, ordered bottom left, center and
     * right, top left, center and right, then center x, center y and radius; resetEye and nextEye
     * reload the outline from them.
     */
    private float[] leftEyeLocation;
    private float[] rightEyeLocation;
    /**
     * Created in setBitmap with the size of the shown image and drawn through imageMatrix, so it
     * stays aligned with the image.
     */
    private Bitmap sourceBitmap;

    /* ---------- pan / pinch state ---------- */
    Matrix imageMatrix = new Matrix();
    /**
     * Snapshot of imageMatrix at the start of a gesture; each pinch move rebuilds the matrix from
     * it, so changes don't compound across move events.
     */
    Matrix startMatrix = new Matrix();
    int touchMode = 0;              // 0 none, 2 zoom, 3 pinch released
    /**
     * Midpoint of the two fingers when the second one landed; pinch scaling and the POINTER_UP
     * clamp pivot here.
     */
    PointF midPoint = new PointF();
    /**
     * Finger distance when the pinch began; the current distance divided by it is the zoom factor.
     */
    float startSpan = 1f;
    /**
     * Scratch buffer for Matrix.getValues, shared by every scale read.
     */
    private final float[] matrixValues = new float[9];

    /* handle finger-dragging */
    private final float touchTolerance;
    // bit flags: 1 none, 2 top-left, 4 top-right, 8 bottom-left, 16 bottom-right, 32 radius, 64 middle
    private int dragHandle = 1;
    /**
     * Last processed touch point; it advances only when a move passes the jitter filter, so small
     * moves add up until one crosses it.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Center y before the current move, so a change of the center can be applied to the lid
     * handles by the same amount.
     */
    private float lastCenterY;

    public EyeOverlayView(Context context) {
        this(context, null);
    }

    public EyeOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // turn OFF hardware acceleration for this view
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The 20 dp hit radius in pixels, e.g. 60 px on a density-3 screen; it serves both for hit
        // tests and as the slack beyond which a drag pauses.
        touchTolerance = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
    }


    /**
     * Draws the circle, a small green dot at its right edge as the radius handle, a larger red dot
     * at the centre as the move handle, both lid curves and the four corner handles; it needs
     * center set and the lid paths from setBitmap.
     */
    private void drawEye(Canvas canvas) {
        // Paints are otherwise created only in setBitmap, so they are built here if drawing comes
        // first.
        if (linePaint == null) initPaints();
        canvas.drawCircle(center.x, center.y, radius, circlePaint);
        canvas.drawCircle(center.x + radius, center.y, strokeWidth * 2, centerPaint);
        canvas.drawCircle(center.x, center.y, strokeWidth * 3, handlePaint);
        // draw the lashes
        canvas.drawPath(topLashPath, linePaint);
        canvas.drawPath(bottomLashPath, linePaint);
        // draw the handles at lash ends.
        canvas.drawCircle(center.x - radius, topLeftHandle, strokeWidth * 2, handlePaint);
        canvas.drawCircle(center.x + radius, topRightHandle, strokeWidth * 2, handlePaint);
        canvas.drawCircle(center.x - radius, bottomLeftHandle, strokeWidth * 2, handlePaint);
        canvas.drawCircle(center.x + radius, bottomRightHandle, strokeWidth * 2, handlePaint);
    }

    /**
     * Places the lid handles relative to the circle. Example: radius 270 and center.y 600 give top
     * corners at 600 - 270 + 45 = 375, top center 345, bottom corners 825 and bottom center 855.
     */
    private void layoutHandles() {
        // default placement
        topLeftHandle = center.y - radius + radius / 6;
        topCenterHandle = center.y - radius + radius / 18;
        topRightHandle = center.y - radius + radius / 6;
        bottomLeftHandle = center.y + radius - radius / 6;
        bottomCenterHandle = center.y + radius - radius / 18;
        bottomRightHandle = center.y + radius - radius / 6;
        // Marks the outline as placed so a later onSizeChanged keeps it.
        initialized = true;
    }

    /**
     * Builds the paints: red lid strokes and handle dots, a green circle and radius dot, and a
     * green label; stroke widths come from the dp3 dimension so they follow screen density.
     */
    private void initPaints() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setDither(true);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setColor(Color.RED);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setPathEffect(new CornerPathEffect(10));

        // ----------- circle paint --------------------
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setDither(true);
        circlePaint.setStrokeJoin(Paint.Join.ROUND);
        circlePaint.setColor(Color.GREEN);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);
        circlePaint.setPathEffect(new CornerPathEffect(10));
        //-------------- line handle ---------------
        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setDither(true);
        handlePaint.setColor(Color.RED);
        //-------------- center dot ---------------
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setDither(true);
        centerPaint.setColor(Color.GREEN);
        //-------------- eye Text ---------------
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(getResources().getDimension(R.dimen.dp20));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setDither(true);
        textPaint.setAlpha(100);
        textPaint.setColor(Color.GREEN);
    }

    /**
     * Must run before the outline is drawn or dragged: it creates the lid paths, and
     * updateLashPaths does nothing while they are null.
     */
    protected void setBitmap(Bitmap bmp) {
        // FIT_CENTER gives the view a fitted image matrix, from which onSizeChanged or the first
        // touch reads baseScale before switching to MATRIX.
        setScaleType(ScaleType.FIT_CENTER);
        sourceBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
                Bitmap.Config.ARGB_8888);
        setImageBitmap(bmp);

        topLashPath = new Path();
        bottomLashPath = new Path();
        initPaints();
    }

    /**
     * Retrieves the state stored to the supplied bundle.
     *
     * @param bundle the bundle to retrieve the state from.
     */
    public void restoreState(Bundle bundle) {
        // Keys match saveState; an absent float key reads as 0 and an absent array as null.
        eyeSide = bundle.getString("mEyeIndicationText");
        leftEyeLocation = bundle.getFloatArray("mLeftEyeLoction");
        rightEyeLocation = bundle.getFloatArray("mRightEyeLoction");
        bottomLeftHandle = bundle.getFloat("mEyeLashBottomHandelPointLeft");
        bottomCenterHandle = bundle.getFloat("mEyeLashBottomHandelPointCenter");
        bottomRightHandle = bundle.getFloat("mEyeLashBottomHandelPointRight");
        topLeftHandle = bundle.getFloat("mEyeLashTopHandelPointLeft");
        topCenterHandle = bundle.getFloat("mEyeLashTopHandelPointCenter");
        topRightHandle = bundle.getFloat("mEyeLashTopHandelPointRight");
        center = new PointF(bundle.getFloat("mEyeCircleCenterX"), bundle.getFloat("mEyeCircleCenterY"));
        radius = bundle.getFloat("mEyeCircleRadious");

        // A zero bottom-left handle is taken as nothing restored, leaving initialized false so
        // onSizeChanged lays out a default outline.
        if (0 != bottomLeftHandle) {
            initialized = true;
        }

        leftEyeLoc = bundle.getFloatArray("mLeftEyeLoc");
        rightEyeLoc = bundle.getFloatArray("mRightEyeLoc");
    }

    /**
     * Stores the state to the supplied bundle so that it can later be restored using
     * {@link EyeOverlayView#restoreState}.
     *
     * @param bundle the bundle to store the state to.
     */
    public void saveState(Bundle bundle) {
        // Requires center to be non-null, since center.x and center.y are read directly.
        bundle.putString("mEyeIndicationText", eyeSide);
        bundle.putFloatArray("mLeftEyeLoction", leftEyeLocation);
        bundle.putFloatArray("mRightEyeLoction", rightEyeLocation);
        bundle.putFloat("mEyeLashBottomHandelPointLeft", bottomLeftHandle);
        bundle.putFloat("mEyeLashBottomHandelPointCenter", bottomCenterHandle);
        bundle.putFloat("mEyeLashBottomHandelPointRight", bottomRightHandle);
        bundle.putFloat("mEyeLashTopHandelPointLeft", topLeftHandle);
        bundle.putFloat("mEyeLashTopHandelPointCenter", topCenterHandle);
        bundle.putFloat("mEyeLashTopHandelPointRight", topRightHandle);
        bundle.putFloat("mEyeCircleCenterX", center.x);
        bundle.putFloat("mEyeCircleCenterY", center.y);
        bundle.putFloat("mEyeCircleRadious", radius);
        bundle.putFloatArray("mLeftEyeLoc", leftEyeLoc);
        bundle.putFloatArray("mRightEyeLoc", rightEyeLoc);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A restored or earlier outline is kept; only a fresh view gets a circle of a quarter of
        // the width in radius, centred in the view.
        if (!initialized) {
            radius = getWidth() / 4f;
            center = new PointF(getWidth() / 2f, getHeight() / 2f);
            layoutHandles();
        }

        // Rebuilds the lid curves for the current geometry, including a restored one.
        updateLashPaths();

        // Without both eye targets nothing can be centred, so the host is closed; this casts the
        // context to Activity.
        if (leftEyeTarget == null || rightEyeTarget == null) {
            ((Activity) getContext()).finish();
            return;
        }

        // Half the horizontal gap between the targets is stretched to the view width. Example:
        // targets at x 300 and 700 with w 1080 give 200 and a scale of 5.4.
        float currentEyeDistance = (rightEyeTarget.x - leftEyeTarget.x) / 2;
        float scale = w / currentEyeDistance;

        setScaleType(ScaleType.MATRIX);
        imageMatrix.set(getImageMatrix());
        // The length of the matrix's first column, sqrt(MSCALE_X² + MSKEW_Y²), is its uniform
        // scale even under rotation; e.g. values 0.6 and 0 give 0.6.
        imageMatrix.getValues(matrixValues);

        /*  Calculate one-time “fit-to-canvas” scale.  */
        baseScale = (float) Math.sqrt(
                matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X]
                        + matrixValues[Matrix.MSKEW_Y] * matrixValues[Matrix.MSKEW_Y]);
        matrixReady = true;

        if (eyeSide.equals("R")) {
            // Both branches start from identity and drop the current image matrix, so the
            // eye target is centred as bitmap coordinates.
            imageMatrix.reset();
            // Translate first, then scale about the view centre: the translation puts the target
            // at the centre, and the centre is the fixed point of the scale, so the target stays
            // there at any zoom.
            imageMatrix.postTranslate(getWidth() / 2f - rightEyeTarget.x, getHeight() / 2f - rightEyeTarget.y);
            imageMatrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
            setImageMatrix(imageMatrix);
            eyeSide = "R";
            invalidate();
        } else {
            // Any eyeSide other than "R" centres the left target.
            imageMatrix.reset();
            imageMatrix.postTranslate(w / 2f - leftEyeTarget.x, h / 2f - leftEyeTarget.y);
            imageMatrix.postScale(scale, scale, w / 2f, h / 2f);
        }

        // Applies whichever matrix the branch built; the right branch has already applied it once.
        setImageMatrix(imageMatrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // super.onDraw has drawn the image; sourceBitmap is drawn on top through the same matrix.
        if (sourceBitmap != null) {
            canvas.drawBitmap(sourceBitmap, imageMatrix, null);
        }
        if (center != null) {
            // The baseline sits one text size below a point four stroke widths under the centre,
            // which clears the centre dot of radius three stroke widths.
            canvas.drawText(eyeSide, center.x, center.y + strokeWidth * 4 + textPaint.getTextSize(), textPaint);
            drawEye(canvas);
        }
    }

    /* ====================== Touch handling ====================== */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Covers touches that arrive before onSizeChanged has read baseScale, so the zoom floor on
        // POINTER_UP always has a base.
        if (!matrixReady) {
            setScaleType(ScaleType.MATRIX);
            imageMatrix.set(getImageMatrix());
            imageMatrix.getValues(matrixValues);

            baseScale = (float) Math.sqrt(
                    matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X]
                            + matrixValues[Matrix.MSKEW_Y] * matrixValues[Matrix.MSKEW_Y]);
            matrixReady = true;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // ── 1st finger DOWN ────────────────────────────────────
            case MotionEvent.ACTION_DOWN:
                // A fresh single-finger gesture: snapshot the matrix, re-enable dragging and find
                // which handles lie under the finger.
                startMatrix.set(imageMatrix);
                moveAllowed = true;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                dragHandle = hitTestHandle(event.getX(), event.getY());
                lastCenterY = center.y;
                break;
            // ── 2nd finger DOWN → enter pinch-zoom  ────────────────
            case MotionEvent.ACTION_POINTER_DOWN:
                // Second finger: record the span, matrix and midpoint that every later pinch move
                // measures from.
                startSpan = pointerSpacing(event);
                startMatrix.set(imageMatrix);          // layout-space matrix
                setMidpoint(midPoint, event);          // pinch focus
                touchMode = 2; //ZOOM
                break;

            // Lifting a finger of a pinch ends zooming; touchMode 3 blocks handle drags until
            // ACTION_UP, and the zoom is kept at least 0.1 under baseScale. Example: baseScale 0.5
            // and current 0.3 give a floor of 0.4 and scaleDiff 0.4 / 0.3 ≈ 1.33 about midPoint;
            // any scale at or above 0.4 gives 1, no change.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 3; // pinch released
                imageMatrix.getValues(matrixValues);

                final float currentScale = (float) Math.sqrt(  // current scale,
                        matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X]  // Panning will not change scale
                                + matrixValues[Matrix.MSKEW_Y] * matrixValues[Matrix.MSKEW_Y]);
                final float scaleMargin = 0.1f;
                final float minAllowed = baseScale - scaleMargin;
                final float safeScale = Math.max(currentScale, minAllowed);
                final float scaleDiff = safeScale / currentScale;

                imageMatrix.postScale(scaleDiff, scaleDiff, midPoint.x, midPoint.y);
                break;

            // ── finger(s) MOVE ─────────────────────────────────────
            case MotionEvent.ACTION_MOVE:
                // 2-finger pinch-zoom
                if (touchMode == 1 || touchMode == 2) {
                    // Rebuild from the gesture's start matrix: pan by the midpoint's travel, then
                    // zoom by the span ratio about the original midpoint. Example: fingers 200 px
                    // apart at start and 300 now give a factor of 1.5.
                    imageMatrix.set(startMatrix);

                    /* translate first */
                    PointF afterMid = new PointF();
                    setMidpoint(afterMid, event);
                    imageMatrix.postTranslate(afterMid.x - midPoint.x,
                            afterMid.y - midPoint.y);

                    float span = pointerSpacing(event);
                    // Spans of 5 px or less are skipped; pointerSpacing returns 1 when one pointer
                    // is down, which lands here too.
                    if (span > 5f) {
                        float factor = span / startSpan;
                        imageMatrix.postScale(factor, factor,
                                midPoint.x, midPoint.y);
                    }
                    break;
                }

                if (touchMode == 3) break; // ignore after a pinch until the finger is lifted

                // Moves are skipped while either last coordinate is exactly 0, which includes a
                // down on the view's top or left edge.
                if (lastTouchX == 0 || lastTouchY == 0) break;

                float dx = (event.getX() - lastTouchX);
                float dy = (event.getY() - lastTouchY);

                // ignore jitter
                if (Math.abs(dx) < 4 && Math.abs(dy) < 4) break;

                // The dominant axis of the move picks among overlapping handles below.
                boolean horizontal = Math.abs(dx) > Math.abs(dy);

                // several handles under the finger: pick one by the drag direction
                if ((dragHandle & 0x34) == 0x34) {
                    dragHandle = horizontal
                            ? 33
                            : (dy > 0 ? 17
                            : 5);
                } else if ((dragHandle & 0x24) == 0x24) {
                    // 0x24 is radius plus top-right: horizontal keeps the radius, vertical the
                    // top-right.
                    dragHandle = horizontal
                            ? 33
                            : 5;
                } else if ((dragHandle & 0x30) == 0x30) {
                    // 0x30 is radius plus bottom-right: horizontal keeps the radius, vertical the
                    // bottom-right.
                    dragHandle = horizontal
                            ? 33
                            : 17;
                } else if ((dragHandle & 0x0A) == 0x0A) {
                    // 0x0A is top-left plus bottom-left: a downward move picks the bottom-left
                    // (9), any other the top-left (3).
                    dragHandle = dy > 0
                            ? 9
                            : 3;
                }
                // ---------- RADIUS --------------------------------------
                if ((dragHandle & 32) == 32) {
                    // In this chain the first matching bit wins, in the order radius, top-left,
                    // top-right, bottom-left, bottom-right, so an unresolved 21, top-right with
                    // bottom-right, moves the top-right.
                    if (moveAllowed || (moveAllowed = isHandleTouched(1, event))) {
                        // Outside [touchTolerance, width/2 + touchTolerance] the drag pauses, and
                        // radius is clamped to [2 × touchTolerance, width/2]. Example: width 1080
                        // and tolerance 60 with the finger 700 px right of the centre pause the
                        // drag and give radius 540.
                        radius = event.getX() - center.x;
                        if (Math.min(((getWidth()) >> 1) + touchTolerance,
                                Math.max(radius, touchTolerance)) != radius) {
                            moveAllowed = false;
                        }
                        radius = Math.min(getWidth() / 2f,
                                Math.max(radius, 2f * touchTolerance));

                        // Keeps the whole circle inside the view; if that moves the center, the
                        // corner handles follow by the same dy below.
                        center.y = Math.min(getHeight() - radius,
                                Math.max(center.y, radius));
                        center.x = Math.min(getWidth() - radius,
                                Math.max(center.x, radius));

                        dy = center.y - lastCenterY;
                        topLeftHandle += dy;
                        topRightHandle += dy;
                        bottomLeftHandle += dy;
                        bottomRightHandle += dy;
                        updateLashPaths();
                    }
                    // ---------- TOP-LEFT handle -----------------------------
                } else if ((dragHandle & 2) == 2) {
                    if (moveAllowed || (moveAllowed = isHandleTouched(2, event))) {
                        // The top corners stay between the circle's top and its centre line, with
                        // touchTolerance of slack past either bound before the drag pauses.
                        topLeftHandle = event.getY();
                        if (Math.min(center.y + touchTolerance,
                                Math.max(topLeftHandle, center.y - radius - touchTolerance)) != topLeftHandle) {
                            moveAllowed = false;
                        }
                        topLeftHandle = Math.min(center.y,
                                Math.max(topLeftHandle, center.y - radius));
                        updateLashPaths();
                    }

                    // ---------- TOP-RIGHT handle ----------------------------
                } else if ((dragHandle & 4) == 4) {
                    if (moveAllowed || (moveAllowed = isHandleTouched(3, event))) {
                        // Same bounds and pause rule as the top-left handle.
                        topRightHandle = event.getY();
                        if (Math.min(center.y + touchTolerance,
                                Math.max(topRightHandle, center.y - radius - touchTolerance))
                                != topRightHandle) {
                            moveAllowed = false;
                        }
                        topRightHandle = Math.min(center.y,
                                Math.max(topRightHandle, center.y - radius));
                        updateLashPaths();
                    }

                    // ---------- BOTTOM-LEFT handle --------------------------
                } else if ((dragHandle & 8) == 8) {
                    if (moveAllowed || (moveAllowed = isHandleTouched(4, event))) {
                        // The bottom corners stay between the centre line and the circle's bottom,
                        // with the same slack before pausing.
                        bottomLeftHandle = event.getY();
                        if (Math.min(center.y + radius + touchTolerance,
                                Math.max(bottomLeftHandle, center.y - touchTolerance))
                                != bottomLeftHandle) {
                            moveAllowed = false;
                        }
                        bottomLeftHandle = Math.min(center.y + radius,
                                Math.max(bottomLeftHandle, center.y));
                        updateLashPaths();
                    }

                    // ---------- BOTTOM-RIGHT handle -------------------------
                } else if ((dragHandle & 16) == 16) {
                    if (moveAllowed || (moveAllowed = isHandleTouched(5, event))) {
                        // Same bounds and pause rule as the bottom-left handle.
                        bottomRightHandle = event.getY();
                        if (Math.min(center.y + radius + touchTolerance,
                                Math.max(bottomRightHandle, center.y - touchTolerance))
                                != bottomRightHandle) {
                            moveAllowed = false;
                        }
                        bottomRightHandle = Math.min(center.y + radius,
                                Math.max(bottomRightHandle, center.y));
                        updateLashPaths();
                    }

                    // ---------- MIDDLE (drag whole eye) ---------------------
                } else if (dragHandle == 64) {
                    // The whole outline follows the finger without any pause rule, clamped so the
                    // circle stays in the view; corner handles shift by the center's dy, and their
                    // x follows center on its own.
                    center.y = event.getY();
                    center.x = event.getX();

                    center.y = Math.min(getHeight() - radius,
                            Math.max(center.y, radius));
                    center.x = Math.min(getWidth() - radius,
                            Math.max(center.x, radius));

                    dy = center.y - lastCenterY;
                    topLeftHandle += dy;
                    topRightHandle += dy;
                    bottomLeftHandle += dy;
                    bottomRightHandle += dy;
                    updateLashPaths();
                }

                // Recorded after every move that passed the filters, even when no handle was hit
                // and dragHandle is 1.
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                lastCenterY = center.y;
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                // Ends any gesture: no mode and no handle.
                touchMode = 0; // NONE
                dragHandle = 1;
                break;
        }


        // Applied after every event, so pinch moves and the POINTER_UP clamp take effect at once.
        setImageMatrix(imageMatrix);
        return true;
    }
    /* ------------------------------------------------------------------ */

    private float pointerSpacing(MotionEvent e) {
        // Distance between the first two pointers; 1 when fewer are down, so callers never get a
        // zero span from this case.
        if (e.getPointerCount() < 2) {
            return 1f;
        }
        float x = e.getX(0) - e.getX(1);
        float y = e.getY(0) - e.getY(1);

        return (float) Math.sqrt(x * x + y * y);
    }

    // handle: 1 radius, 2 top-left, 3 top-right, 4 bottom-left, 5 bottom-right, 6 middle
    private boolean isHandleTouched(int handle, MotionEvent event) {
        // Uses its own codes 1 to 6, not the dragHandle bits; the radius test compares x only and
        // the others y only, since each handle's other coordinate is fixed by the circle. Unknown
        // codes give false.
        if (handle == 1)
            return Math.abs((center.x + radius - event.getX())) < touchTolerance;
        else if (handle == 2)
            return Math.abs((topLeftHandle - event.getY())) < touchTolerance;
        else if (handle == 3)
            return Math.abs((topRightHandle - event.getY())) < touchTolerance;
        else if (handle == 4)
            return Math.abs((bottomLeftHandle - event.getY())) < touchTolerance;
        else if (handle == 5)
            return Math.abs((bottomRightHandle - event.getY())) < touchTolerance;
        else if (handle == 6)
            return Math.abs((center.y - event.getY())) < touchTolerance;

        return false;
    }

    private void setMidpoint(PointF mid, MotionEvent event) {
        // Leaves mid unchanged when fewer than two pointers are down.
        if (event.getPointerCount() < 2) {
            return;
        }
        mid.set(
                (event.getX(0) + event.getX(1)) / 2,
                (event.getY(0) + event.getY(1)) / 2
        );
    }

    private void updateLashPaths() {
        // Does nothing until setBitmap has created the paths.
        if (topLashPath == null || bottomLashPath == null)
            return;
        topLashPath.reset();
        topLashPath.moveTo(center.x - radius, topLeftHandle);
        // Each lid is one cubic from the left corner to the right corner; the first control point
        // equals the start, and the second sits over the centre, half a radius above the higher
        // top corner (smaller y). Example: corners 300 and 320 with radius 270 give a control y of
        // 300 - 135 = 165.
        topLashPath.cubicTo(center.x - radius, topLeftHandle,
                center.x,
                (topLeftHandle < topRightHandle) ? topLeftHandle - radius / 2 : topRightHandle - radius / 2,
                center.x + radius,
                topRightHandle);

        bottomLashPath.reset();
        bottomLashPath.moveTo(center.x - radius, bottomLeftHandle);
        // The bottom lid mirrors this, half a radius below the lower corner (larger y).
        bottomLashPath.cubicTo(center.x - radius, bottomLeftHandle,
                center.x,
                (bottomLeftHandle > bottomRightHandle) ? bottomLeftHandle + radius / 2 : bottomRightHandle + radius / 2,
                center.x + radius,
                bottomRightHandle);
    }

    private void saveEyeLocation(float x, float y, float topLeftHandle, float topRightHandle,
                                 float bottomLeftHandle, float bottomRightHandle, float r) {
        // Any side other than "L" writes the right record.
        if (eyeSide.equals("L"))
            leftEyeLoc = new float[]{x, y, r, topLeftHandle, topRightHandle, bottomLeftHandle, bottomRightHandle};
        else
            rightEyeLoc = new float[]{x, y, r, topLeftHandle, topRightHandle, bottomLeftHandle, bottomRightHandle};
    }

    // Returns the handle flags under the given point (1 when none is hit)
    public int hitTestHandle(float x, float y) {
        // A handle is hit when the touch lies within touchTolerance of the circle's left or right
        // edge in x and of the handle's y. Flag 1 stays set on every edge result, so the left edge
        // gives 1, 3, 9 or 11 and the right edge 1, 5, 17, 21, 33, 37, 49 or 53; ACTION_MOVE
        // resolves overlaps.
        boolean onLeftEdge = Math.abs(center.x - radius - x) < touchTolerance;
        boolean onRightEdge = Math.abs((center.x + radius - x)) < touchTolerance;

        int hitHandle;
        if (onLeftEdge) {
            if (Math.abs(topLeftHandle - y) < touchTolerance)
                hitHandle = 3;
            else
                hitHandle = 1;
            if (Math.abs(bottomLeftHandle - y) < touchTolerance)
                hitHandle |= 8;
        } else if (onRightEdge) {
            if (Math.abs(center.y - y) < touchTolerance)
                hitHandle = 33;
            else
                hitHandle = 1;
            if (Math.abs(topRightHandle - y) < touchTolerance)
                hitHandle |= 4;
            if (Math.abs(bottomRightHandle - y) < touchTolerance)
                hitHandle |= 16;
        } else {
            hitHandle = 1;
        }
        // Only when no edge handle is hit does a touch within touchTolerance of the centre,
        // measured as a true distance, select the whole-eye move (64).
        if (hitHandle == 1 && (x - center.x) * (x - center.x) + (y - center.y) * (y - center.y) < touchTolerance * touchTolerance)
            hitHandle = 64;
        return hitHandle;
    }

    public void nextEye(FragmentManager fragmentManager) {

        // Maps the view rectangle through imageMatrix to find where the unzoomed view frame lies
        // on screen, then expresses the outline relative to it. Example: scale 2 with translation
        // (-540, -600) on a 1080×1200 view gives x bounds -540 to 1620, so center.x 700 maps to
        // 1240 / 2160 × 1080 = 620.
        float[] bounds = new float[]{0, 0, getWidth(), getHeight()};
        imageMatrix.mapPoints(bounds);
        float xPositionOnImage = ((center.x - bounds[0]) / (bounds[2] - bounds[0])) * getWidth();
        float yPositionOnImage = ((center.y - bounds[1]) / (bounds[3] - bounds[1])) * getHeight();
        float topLeftHandleY = ((topLeftHandle - bounds[1]) / (bounds[3] - bounds[1])) * getHeight();
        float topRightHandleY = ((topRightHandle - bounds[1]) / (bounds[3] - bounds[1])) * getHeight();
        float bottomLeftHandleY = ((bottomLeftHandle - bounds[1]) / (bounds[3] - bounds[1])) * getHeight();
        float bottomRightHandleY = ((bottomRightHandle - bounds[1]) / (bounds[3] - bounds[1])) * getHeight();
        // mapRadius returns the radius as scaled by the matrix, so the ratio undoes the zoom; at
        // scale 2 it is 0.5 and a 270 px radius is stored as 135.
        float inverseScale = (radius / imageMatrix.mapRadius(radius));
        saveEyeLocation(xPositionOnImage, yPositionOnImage, topLeftHandleY, topRightHandleY, bottomLeftHandleY, bottomRightHandleY, inverseScale * radius);

        // Hands both image-space arrays to a new PlaceEyeFragment tagged "place_eye". The
        // "select_eye" fragment is hidden only if present, and commit() runs only when the state is not saved.
        if (eyeSide.equals("R")) {
            // The right side is the last step: keep its screen outline, then pass both image-frame
            // records on.
            rightEyeLocation = new float[]{bottomLeftHandle, bottomCenterHandle, bottomRightHandle,
                    topLeftHandle, topCenterHandle, topRightHandle, center.x, center.y, radius};
            // The Intent only builds an extras Bundle holding both arrays for the fragment's
            // arguments.
            Intent data = new Intent();
            data.putExtra("leftEye", leftEyeLoc);
            data.putExtra("rightEye", rightEyeLoc);

            FragmentTransaction eyeFragmentTransaction = fragmentManager.beginTransaction();
            Fragment placeEyeFragment = new PlaceEyeFragment();
            placeEyeFragment.setArguments(data.getExtras());
            Fragment selectEyeFragment = fragmentManager.findFragmentByTag("select_eye");
            if (selectEyeFragment != null)
                eyeFragmentTransaction.hide(selectEyeFragment);
            eyeFragmentTransaction.add(R.id.main_Content, placeEyeFragment, "place_eye");
            eyeFragmentTransaction.addToBackStack(null);
            if (!fragmentManager.isStateSaved())
                eyeFragmentTransaction.commit();
        } else {
            // Save eye location parameters.
            leftEyeLocation = new float[]{bottomLeftHandle, bottomCenterHandle, bottomRightHandle,
                    topLeftHandle, topCenterHandle, topRightHandle, center.x, center.y, radius};

            // The left eye is done: slide the view and switch to the right eye at the current
            // zoom.
            Animation slideLeft = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left);
            startAnimation(slideLeft);

            // Keep the current zoom level
            imageMatrix.getValues(matrixValues);

            final float currentScale = (float) Math.sqrt(  // current scale
                    matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X]
                            + matrixValues[Matrix.MSKEW_Y] * matrixValues[Matrix.MSKEW_Y]);

            // Reuses a right outline stored by an earlier pass or a restore; otherwise a default
            // layout around the view centre.
            if (rightEyeLocation != null) {
                bottomLeftHandle = rightEyeLocation[0];
                bottomCenterHandle = rightEyeLocation[1];
                bottomRightHandle = rightEyeLocation[2];
                topLeftHandle = rightEyeLocation[3];
                topCenterHandle = rightEyeLocation[4];
                topRightHandle = rightEyeLocation[5];
                center = new PointF(rightEyeLocation[6], rightEyeLocation[7]);
                radius = rightEyeLocation[8];
            } else {
                centerHandles();
                layoutHandles();
            }

            updateLashPaths();

            // Same centring as onSizeChanged but at currentScale instead of the target-distance
            // scale; needs rightEyeTarget.
            imageMatrix.reset();
            imageMatrix.postTranslate(getWidth() / 2f - rightEyeTarget.x,
                    getHeight() / 2f - rightEyeTarget.y);
            imageMatrix.postScale(currentScale, currentScale, getWidth() / 2f, getHeight() / 2f);
            setImageMatrix(imageMatrix);
            // Scaled proportionately
        }
        // Both paths end on the right side.
        eyeSide = "R";
        invalidate();
    }

    /**
     * Moves the center to the view centre while keeping each handle's vertical offset from it.
     * Example: center.y 400 and top-left 300 on a 1200 px tall view give center.y 600 and top-left
     * 500. Both callers then run layoutHandles, which resets the handles from the new center and
     * radius.
     */
    private void centerHandles() {
        float deltaTopLeftHandle = center.y - topLeftHandle;
        float deltaTopCenterHandle = center.y - topCenterHandle;
        float deltaTopRightHandle = center.y - topRightHandle;
        float deltaBottomLeftHandle = bottomLeftHandle - center.y;
        float deltaBottomCenterHandle = bottomCenterHandle - center.y;
        float deltaBottomRightHandle = bottomRightHandle - center.y;

        center.x = getWidth() / 2f;
        center.y = getHeight() / 2f;
        topLeftHandle = center.y - deltaTopLeftHandle;
        topCenterHandle = center.y - deltaTopCenterHandle;
        topRightHandle = center.y - deltaTopRightHandle;

        bottomLeftHandle = center.y + deltaBottomLeftHandle;
        bottomCenterHandle = center.y + deltaBottomCenterHandle;
        bottomRightHandle = center.y + deltaBottomRightHandle;
    }

    /**
     * Takes index 0 and 1 of each array as the eye's x and y in bitmap coordinates; if either
     * array is null, the previous targets stay.
     */
    public void setEyeTargets(float[] leftEyeParams, float[] rightEyeParams) {
        if (leftEyeParams != null && rightEyeParams != null) {
            leftEyeTarget = new PointF(leftEyeParams[0], leftEyeParams[1]);
            rightEyeTarget = new PointF(rightEyeParams[0], rightEyeParams[1]);
        }
    }

    /**
     * Returns to the left eye: restores its saved screen outline or a default one around the view
     * centre, and centres the left target at the current zoom, which requires leftEyeTarget.
     */
    void resetEye() {
        // Keep the current zoom level
        imageMatrix.getValues(matrixValues);

        final float currentScale = (float) Math.sqrt(  // current scale
                matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X]
                        + matrixValues[Matrix.MSKEW_Y] * matrixValues[Matrix.MSKEW_Y]);

        if (leftEyeLocation != null) {
            bottomLeftHandle = leftEyeLocation[0];
            bottomCenterHandle = leftEyeLocation[1];
            bottomRightHandle = leftEyeLocation[2];
            topLeftHandle = leftEyeLocation[3];
            topCenterHandle = leftEyeLocation[4];
            topRightHandle = leftEyeLocation[5];
            center = new PointF(leftEyeLocation[6], leftEyeLocation[7]);
            radius = leftEyeLocation[8];
        } else {
            centerHandles();
            layoutHandles();
        }

        updateLashPaths();

        imageMatrix.reset();
        imageMatrix.postTranslate(getWidth() / 2f - leftEyeTarget.x,
                getHeight() / 2f - leftEyeTarget.y);
        imageMatrix.postScale(currentScale, currentScale, getWidth() / 2f, getHeight() / 2f);
        setImageMatrix(imageMatrix);
        // Scaled proportionately

        eyeSide = "L";
        invalidate();
    }
}
