package app.factory;

import android.content.Context;

import app.settings.Settings;

/**
 * Holds the context and the two settings it was built with.
 */
public class EyeEditor {
    final Context context;
    final Settings firstSettings;
    final Settings secondSettings;

    public EyeEditor(Context context, Settings firstSettings, Settings secondSettings) {
        this.context = context;
        this.firstSettings = firstSettings;
        this.secondSettings = secondSettings;
    }
}
