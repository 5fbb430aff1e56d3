/*
 * Asks the device license provider, through DeviceProof, to sign a challenge for a given purpose,
 * and packages the public key, challenge and signature as JSON. The alias selects the provider and
 * arrives with the public key.
 */
package unnamed;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.quavoro.common.DeviceProof;

public final class ChallengeSigner {
    public final String alias, publicKey;

    public JSONObject signChallenge(Context context, String purpose, String challenge) throws JSONException {
        Bundle request = new Bundle();
        request.putString("app", "android_meet");
        request.putString("purpose", purpose);
        request.putString("challenge", challenge);
        request.putString("public_key", publicKey);
        BaseBundle result = DeviceProof.callLicenseProvider(context, alias, "sign", request);
        // A missing result or signature becomes a SecurityException with a localized message, so
        // callers never receive JSON without a signature.
        if (result == null || !result.containsKey("signature")) {
            throw new SecurityException(AuthUtil.localize("Telefon lisans anahtarı kullanılamadı.",
                    "The phone's license key is unavailable."));
        }
        return new JSONObject()
                .put("public_key", publicKey)
                .put("challenge", challenge)
                .put("signature", result.getString("signature"));
    }

    public ChallengeSigner(String alias, String publicKey) {
        this.alias = alias;
        this.publicKey = publicKey;
    }
}
