/* A Bluetooth action that returns false when it could not be done; MainActivity calls perform. */
package unnamed;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface CryptoAction {
    boolean execute() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException;

    default boolean perform() throws Exception {
        return execute();
    }
}
