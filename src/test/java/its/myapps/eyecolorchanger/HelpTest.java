/*
 * Opens the help dialog from the toolbar on the detect screen with menuHelp and on the outline
 * screen with menuHelp1, checking that each dialog shows and that its Close button dismisses it.
 */
package its.myapps.eyecolorchanger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The help item of the detect and outline screens opens its dialog, and Close closes it. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpOpensAndClosesOnDetectAndOutline() throws Exception {
        SelectAndPlaceEyeActivity activity = EditorFlow.openEditor();
        View detect = EditorFlow.toDetect(activity);
        openAndCloseHelp(activity, R.id.menuHelp);
        // Next swaps in the outline screen, whose toolbar carries a different help item.
        detect.findViewById(R.id.next).performClick();
        EditorFlow.screen(activity, "select_eye");
        openAndCloseHelp(activity, R.id.menuHelp1);
    }

    private static void openAndCloseHelp(SelectAndPlaceEyeActivity activity, int item) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The main looper runs first so the toolbar's menu for the current screen is in place
        // before the item is invoked.
        shadowOf(Looper.getMainLooper()).idle();
        // performIdentifierAction returns true only when the item is found and its action is
        // performed.
        assertTrue(toolbar.getMenu().performIdentifierAction(item, 0));
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        // Close must dismiss this dialog, not merely hide a view inside it.
        help.findViewById(R.id.close).performClick();
        assertFalse(help.isShowing());
    }
}
