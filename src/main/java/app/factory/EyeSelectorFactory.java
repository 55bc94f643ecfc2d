/*
 * Dagger factory for EyeSelector; get() builds a new one per call from the context and whatever
 * EyeEditor its provider returns.
 */
package app.factory;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EyeSelectorFactory implements Factory<EyeSelector> {
    private final Provider<EyeEditor> eyeEditorProvider;
    private final Provider<Context> contextProvider;

    public EyeSelectorFactory(Provider<Context> contextProvider, Provider<EyeEditor> eyeEditorProvider) {
        this.contextProvider = contextProvider;
        this.eyeEditorProvider = eyeEditorProvider;
    }

    public static EyeSelectorFactory create(Provider<Context> contextProvider, Provider<EyeEditor> eyeEditorProvider) {
        return new EyeSelectorFactory(contextProvider, eyeEditorProvider);
    }

    /**
     * Takes Object and casts, so any non-null value that is not an EyeEditor fails here with
     * ClassCastException.
     */
    public static EyeSelector newInstance(Context context, Object eyeEditor) {
        return new EyeSelector(context, (EyeEditor) eyeEditor);
    }

    @Override
    public EyeSelector get() {
        return newInstance(contextProvider.get(), eyeEditorProvider.get());
    }
}
