/*
 * Checks that EyeSelectorFactory and EyeEditorFactory build a new object on every get(), asking
 * the providers for context and settings each time, so shared or fresh values depend only on what
 * each provider returns.
 */
package app.factory;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;

import app.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each get() builds a new object from what the providers give. */
@RunWith(RobolectricTestRunner.class)
public class FactoriesTest {

    @Test
    public void everyGetBuildsAFreshObjectFromTheProviders() {
        Context context = RuntimeEnvironment.getApplication();
        Settings first = new Settings();
        // The second provider always returns first, so every editor shares it; the third,
        // Settings::new, makes a new object on each call, so second settings differ per editor.
        EyeEditorFactory editors = EyeEditorFactory.create(() -> context, () -> first, Settings::new);
        EyeSelectorFactory selectors = EyeSelectorFactory.create(() -> context, editors);

        EyeSelector one = selectors.get();
        EyeSelector two = selectors.get();
        assertNotSame(one, two);
        assertNotSame(one.eyeEditor, two.eyeEditor);
        assertNotSame(one.eyeEditor.secondSettings, two.eyeEditor.secondSettings);
        assertSame(first, two.eyeEditor.firstSettings);
        assertSame(context, two.eyeEditor.context);
        assertSame(context, two.context);
    }
}
