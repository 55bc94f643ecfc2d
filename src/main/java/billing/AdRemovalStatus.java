package billing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the pro flag and the number of custom eyes made so far in SharedPreferences.
 */
public class AdRemovalStatus {
    private static final String PREFS_NAME = "AdRemovalStatus";
    private static final String KEY_PRO = "isPro";
    private static final String KEY_CUSTOM_EYE_COUNT = "customEyeCount";

    private final SharedPreferences prefs;

    public AdRemovalStatus(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isPro() {
        return prefs.getBoolean(KEY_PRO, false);
    }

    public void setPro(boolean pro) {
        prefs.edit().putBoolean(KEY_PRO, pro).apply();
    }

    public int getCustomEyeCount() {
        return prefs.getInt(KEY_CUSTOM_EYE_COUNT, 0);
    }

    /**
     * Counts one more created custom eye.
     */
    public void check() {
        prefs.edit().putInt(KEY_CUSTOM_EYE_COUNT, getCustomEyeCount() + 1).apply();
    }
}
