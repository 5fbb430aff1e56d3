/*
 * Returns the owner's key pair, but only when its direct mode is ready; otherwise it returns null,
 * and callers must handle that.
 */
package unnamed;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Callable;

public final class ProofCallable implements Callable {
    public final MeetSession owner;

    public ProofCallable(MeetSession owner) {
        this.owner = owner;
    }

    @Override
    public final Object call() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        if (owner.isDirectReady()) {
            return owner.getKeyPair(false);
        }
        return null;
    }
}
