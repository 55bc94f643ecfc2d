package app.factory;

import android.content.Context;

public final class EyeSelectorFactory implements c2.b_2<EyeSelector> {
    private final d6.a_2<EyeEditor> eyeEditorProvider;
    private final d6.a_2<Context> contextProvider;

    public EyeSelectorFactory(d6.a_2<Context> contextProvider, d6.a_2<EyeEditor> eyeEditorProvider) {
        this.contextProvider = contextProvider;
        this.eyeEditorProvider = eyeEditorProvider;
    }

    public static EyeSelectorFactory create(d6.a_2<Context> contextProvider, d6.a_2<EyeEditor> eyeEditorProvider) {
        return new EyeSelectorFactory(contextProvider, eyeEditorProvider);
    }

    /**
     * The editor arrives as Object and is cast here, so a wrong argument fails with
     * ClassCastException at runtime, not at compile time.
     */
    public static EyeSelector newInstance(Context context, Object eyeEditor) {
        return new EyeSelector(context, (EyeEditor) eyeEditor);
    }

    @Override
    public EyeSelector get() {
        return newInstance(contextProvider.get(), eyeEditorProvider.get());
    }
}
