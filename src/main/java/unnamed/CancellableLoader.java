/*
 * Declares a single loading step that gets a CancellationSignal so a long fetch can stop on
 * cancel, and may fail with package, I/O, key or JSON errors.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.os.CancellationSignal;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import org.json.JSONException;

public interface CancellableLoader {
    Object fetch(CancellationSignal signal)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException, InvalidKeySpecException, JSONException;
}
