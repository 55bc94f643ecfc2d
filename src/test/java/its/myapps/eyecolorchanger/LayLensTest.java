package its.myapps.eyecolorchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J8: lenses and colours laid on the lens screen change what EyeCompareView draws over each eye. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class LayLensTest {
    private View lens;
    private EyeCompareView eyeView;
    private float[] left;
    private float[] right;

    private int[] drawn() {
        float[] points = {left[0] + left[2] * 0.6f, left[1], right[0] + right[2] * 0.6f, right[1], 5, 5};
        eyeView.getImageViewMatrix().mapPoints(points);
        Bitmap bitmap = Bitmap.createBitmap(eyeView.getWidth(), eyeView.getHeight(), Bitmap.Config.ARGB_8888);
        eyeView.draw(new Canvas(bitmap));
        return new int[]{bitmap.getPixel((int) points[0], (int) points[1]),
                bitmap.getPixel((int) points[2], (int) points[3]), bitmap.getPixel((int) points[4], (int) points[5])};
    }

    private void click(int... ids) {
        for (int id : ids) lens.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void pick(int tab, int item) {
        TabLayout tabs = lens.findViewById(R.id.tabs);
        tabs.selectTab(tabs.getTabAt(tab));
        RecyclerView grid = lens.findViewById(R.id.eye_grid);
        grid.scrollToPosition(item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        grid.findViewHolderForAdapterPosition(item).itemView.performClick();
    }

    private void compare(int action) {
        long now = SystemClock.uptimeMillis();
        lens.findViewById(R.id.compare).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    private static boolean grey(int color) {
        return Color.red(color) == Color.green(color) && Color.green(color) == Color.blue(color);
    }

    @Test
    public void lensesAndColoursAreDrawnOverTheChosenEyes() throws Exception {
        SelectAndPlaceEyeActivity editor = EditorFlow.openEditor();
        lens = EditorFlow.toLens(editor);
        PlaceEyeFragment fragment = (PlaceEyeFragment) EditorFlow.fragment(editor, "place_eye");
        left = fragment.getArguments().getFloatArray("leftEye");
        right = fragment.getArguments().getFloatArray("rightEye");
        eyeView = (EyeCompareView) ((ViewGroup) lens.findViewById(R.id.fl_selectEye)).getChildAt(0);
        assertEquals(1, ((TabLayout) lens.findViewById(R.id.tabs)).getSelectedTabPosition());
        int[] plain = drawn();
        assertEquals(plain[0], plain[1]);

        pick(1, 0);
        int[] lensOn = drawn();
        assertNotEquals(plain[0], lensOn[0]);
        assertEquals(lensOn[0], lensOn[1]);
        assertEquals(plain[2], lensOn[2]);

        click(R.id.mode, R.id.left, R.id.eye_colors);
        pick(2, 4);
        int[] red = drawn();
        assertTrue(Color.green(red[0]) < Color.green(plain[0]) - 40);
        assertEquals(lensOn[1], red[1]);

        click(R.id.mode, R.id.right, R.id.eye_colors);
        pick(2, 16);
        int[] blue = drawn();
        assertEquals(red[0], blue[0]);
        assertNotEquals(red[1], blue[1]);

        click(R.id.adjust);
        ((SeekBar) lens.findViewById(R.id.seek_opac)).setProgress(255);
        int[] opaque = drawn();
        assertEquals(Color.RED, opaque[0]);
        assertEquals(Color.BLUE, opaque[1]);
        ((SeekBar) lens.findViewById(R.id.seek_size_l)).setProgress(0);
        int[] smallLeft = drawn();
        assertEquals(plain[0], smallLeft[0]);
        assertEquals(Color.BLUE, smallLeft[1]);

        click(R.id.backg, R.id.mono);
        int[] mono = drawn();
        assertTrue(grey(mono[0]) && grey(mono[2]) && !grey(plain[2]));
        assertEquals(opaque[1], mono[1]);
        compare(MotionEvent.ACTION_DOWN);
        assertEquals(plain[1], drawn()[1]);
        compare(MotionEvent.ACTION_UP);
        assertEquals(opaque[1], drawn()[1]);
        click(R.id.backg, R.id.color);
        assertEquals(plain[2], drawn()[2]);
    }
}
