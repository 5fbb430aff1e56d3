/*
 * Makes space, enter and D-pad center act like a button on an AlertController: the first key-down
 * calls press and key-up calls release.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

public final class SelectKeyListener implements View.OnKeyListener {
    public final AlertController controller;

    public SelectKeyListener(AlertController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            int action = event.getAction();
            if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                controller.press();
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                controller.release();
            }
            // Repeated downs and every other action on these keys are consumed too, so the view's
            // default handling never sees them.
            return true;
        }
        return false;
    }
}
