/*
 * Dagger factory for EyeEditor. get() asks each provider for a value on every call and builds a
 * new EyeEditor from them, so nothing is cached here; the static newInstance builds one from
 * values the caller already holds.
 */
package app.factory;

import android.content.Context;

import app.settings.Settings;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EyeEditorFactory implements Factory<EyeEditor> {
    private final Provider<Settings> firstSettingsProvider;
    private final Provider<Context> contextProvider;
    private final Provider<Settings> secondSettingsProvider;

    /**
     * Both Settings providers have the same type, so swapping them still compiles: the first
     * becomes EyeEditor's second constructor argument and the second its third.
     */
    public EyeEditorFactory(Provider<Context> contextProvider, Provider<Settings> firstSettingsProvider, Provider<Settings> secondSettingsProvider) {
        this.contextProvider = contextProvider;
        this.firstSettingsProvider = firstSettingsProvider;
        this.secondSettingsProvider = secondSettingsProvider;
    }

    public static EyeEditorFactory create(Provider<Context> contextProvider, Provider<Settings> firstSettingsProvider, Provider<Settings> secondSettingsProvider) {
        return new EyeEditorFactory(contextProvider, firstSettingsProvider, secondSettingsProvider);
    }

    public static EyeEditor newInstance(Context context, Settings firstSettings, Settings secondSettings) {
        return new EyeEditor(context, firstSettings, secondSettings);
    }

    @Override
    public EyeEditor get() {
        // Provider order here must match newInstance's parameters: context, first settings, second
        // settings.
        return newInstance(contextProvider.get(), firstSettingsProvider.get(), secondSettingsProvider.get());
    }
}
