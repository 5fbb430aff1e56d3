/*
 * Lets the keyboard's action key press a given button.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

public final class EditorActionClickListener implements TextView.OnEditorActionListener {
    public final Button button;

    public EditorActionClickListener(Button button) {
        this.button = button;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Other actions return false, so the framework handles them; otherwise the result is
        // whether performClick ran a click listener.
        return actionId == EditorInfo.IME_ACTION_DONE && button.performClick();
    }
}
