package app.factory;

import android.content.Context;

/**
 * Holds the context and the editor it was built with.
 */
public class EyeSelector {
    final Context context;
    final EyeEditor eyeEditor;

    public EyeSelector(Context context, EyeEditor eyeEditor) {
        this.context = context;
        this.eyeEditor = eyeEditor;
    }
}
