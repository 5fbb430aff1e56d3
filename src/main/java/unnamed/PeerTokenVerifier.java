/*
 * Checks signed direct-peer tokens of the form payload.signature against an RSA key supplied as
 * Base64 X.509 DER, returning the expiry in milliseconds, or 0 for any rejection.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PeerTokenVerifier {

    /**
     * The payload must be exactly this compact JSON, keys in this order and no spaces, so
     * reordered or padded encodings fail before any signature work; group 1 is exp, 2 is iat, 3 is
     * key.
     */
    public static final Pattern tokenPattern = Pattern.compile(
            "\\{\"exp\":([0-9]{1,12}),\"iat\":([0-9]{1,12}),\"key\":\"([A-Za-z0-9_-]{43})\",\"kind\":\"direct_peer\",\"v\":1\\}");
    public final String keyId;
    public final java.security.PublicKey publicKey;

    public PeerTokenVerifier(String encodedKey, String keyId) throws GeneralSecurityException {
        try {
            publicKey = java.security.KeyFactory.getInstance("RSA")
                    .generatePublic(
                        new java.security.spec.X509EncodedKeySpec(
                            java.util.Base64.getDecoder().decode(encodedKey)));
        } catch (IllegalArgumentException failure) {
            // Malformed Base64 surfaces as IllegalArgumentException and is rewrapped, so callers
            // handle one exception type carrying a localized message.
            throw new GeneralSecurityException(
                    AuthUtil.localize("Geçersiz pilot imza anahtarı.", "Invalid pilot signing key."),
                    failure);
        }
        this.keyId = keyId;
    }

    public final long verifyToken(String key, String token, long nowMillis) {
        // Tokens over 2400 characters are refused without parsing.
        if (token == null || token.length() > 2400) return 0;
        String[] parts = token.split("\\.", -1);
        if (parts.length != 2) return 0;
        try {
            byte[] payload = java.util.Base64.getUrlDecoder().decode(parts[0]);
            Matcher matcher = tokenPattern.matcher(new String(payload, StandardCharsets.US_ASCII));
            // The key embedded in the token must equal the expected key exactly.
            if (!matcher.matches() || !matcher.group(3).equals(key)) return 0;
            long expiry = Long.parseLong(matcher.group(1));
            long issued = Long.parseLong(matcher.group(2));
            long now = nowMillis / 1000;
            // Example with now 1000: iat up to 1060 is allowed as clock skew; exp must exceed both
            // now and iat, and exp minus iat may be at most 86400, so iat 1000 with exp 87400
            // passes and with exp 87401 is refused.
            if (issued > now + 60 || expiry <= now || expiry <= issued
                    || expiry - issued > 24L * 60L * 60L) return 0;
            java.security.Signature signature = java.security.Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(payload);
            // Converts exp to milliseconds, e.g. exp 2000 gives 2000000; a bad signature or a
            // decoding error gives 0.
            return signature.verify(java.util.Base64.getUrlDecoder().decode(parts[1]))
                    ? expiry * 1000 : 0;
        } catch (IllegalArgumentException | GeneralSecurityException ignored) {
            return 0;
        }
    }
}
