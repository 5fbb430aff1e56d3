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
     * validUntil starts equal to handshakeDeadline but is mutable; checkValidAt tests validUntil, never
     * handshakeDeadline.
     */
    public final long handshakeDeadline = System.currentTimeMillis() + 90_000L; public long validUntil = handshakeDeadline; public String peerId = ""; public String peerSessionId = ""; public byte[] transcriptHash; public boolean helloSent; public long lastSequence; public long sendSequence; public boolean permitSent; public boolean established;
    public final PublicKey publicKey; public PrivateKey privateKey;
    public byte[] sendKey; public byte[] receiveKey; public byte[] peerPublicKey;
    /**
     * Construction fails with InvalidKeyException when the EC generator's provider is
     * AndroidKeyStore.
     */
    public SessionKeys() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {KeyPairGenerator generator=KeyPairGenerator.getInstance("EC");generator.initialize(new ECGenParameterSpec("secp256r1"));if("AndroidKeyStore".equals(generator.getProvider().getName()))throw new InvalidKeyException("Geçici anahtar sağlayıcısı");KeyPair pair=generator.generateKeyPair();publicKey=pair.getPublic();privateKey=pair.getPrivate();}
    /**
     * The secret and MAC key arrays are zeroed before being dropped. The private key is only
     * dereferenced, and peerPublicKey and transcriptHash are left as they are.
     */
    public final void wipeSecrets(){privateKey=null;if(sendKey!=null)Arrays.fill(sendKey,(byte)0);if(receiveKey!=null)Arrays.fill(receiveKey,(byte)0);sendKey=null;receiveKey=null;}
    /**
     * Example: built at t, validUntil is t+90000. At t+89999 it returns true; at t+90000 it clears
     * the keys and returns false.
     */
    public final boolean checkValidAt(long now){if(now<validUntil)return true;wipeSecrets();return false;}
}
