/*
 * Reacts to a checkbox toggle in one of two ways chosen by mode. Mode 0 switches a password
 * EditText between visible and hidden text. Any other mode drives an AlertController's location
 * step, which goes straight on if coarse location is granted and otherwise asks for it.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.EditText;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final KeyEvent.Callback target;
    /**
     * A mode of 0 selects the password toggle and every other value selects the location branch.
     * The target must be of the matching type, or the cast throws ClassCastException.
     */
    public final int mode;

    public CheckChangeListener(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (mode) {
            case 0:
                // Toggle password visibility while keeping the cursor position
                EditText editText = (EditText) target;

                // The selection end is read before setInputType and put back after it.
                // getSelectionEnd gives -1 when there is no selection, and Math.max clamps that to
                // 0.
                int position = editText.getSelectionEnd();

                editText.setInputType(
                        InputType.TYPE_CLASS_TEXT
                                | (checked
                                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                : InputType.TYPE_TEXT_VARIATION_PASSWORD));

                editText.setSelection(Math.max(position, 0));
                break;

            default:
                AlertController controller = (AlertController) target;

                // An unavailable controller shows its message on every toggle, checked or not.
                // Unchecking an available one does nothing at all.
                if (!controller.isAvailable()) {
                    controller.showUnavailable();
                } else if (checked) {

                    if (controller.checkSelfPermission(
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                        controller.onLocationPermissionGranted();

                    } else {
                        controller.requestPermissions(
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                22);
                    }
                }
                break;
        }
    }
}
