/*
 * Serves two generated single-colour PNGs from a loopback HTTP server and checks that
 * ImageListAdapter builds one row per BannerEntry, with the entry's title in the row's text view
 * and its image fetched into the image view. The handler picks the response body by request path,
 * and the eye.api.url system property points at the server for the test. Both the server and the
 * property are undone in finally, so later tests see neither.
 */
package its.myapps.eyecolorchanger;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import banner.BannerEntry;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One row per banner with its title and the image fetched from its URL. */
@RunWith(RobolectricTestRunner.class)
public class ImageListAdapterTest {

    @Test
    public void rowsShowTitlesAndFetchedImages() throws Exception {
        byte[] redPng = png(Color.RED);
        byte[] bluePng = png(Color.BLUE);
        // Port 0 lets the OS choose a free port, which is read back from getAddress before any URL
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Any path other than /red.png gets the blue image. A row that requests the wrong URL
            // therefore shows up as a colour mismatch on the red row.
            byte[] body = exchange.getRequestURI().getPath().equals("/red.png") ? redPng : bluePng;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            System.setProperty("eye.api.url", base);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ImageListAdapter adapter = new ImageListAdapter(activity, List.of(
                    new BannerEntry("a", "Red banner", base + "red.png"),
                    new BannerEntry("b", "Blue banner", base + "blue.png")));
            assertEquals(2, adapter.getCount());
            for (int i = 0; i < 2; i++) {
                // A null convertView makes the adapter inflate a new row each time, so each
                // iteration checks a fresh view.
                View row = adapter.getView(i, null, null);
                assertEquals(i == 0 ? "Red banner" : "Blue banner", ((TextView) row.findViewById(R.id.text_)).getText().toString());
                ImageView image = row.findViewById(R.id.networkImageView);
                // The image arrives asynchronously, so waitFor polls until a drawable is set.
                // Pixel (1, 1) lies inside the 4x4 solid fill, so it shows the served colour.
                EditorFlow.waitFor(() -> image.getDrawable() != null);
                assertEquals(i == 0 ? Color.RED : Color.BLUE, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1));
            }
        } finally {
            server.stop(0);
            System.clearProperty("eye.api.url");
        }
    }

    /**
     * Encodes a 4x4 bitmap filled with one colour as PNG. PNG is lossless, so a decoded pixel
     * equals the colour passed in.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
