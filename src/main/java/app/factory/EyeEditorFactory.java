package app.factory;

import android.content.Context;

import app.settings.Settings;

/**
 * Each get() reads all three providers again and builds a new EyeEditor, so no instance is shared
 * between calls.
 */
public final class EyeEditorFactory implements c2.b_2<EyeEditor> {
    private final d6.a_2<Settings> firstSettingsProvider;
    private final d6.a_2<Context> contextProvider;
    private final d6.a_2<Settings> secondSettingsProvider;

    public EyeEditorFactory(d6.a_2<Context> contextProvider, d6.a_2<Settings> firstSettingsProvider, d6.a_2<Settings> secondSettingsProvider) {
        this.contextProvider = contextProvider;
        this.firstSettingsProvider = firstSettingsProvider;
        this.secondSettingsProvider = secondSettingsProvider;
    }

    public static EyeEditorFactory create(d6.a_2<Context> contextProvider, d6.a_2<Settings> firstSettingsProvider, d6.a_2<Settings> secondSettingsProvider) {
        return new EyeEditorFactory(contextProvider, firstSettingsProvider, secondSettingsProvider);
    }

    /**
     * Both Settings parameters have the same type, so swapping them still compiles but hands the
     * editor the wrong instance.
     */
    public static EyeEditor newInstance(Context context, Settings firstSettings, Settings secondSettings) {
        return new EyeEditor(context, firstSettings, secondSettings);
    }

    @Override
    public EyeEditor get() {
        return newInstance(contextProvider.get(), firstSettingsProvider.get(), secondSettingsProvider.get());
    }
}
