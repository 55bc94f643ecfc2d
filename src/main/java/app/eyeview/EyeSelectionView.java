/*
 * Shows a bitmap fitted to the view with two draggable square markers placed over the left and
 * right eye. onSizeChanged finds the image's on-screen rectangle and scale, then places the
 * markers at default spots or at points given earlier through setEyePoints. onTouchEvent moves the
 * selected marker inside that rectangle, and onDraw paints both markers plus a magnifier for the
 * one being dragged. openEyeSelection maps the marker centres back to bitmap pixels and hands them
 * to a new SelectEyeFragment, so sizing must come first.
 */
package app.eyeview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import its.myapps.eyecolorchanger.R;
import its.myapps.eyecolorchanger.SelectEyeFragment;

import app.util.CropRectCalculator;

public class EyeSelectionView extends AppCompatImageView {
    /**
     * Half the side of each marker; markers are 2 * handleRadius square.
     */
    private final float handleRadius = this.getResources().getDimension(R.dimen.dp15);
    /**
     * Half the side of the magnifier box: a handleRadius of 30 px gives 90 px, so the box is 180
     * px wide.
     */
    private final float handleSpan = handleRadius * 3f;
    /**
     * Reused for the magnifier centre so drawing allocates no PointF.
     */
    PointF touchPoint = new PointF();
    /**
     * View pixels per bitmap pixel on each axis, set in onSizeChanged.
     */
    float scaleX, scaleY;
    private RectF leftEyeRect, rightEyeRect;
    /**
     * Set on ACTION_DOWN for at most one marker and cleared on ACTION_UP or ACTION_CANCEL; this
     * decides what a move drags and what the magnifier shows.
     */
    private boolean leftEyeSelected, rightEyeSelected;
    private final Paint strokePaint;
    private final Paint fillPaint;
    private final Paint shadowPaint;
    private final Matrix drawMatrix;
    Paint shaderPaint;
    Bitmap sourceBitmap;
    /**
     * Bitmap's area in view coordinates; markers are clamped to it.
     */
    RectF imageRect;
    /**
     * Optional eye positions in bitmap pixels, overwritten in place with view coordinates by
     * onSizeChanged.
     */
    private PointF leftEyePoint, rightEyePoint;

    public EyeSelectionView(Context context, Bitmap bitmap) {
        this(context, null, bitmap);
    }

    public EyeSelectionView(Context context, AttributeSet attrs, Bitmap bitmap) {
        super(context, attrs);
        this.setScaleType(ScaleType.FIT_CENTER);
        this.setImageBitmap(bitmap);
        // 20 dp in pixels, e.g. 40 px at density 2; the outline uses a quarter (10 px) and its
        // shadow an eighth (5 px).
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        this.strokePaint = new Paint();
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(strokeWidth / 4);
        this.strokePaint.setColor(Color.WHITE);
        this.strokePaint.setTextSize(strokeWidth);
        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setStrokeWidth(getResources().getDimension(R.dimen.dp1));
        this.fillPaint.setColor(Color.WHITE);
        this.fillPaint.setShadowLayer(fillPaint.getStrokeWidth() / 2, 0, 0, Color.BLACK);
        this.shadowPaint = new Paint();
        this.shadowPaint.setAntiAlias(true);
        this.shadowPaint.setStyle(Paint.Style.STROKE);
        this.shadowPaint.setAlpha(150);
        this.shadowPaint.setStrokeWidth(getResources().getDimension(R.dimen.dp1));
        this.shadowPaint.setColor(Color.BLACK);
        this.strokePaint.setShadowLayer(strokeWidth / 8, 0, 0, Color.BLACK);
        this.drawMatrix = new Matrix();
        this.shaderPaint = new Paint();
        this.shaderPaint.setAntiAlias(true);
        this.shaderPaint.setFilterBitmap(true);
        // CLAMP repeats edge pixels, so magnifying near the bitmap border leaves no gaps.
        this.shaderPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        this.sourceBitmap = bitmap;
    }

    /**
     * Reads imageRect, the scales and both marker rects, so onSizeChanged must have run.
     */
    public void openEyeSelection(FragmentManager supportFragmentManager) {
        // Committing after state is saved throws IllegalStateException, so the call is dropped;
        // the same check guards the commit below.
        if (supportFragmentManager.isStateSaved()) return;
        Intent data = new Intent();
        // Undoes the on-screen mapping: a centre at x 340 with imageRect.left 40 and scaleX 0.5
        // gives bitmap x 600.
        float x = (leftEyeRect.centerX() - imageRect.left) / scaleX;
        float y = (leftEyeRect.centerY() - imageRect.top) / scaleY;
        // The Intent only gathers extras, whose bundle becomes the fragment's arguments as
        // float[2] {x, y}.
        data.putExtra("leftEye", new float[]{x, y});

        x = (rightEyeRect.centerX() - imageRect.left) / scaleX;
        y = (rightEyeRect.centerY() - imageRect.top) / scaleY;
        data.putExtra("rightEye", new float[]{x, y});
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        SelectEyeFragment fragment = new SelectEyeFragment();
        fragment.setArguments(data.getExtras());
        // Removing detect_eye in the same back-stack transaction means going back restores it and
        // drops select_eye.
        Fragment detectEyeFragment = supportFragmentManager.findFragmentByTag("detect_eye");
        if (detectEyeFragment != null)
            fragmentTransaction.remove(detectEyeFragment);
        fragmentTransaction.add(R.id.main_Content, fragment, "select_eye");
        fragmentTransaction.addToBackStack(null);
        if (!supportFragmentManager.isStateSaved())
            fragmentTransaction.commit();
    }

    /**
     * Only onSizeChanged reads these, so call this before the view is sized; the PointF objects
     * are kept and later modified.
     */
    public void setEyePoints(PointF leftEye, PointF rightEye) {
        leftEyePoint = leftEye;
        rightEyePoint = rightEye;
    }

    // Draws a 3x magnified view of the area around the eye marker being dragged
    private void drawMagnifier(Canvas canvas) {
        // Centre of the dragged marker, or (0, 0) when none is selected.
        touchPoint.set(leftEyeSelected ? leftEyeRect.centerX() : (rightEyeSelected ? rightEyeRect.centerX() : 0), leftEyeSelected ? leftEyeRect.centerY() : (rightEyeSelected ? rightEyeRect.centerY() : 0));
        if (!leftEyeSelected && !rightEyeSelected) return;
        drawMatrix.reset();
        // Starting from the image matrix puts the shader's bitmap where the view shows it; scaling
        // about the touch point enlarges it 3x while the marker centre stays fixed.
        drawMatrix.set(getImageMatrix());
        drawMatrix.postScale(3, 3, touchPoint.x, touchPoint.y);
        shaderPaint.getShader().setLocalMatrix(drawMatrix);
        canvas.save();
        float translationOffset;
        // Near the top the box goes below the marker, otherwise above: with handleRadius 30 and
        // handleSpan 90, a centre at y 150 gives 120 <= 180, offset -180, so the canvas shifts
        // down 180 px.
        translationOffset = touchPoint.y - handleRadius <= handleSpan * 2 ? -(handleSpan * 2) : handleSpan * 2;
        canvas.translate(imageRect.left, -translationOffset);
        // The same square is filled with the magnified image, then outlined and overlaid with a
        // crosshair and centre dot.
        canvas.drawRect(new RectF(touchPoint.x - handleSpan, touchPoint.y - handleSpan, touchPoint.x + handleSpan, touchPoint.y + handleSpan), shaderPaint);
        canvas.drawRect(new RectF(touchPoint.x - handleSpan, touchPoint.y - handleSpan, touchPoint.x + handleSpan, touchPoint.y + handleSpan), strokePaint);
        canvas.drawLine(touchPoint.x, touchPoint.y - handleSpan / 2, touchPoint.x, touchPoint.y + handleSpan / 2, fillPaint);
        canvas.drawLine(touchPoint.x - handleSpan / 2, touchPoint.y, touchPoint.x + handleSpan / 2, touchPoint.y, fillPaint);
        canvas.drawCircle(touchPoint.x, touchPoint.y, fillPaint.getStrokeWidth(), fillPaint);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fallback for a draw before onSizeChanged; these positions use the whole view rather than
        // imageRect.
        if (leftEyeRect == null) {
            leftEyeRect = new RectF(getWidth() / 2f - getWidth() / 8f - handleRadius, (getHeight() / 2f) / 2, getWidth() / 2f - getWidth() / 8f + handleRadius, (getHeight() / 2f) / 2 + handleRadius * 2);
            rightEyeRect = new RectF(getWidth() / 2f + getWidth() / 8f - handleRadius, (getHeight() / 2f) / 2, getWidth() / 2f + getWidth() / 8f + handleRadius, (getHeight() / 2f) / 2 + handleRadius * 2);
        }
        // A stroke straddles the rect edge, so half its width lies outside; the dark outline sits
        // one pixel beyond that.
        float borderOffset = strokePaint.getStrokeWidth() * 0.5f;
        canvas.drawRect(leftEyeRect.left - borderOffset - 1, leftEyeRect.top - borderOffset - 1, leftEyeRect.right + borderOffset + 1, leftEyeRect.bottom + borderOffset + 1, shadowPaint);
        canvas.drawRect(rightEyeRect.left - borderOffset - 1, rightEyeRect.top - borderOffset - 1, rightEyeRect.right + borderOffset + 1, rightEyeRect.bottom + borderOffset + 1, shadowPaint);
        canvas.drawRect(leftEyeRect, strokePaint);
        canvas.drawRect(rightEyeRect, strokePaint);
        // Markers are 2 * handleRadius wide, so left + handleRadius is the centre x; each
        // crosshair line covers the marker's middle half.
        canvas.drawLine(leftEyeRect.left + handleRadius, leftEyeRect.top + handleRadius / 2, leftEyeRect.left + handleRadius, leftEyeRect.bottom - handleRadius / 2, fillPaint);
        canvas.drawLine(rightEyeRect.left + handleRadius, rightEyeRect.top + handleRadius / 2, rightEyeRect.left + handleRadius, rightEyeRect.bottom - handleRadius / 2, fillPaint);
        canvas.drawLine(leftEyeRect.left + handleRadius / 2, leftEyeRect.top + handleRadius, leftEyeRect.right - handleRadius / 2, leftEyeRect.top + handleRadius, fillPaint);
        canvas.drawLine(rightEyeRect.left + handleRadius / 2, rightEyeRect.top + handleRadius, rightEyeRect.right - handleRadius / 2, rightEyeRect.top + handleRadius, fillPaint);
        canvas.drawCircle(leftEyeRect.centerX(), leftEyeRect.centerY(), fillPaint.getStrokeWidth(), shadowPaint);
        canvas.drawCircle(rightEyeRect.centerX(), rightEyeRect.centerY(), fillPaint.getStrokeWidth(), shadowPaint);

        // Drawn last so the magnifier covers both markers.
        drawMagnifier(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // imageRect is used as the bitmap's on-screen area; its size over the bitmap's gives each
        // scale, e.g. 800 px shown for 1600 px gives 0.5.
        imageRect = CropRectCalculator.computeCropRect(this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight(), w, h);
        scaleX = imageRect.width() / this.sourceBitmap.getWidth();
        scaleY = imageRect.height() / this.sourceBitmap.getHeight();
        // Without both points, markers start a quarter of the image height down, centred 1/8 of
        // the width either side of the middle: in an 800 x 1000 image at the origin with
        // handleRadius 30, the left one spans x 270..330, y 250..310.
        if (leftEyePoint == null || rightEyePoint == null) {
            leftEyeRect = new RectF(imageRect.left + imageRect.width() / 2f - imageRect.width() / 8f - handleRadius, imageRect.top + imageRect.height() / 2f / 2, imageRect.left + imageRect.width() / 2f - imageRect.width() / 8f + handleRadius, imageRect.top + imageRect.height() / 2f / 2 + handleRadius * 2);
            rightEyeRect = new RectF(imageRect.left + imageRect.width() / 2f + imageRect.width() / 8f - handleRadius, imageRect.top + imageRect.height() / 2f / 2, imageRect.left + imageRect.width() / 2f + imageRect.width() / 8f + handleRadius, imageRect.top + imageRect.height() / 2f / 2 + handleRadius * 2);
        } else {
            // map the given bitmap coordinates into view coordinates
            leftEyePoint.set((leftEyePoint.x * scaleX) + imageRect.left, (leftEyePoint.y * scaleY) + imageRect.top);
            rightEyePoint.set((rightEyePoint.x * scaleX) + imageRect.left, (rightEyePoint.y * scaleY) + imageRect.top);
            // Each given point becomes its marker's centre.
            leftEyeRect = new RectF(leftEyePoint.x - handleRadius, leftEyePoint.y - handleRadius, leftEyePoint.x + handleRadius, leftEyePoint.y + handleRadius);
            rightEyeRect = new RectF(rightEyePoint.x - handleRadius, rightEyePoint.y - handleRadius, rightEyePoint.x + handleRadius, rightEyePoint.y + handleRadius);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The left marker is tested first, so it wins where the squares overlap.
                if (leftEyeRect.contains(ev.getX(), ev.getY())) {
                    leftEyeSelected = true;
                } else if (rightEyeRect.contains(ev.getX(), ev.getY())) {
                    rightEyeSelected = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (leftEyeSelected) {
                    // Keeps the finger at the marker centre; x stays between imageRect.left and
                    // rightEyeRect.left - handleRadius, so this centre never passes the right
                    // marker's left edge, and y keeps the square inside imageRect.
                    leftEyeRect.offsetTo(Math.max(imageRect.left, Math.min(rightEyeRect.left - handleRadius, ev.getX() - handleRadius)), Math.max(imageRect.top, Math.min(imageRect.bottom - handleRadius * 2, ev.getY() - handleRadius)));
                    invalidate();
                } else if (rightEyeSelected) {
                    // The right marker's left edge stays no further left than the left marker's
                    // centre, and its right edge stays inside imageRect.
                    rightEyeRect.offsetTo(Math.max(leftEyeRect.centerX(), Math.min(imageRect.right - handleRadius * 2, ev.getX() - handleRadius)), Math.max(imageRect.top, Math.min(imageRect.bottom - handleRadius * 2, ev.getY() - handleRadius)));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                leftEyeSelected = false;
                rightEyeSelected = false;
                invalidate();
                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this view.
        return true;
    }
}
