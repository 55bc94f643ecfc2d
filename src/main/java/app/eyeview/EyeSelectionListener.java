/*
 * Callback for an eye-selection result carried in an Intent, or for cancellation.
 */
package app.eyeview;

import android.content.Intent;

public interface EyeSelectionListener {
    void onEyeSelected(Intent data);
    void onCancel();
}
