/*
 * Shared account helpers: the Turkish/English text pick for the language chosen by
 * UpdateUtils.localizedContext, server address normalization, the bearer kept encrypted under an
 * AndroidKeyStore AES/GCM key, status and gender labels, and the signature check of access
 * passes. LocalizedText and Localized are this same class under the names their callers use.
 */
package unnamed;

import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.content.SharedPreferences;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public class AuthUtil {
    /** "tr" or "en"; set by UpdateUtils.localizedContext, and taken from the device until then. */
    public static volatile String language =
            "tr".equals(Locale.getDefault().getLanguage()) ? "tr" : "en";

    protected AuthUtil() {
    }

    public static String localize(String tr, String en) {
        return "tr".equals(language) ? tr : en;
    }

    /**
     * Trims and checks a server address: https, or http only for this machine's loopback, a host,
     * no user info, query or fragment; scheme and host are lower-cased and a trailing slash is
     * dropped, so the result is its own normal form.
     */
    public static String normalizeServerUrl(String url) {
        try {
            URI uri = new URI(url == null ? "" : url.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            boolean loopback = host.equals("127.0.0.1") || host.equals("localhost");
            if (host.isEmpty() || !(scheme.equals("https") || scheme.equals("http") && loopback)
                    || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null) throw new IllegalArgumentException();
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            return scheme + "://" + host + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + path;
        } catch (java.net.URISyntaxException | IllegalArgumentException invalid) {
            throw new IllegalArgumentException(localize("Geçerli bir sunucu adresi girin.",
                    "Enter a valid server address."));
        }
    }

    /** The decrypted "bearer_enc", the legacy plain "bearer", or "" when neither can be read. */
    public static String loadBearer(SharedPreferences prefs) {
        String sealed = prefs.getString("bearer_enc", "");
        if (sealed.isEmpty()) return prefs.getString("bearer", "");
        try {
            byte[] envelope = Base64.getDecoder().decode(sealed);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, bearerKey(), new GCMParameterSpec(128, envelope, 0, 12));
            return new String(cipher.doFinal(envelope, 12, envelope.length - 12), StandardCharsets.UTF_8);
        } catch (Exception unreadable) {
            return "";
        }
    }

    /** Base64 of a 12-byte IV followed by the AES/GCM ciphertext of the bearer. */
    public static String encryptBearer(String bearer) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, bearerKey());
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(bearer.getBytes(StandardCharsets.UTF_8));
            byte[] envelope = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, envelope, 0, iv.length);
            System.arraycopy(sealed, 0, envelope, iv.length, sealed.length);
            return Base64.getEncoder().encodeToString(envelope);
        } catch (Exception failure) {
            throw new IllegalStateException(localize("Oturum anahtarı korunamadı.",
                    "Couldn't protect the session key."), failure);
        }
    }

    private static synchronized SecretKey bearerKey() throws Exception {
        return MeetSession.getOrCreateKey("meet-bearer-v1");
    }

    /** The server's own message when it sent one, otherwise a sentence for the HTTP status. */
    public static String localizeStatus(String serverMessage, int httpStatus) {
        if (serverMessage != null && !serverMessage.trim().isEmpty()) return serverMessage.trim();
        return switch (httpStatus) {
            case 400 -> localize("İstek geçersiz.", "The request was invalid.");
            case 401, 403 -> localize("Erişim reddedildi.", "Access was denied.");
            case 402 -> localize("Abonelik gerekli.", "A subscription is required.");
            case 409 -> localize("Bu işlem mevcut durumla çakışıyor.", "This conflicts with the current state.");
            case 429 -> localize("Çok fazla istek. Biraz sonra deneyin.", "Too many requests. Try again later.");
            default -> localize("Sunucu şu anda yanıt veremiyor.", "The server can't answer right now.");
        };
    }

    public static String formatGenderLabel(String nickname, String gender) {
        String label = "male".equals(gender) ? localize("Erkek", "Male")
                : "female".equals(gender) ? localize("Kadın", "Female") : "";
        return label.isEmpty() ? nickname : nickname + " · " + label;
    }

    /** Positions: 0 no label, 1 male, 2 female; the stored value picks the selection. */
    public static void populateGenderSpinner(Spinner spinner, String currentGender) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(spinner.getContext(),
                android.R.layout.simple_spinner_item, new String[] {
                        localize("Etiket yok", "No label"), localize("Erkek", "Male"),
                        localize("Kadın", "Female")});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection("male".equals(currentGender) ? 1 : "female".equals(currentGender) ? 2 : 0);
    }

    /**
     * Checks a base64url(payload).base64url(signature) pass of at most maxLength characters with
     * SHA256withRSA under the Base64 X.509 server key, and only then parses the payload.
     */
    public static JSONObject verifyAccessPass(int maxLength, String encodedRsaKey, String ticket)
            throws Exception {
        String[] parts = ticket == null || ticket.length() > maxLength ? new String[0]
                : ticket.split("\\.", -1);
        if (parts.length != 2 || !parts[0].matches("[A-Za-z0-9_-]+")
                || !parts[1].matches("[A-Za-z0-9_-]+")) throw invalidPass();
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encodedRsaKey)));
        byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload);
        if (!verifier.verify(Base64.getUrlDecoder().decode(parts[1]))) throw invalidPass();
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    private static SecurityException invalidPass() {
        return new SecurityException(localize("Erişim izni geçersiz.", "Invalid access pass."));
    }
}
