/*
 * Runs the lens screen against a local catalogue server filled from stubs/catalog/data and checks
 * that server tabs are added after the local ones. It also checks that server lenses load page by
 * page behind a loader view and that a page that arrives while another tab is shown is kept.
 * Finally it checks that a server lens gets drawn and that a locked tab offers an unlock dialog.
 * The w160dp qualifier makes the screen three lenses wide, so scrolling by 1000 px reaches the end
 * of what is loaded and asks for the next page. The server and the eye.api.url property are set
 * before each test and removed after.
 */
package its.myapps.eyecolorchanger;

import static its.myapps.eyecolorchanger.EditorFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import catalog.CatalogServer;
import its.myapps.eyecolorchanger.inapp.ProActivationSubscriptionActivity;

/** The lens screen takes extra tabs and lenses from the catalogue server (a screen three lenses wide). */
@Config(qualifiers = "w160dp")
@RunWith(RobolectricTestRunner.class)
public class LensCatalogueTest {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port, and the property is built from the port actually bound.
        server = CatalogServer.start(0, Path.of("stubs/catalog/data"));
        System.setProperty("eye.api.url", "http://localhost:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        System.clearProperty("eye.api.url");
        server.stop(0);
    }

    /** Server tabs follow the local ones and page until a short page; their lens is drawn; a locked tab asks to unlock. */
    @Test
    public void serverTabsPageDrawAndUnlock() throws Exception {
        SelectAndPlaceEyeActivity activity = EditorFlow.openEditor();
        View lens = EditorFlow.toLens(activity);
        TabLayout tabs = lens.findViewById(R.id.tabs);
        // The tab count reaches 5 only after the server tabs arrive, because the local tabs come
        // first.
        waitFor(() -> tabs.getTabCount() == 5);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < 5; i++) names.append(tabs.getTabAt(i).getText()).append(' ');
        assertEquals("Custom Eyes Colors Neon Premium ", names.toString());

        RecyclerView grid = lens.findViewById(R.id.eye_grid);
        View loader = lens.findViewById(R.id.loader);
        tabs.selectTab(tabs.getTabAt(3));
        // Tab 3's first page holds 4 lenses. The loader stays hidden until a scroll past the end
        // requests the next page.
        waitFor(() -> grid.getAdapter().getItemCount() == 4 && grid.getChildCount() > 0);
        assertEquals(View.GONE, loader.getVisibility());
        grid.scrollBy(1000, 0);
        assertEquals(View.VISIBLE, loader.getVisibility());
        // The second page brings the total to 8, a full page, so paging is not yet over.
        waitFor(() -> grid.getAdapter().getItemCount() == 8 && loader.getVisibility() == View.GONE);

        // The last page arrives while another tab is shown and is there on the way back.
        tabs.selectTab(tabs.getTabAt(4));
        // Tab 4 loads its own 2 lenses while tab 3's request is still unanswered.
        waitFor(() -> grid.getAdapter().getItemCount() == 2 && loader.getVisibility() == View.GONE);
        tabs.selectTab(tabs.getTabAt(3));
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.scrollBy(1000, 0);
        assertEquals(View.VISIBLE, loader.getVisibility());
        tabs.selectTab(tabs.getTabAt(4));
        waitFor(() -> loader.getVisibility() == View.GONE);
        tabs.selectTab(tabs.getTabAt(3));
        // The answer for tab 3 brings it to 9 items, a one-item page. A page shorter than four
        // ends paging, so the next scroll past the end leaves the loader hidden.
        waitFor(() -> grid.getAdapter().getItemCount() == 9 && grid.findViewHolderForAdapterPosition(0) != null);
        grid.scrollBy(1000, 0);
        assertEquals(View.GONE, loader.getVisibility());

        View eyeView = ((ViewGroup) lens.findViewById(R.id.fl_selectEye)).getChildAt(0);
        // Snapshot of the eye view before a lens is chosen. The server lens image loads
        // asynchronously, so the test polls until the drawing differs from this snapshot.
        String photo = EditorFlow.drawn(eyeView);
        grid.scrollToPosition(0);
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> !EditorFlow.drawn(eyeView).equals(photo));

        tabs.selectTab(tabs.getTabAt(4));
        waitFor(() -> grid.getAdapter().getItemCount() == 2 && grid.findViewHolderForAdapterPosition(0) != null);
        View locked = grid.findViewHolderForAdapterPosition(0).itemView;
        // Tab 4's lenses carry a visible lock. Clicking one opens the unlock dialog, where the pro
        // option starts the subscription screen.
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lock).getVisibility());
        locked.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Unlock by", ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
        assertTrue(dialog.findViewById(R.id.watch_linear).isShown());
        dialog.findViewById(R.id.pro_linear).performClick();
        assertEquals(ProActivationSubscriptionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
