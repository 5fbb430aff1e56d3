/*
 * Keyed-hash and digest helpers built on the standard JCA. One computes an HMAC-SHA256 over a
 * label and fields; the other computes a SHA-256 of two byte strings that comes out the same
 * whichever order they are passed in.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class MessageCrypto {
    public static final SecureRandom random = new SecureRandom();

    /**
     * The MAC covers the label's US-ASCII bytes, then each field's bytes back to back in argument
     * order. With no fields it covers the label alone.
     */
    public static byte[] hmacSha256(byte[] key, String label, byte[]... fields) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(label.getBytes(StandardCharsets.US_ASCII));
        for (byte[] field : fields) {
            mac.update(field);
        }
        return mac.doFinal();
    }

    /** Order-independent digest of two values: the smaller one (unsigned, then by length) goes first. */
    public static byte[] pairDigest(byte[] left, byte[] right) throws NoSuchAlgorithmException {
        // compare stays 0 while the shared prefix matches. For example, {1,2} and {1,2,0} tie on
        // the prefix, so the length difference of -1 keeps their order, while {200} against {5}
        // gives 195 and swaps them. The & 255 makes bytes compare as 0 to 255.
        int compare = 0;
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            compare = (left[i] & 255) - (right[i] & 255);
            if (compare != 0) break;
        }
        if (compare == 0) compare = left.length - right.length;
        if (compare > 0) {
            byte[] temporary = left;
            left = right;
            right = temporary;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // A fixed domain label is hashed first, then the pair in sorted order, so swapping the
        // arguments never changes the digest.
        digest.update("selam-relay-pair-v1".getBytes(StandardCharsets.US_ASCII));
        digest.update(left);
        digest.update(right);
        return digest.digest();
    }
}
