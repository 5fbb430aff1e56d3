/*
 * Holds an ephemeral secp256r1 key pair, with secret and MAC keys derived later, for one session
 * that has a random id and a 90-second lifetime counted from construction.
 */
package unnamed;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.UUID;

public final class SessionKeys {
    public final String sessionId = UUID.randomUUID().toString();
    /**
     * deadline starts equal to expiresAt but is mutable; checkValidAt tests deadline, never
     * expiresAt.
     */
    public final long expiresAt = System.currentTimeMillis() + 90_000L; public long deadline = expiresAt; public String pairingCode = ""; public String label = ""; public byte[] nonce; public boolean ready; public long lastUsed; public long updatedAt; public boolean active; public boolean revoked;
    public final PublicKey publicKey; public PrivateKey privateKey;
    public byte[] secretKey; public byte[] macKey; public byte[] sealedKey;
    /**
     * Construction fails with InvalidKeyException when the EC generator's provider is
     * AndroidKeyStore.
     */
    public SessionKeys() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {KeyPairGenerator generator=KeyPairGenerator.getInstance("EC");generator.initialize(new ECGenParameterSpec("secp256r1"));if("AndroidKeyStore".equals(generator.getProvider().getName()))throw new InvalidKeyException("Geçici anahtar sağlayıcısı");KeyPair pair=generator.generateKeyPair();publicKey=pair.getPublic();privateKey=pair.getPrivate();}
    /**
     * The secret and MAC key arrays are zeroed before being dropped. The private key is only
     * dereferenced, and sealedKey and nonce are left as they are.
     */
    public final void clear(){privateKey=null;if(secretKey!=null)Arrays.fill(secretKey,(byte)0);if(macKey!=null)Arrays.fill(macKey,(byte)0);secretKey=null;macKey=null;}
    /**
     * Example: built at t, deadline is t+90000. At t+89999 it returns true; at t+90000 it clears
     * the keys and returns false.
     */
    public final boolean checkValidAt(long now){if(now<deadline)return true;clear();return false;}
}
