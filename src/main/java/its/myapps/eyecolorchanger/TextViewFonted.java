/*
 * Text view that sets a typeface from the asset Fonts/BRUSH.TTF when inflated. The first typeface
 * created is stored on the AdBannerManager singleton and reused by later views, so the asset is
 * read again only while creation keeps failing.
 */
package its.myapps.eyecolorchanger;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import app.util.AdBannerManager;

public class TextViewFonted extends androidx.appcompat.widget.AppCompatTextView {
    public TextViewFonted(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context);
    }

    public void applyFont(Context context, String assetPath) {
        Typeface tf = AdBannerManager.getInstance().getTypeface();
        if(tf == null)
        {
            try {
                tf =  Typeface.createFromAsset(context.getAssets(), assetPath);
                AdBannerManager.getInstance().setTypeface(tf);
            } catch (Exception e) {
                // On failure the view keeps its default typeface.
                e.printStackTrace();
                return;
            }
        }

        setTypeface(tf);
    }

    private void setCustomFont(Context ctx) {
        applyFont(ctx, "Fonts/BRUSH.TTF");
    }
}
