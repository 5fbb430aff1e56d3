/*
 * Runs a screen action when its button is clicked. MainActivity builds it with kind 0 for its
 * full-width buttons and kind 1 for toolbar buttons; both run the action on the UI thread in the
 * same way.
 */
package unnamed;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final Runnable action;
    public final int kind;

    public RunnableClickListener(Runnable action, int kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        action.run();
    }
}
