/*
 * Records what the lens view draws by passing a Canvas subclass to View.draw, then checks how lens
 * choices, per-eye colours, opacity, size, the mono background and the compare button change that
 * record. The left/top and rect overloads of drawBitmap are taken as the photo, and the matrix
 * overload as one eye lens per call, so a frame with no lens has an empty eye list. assertSame and
 * assertNotSame compare bitmap identity to show which eye's lens a change replaced. The helpers
 * idle the main looper after clicks so posted work is done before the next frame is drawn.
 */
package its.myapps.eyecolorchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Lenses and colours laid on the lens screen change what EyeCompareView draws over each eye. */
@RunWith(RobolectricTestRunner.class)
public class LayLensTest {
    /**
     * Root of the lens screen, set by the test from EditorFlow.toLens; every helper reads it, so
     * helpers only work after it is set.
     */
    private View lens;

    /** One frame of the lens view: the photo it draws, then each eye's lens with its opacity and size. */
    private static final class Frame extends Canvas {
        Bitmap photo;
        final List<Bitmap> eyes = new ArrayList<>();
        final List<Integer> alphas = new ArrayList<>();
        final List<Float> sizes = new ArrayList<>();

        Frame(View view) {
            // The backing bitmap takes the view's size, so the view must already be laid out; a
            // zero width or height would make createBitmap throw.
            super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            view.draw(this);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            // super is not called, so nothing is painted. Only the last photo bitmap passed is
            // kept.
            photo = bitmap;
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            photo = bitmap;
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
            // Lenses are appended in draw order. The test treats index 0 as the eye that the left
            // selection changes and index 1 as the right.
            eyes.add(bitmap);
            alphas.add(paint.getAlpha());
            // Robolectric's canvas keeps the scale(sx, sy, px, py) in force, which the size bars set.
            sizes.add(ReflectionHelpers.<Float>getField(Shadow.extract(this), "scaleX"));
        }
    }

    private Frame frame() {
        // Child 0 of fl_selectEye is the view that draws the eyes; each call draws a new frame and
        // returns a fresh record.
        return new Frame(((ViewGroup) lens.findViewById(R.id.fl_selectEye)).getChildAt(0));
    }

    private void click(int... ids) {
        for (int id : ids) lens.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Selects the tab and scrolls so the item is bound. Idling lets RecyclerView lay out, since
     * findViewHolderForAdapterPosition returns null for an unbound position.
     */
    private void pick(int tab, int item) {
        TabLayout tabs = lens.findViewById(R.id.tabs);
        tabs.selectTab(tabs.getTabAt(tab));
        RecyclerView grid = lens.findViewById(R.id.eye_grid);
        grid.scrollToPosition(item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        grid.findViewHolderForAdapterPosition(item).itemView.performClick();
    }

    /**
     * Sends one touch at (1, 1) with the down time equal to the event time. DOWN and UP are sent
     * separately so the frame can be checked while compare is held.
     */
    private void compare(int action) {
        long now = SystemClock.uptimeMillis();
        lens.findViewById(R.id.compare).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void lensesAndColoursAreDrawnOverTheChosenEyes() throws Exception {
        SelectAndPlaceEyeActivity editor = EditorFlow.openEditor();
        lens = EditorFlow.toLens(editor);
        // Tab 1 is preselected, but no lens is drawn until one is picked.
        assertEquals(1, ((TabLayout) lens.findViewById(R.id.tabs)).getSelectedTabPosition());
        Frame plain = frame();
        assertEquals(0, plain.eyes.size());

        pick(1, 0);
        Frame lensOn = frame();
        assertEquals(2, lensOn.eyes.size());

        // mode, left, eye_colors limits the next colour pick to the left eye, so only index 0 gets
        // a new bitmap.
        click(R.id.mode, R.id.left, R.id.eye_colors);
        pick(2, 4);
        Frame red = frame();
        assertNotSame(lensOn.eyes.get(0), red.eyes.get(0));
        assertSame(lensOn.eyes.get(1), red.eyes.get(1));

        click(R.id.mode, R.id.right, R.id.eye_colors);
        pick(2, 16);
        Frame blue = frame();
        assertSame(red.eyes.get(0), blue.eyes.get(0));
        assertNotSame(red.eyes.get(1), blue.eyes.get(1));

        click(R.id.adjust);
        ((SeekBar) lens.findViewById(R.id.seek_opac)).setProgress(255);
        ((SeekBar) lens.findViewById(R.id.seek_size_l)).setProgress(0);
        Frame adjusted = frame();
        // Opacity starts at 100 on both eyes and the bar raises both to 255. The left size bar at
        // 0 gives the first eye a 0.5 scale, while the second eye stays at 1.
        assertEquals(List.of(100, 100), blue.alphas);
        assertEquals(List.of(255, 255), adjusted.alphas);
        assertEquals(List.of(0.5f, 1f), adjusted.sizes);

        click(R.id.backg, R.id.mono);
        Frame mono = frame();
        assertNotSame(plain.photo, mono.photo);
        assertEquals(2, mono.eyes.size());
        // While compare is held, the original photo is drawn with no lenses; releasing it restores
        // the mono photo and both lenses.
        compare(MotionEvent.ACTION_DOWN);
        Frame held = frame();
        assertSame(plain.photo, held.photo);
        assertEquals(0, held.eyes.size());
        compare(MotionEvent.ACTION_UP);
        Frame released = frame();
        assertNotSame(plain.photo, released.photo);
        assertEquals(2, released.eyes.size());
        click(R.id.backg, R.id.color);
        // Switching back to the colour background draws the very same photo object as the first
        // frame.
        assertSame(plain.photo, frame().photo);
    }
}
