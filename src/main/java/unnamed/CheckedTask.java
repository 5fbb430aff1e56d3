/*
 * Declares a single-method interface for work that may throw any of the listed checked exceptions.
 * These cover package lookup, I/O, keystore, key, signing, certificate and JSON failures, so such
 * work can be passed as a lambda.
 */
package unnamed;

import android.content.pm.PackageManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.json.JSONException;

public interface CheckedTask {
    void run() throws PackageManager.NameNotFoundException, IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, UnrecoverableKeyException, CertificateException, JSONException;
}
