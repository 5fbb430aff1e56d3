/*
 * Lets the keyboard's action key press a given button.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

public final class EditorActionClickListener implements TextView.OnEditorActionListener {
    public final Button button;

    public EditorActionClickListener(Button button) {
        this.button = button;
    }

    // 6 is the IME "done" action.
    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Other actions return false, so the framework handles them; otherwise the result is
        // whether performClick ran a click listener.
        return i == 6 && button.performClick();
    }
}
