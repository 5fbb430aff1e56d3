/*
 * Shared crypto helpers: one SecureRandom, a URL-safe Base64 encoder without padding, OAEP
 * parameters using SHA-256 for both the digest and MGF1, and a lowercase hex encoder.
 */
package unnamed;

import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public abstract class CryptoUtils {
    public static final SecureRandom RANDOM = new SecureRandom();
    public static final Base64.Encoder URL_ENCODER = Base64.getUrlEncoder().withoutPadding();
    public static final OAEPParameterSpec OAEP_SPEC = new OAEPParameterSpec(
            "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

    public static String toHex(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255. For example, byte -1 becomes
            // 255 and prints as "ff" instead of giving a negative index.
            int b = bytes[i] & 0xFF;
            hex[i * 2] = digits[b >>> 4];
            hex[i * 2 + 1] = digits[b & 0x0F];
        }
        return new String(hex);
    }
}
