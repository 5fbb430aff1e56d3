/*
 * Builds a checkout link only when config.checkout_plans.android_meet is a string of "plan_"
 * followed by 4 to 80 letters, digits, underscores or hyphens. Every other case, a null config
 * included, yields an empty string.
 */
package unnamed;

import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class CheckoutUrls {
    public static final Pattern PLAN_PATTERN = Pattern.compile("plan_[A-Za-z0-9_-]{4,80}");

    public static String buildCheckoutUrl(JSONObject config) {
        String planId;
        if (config != null && config.optJSONObject("checkout_plans") != null &&
                config.optJSONObject("checkout_plans").opt("android_meet") instanceof String &&
                PLAN_PATTERN.matcher(planId = config.optJSONObject("checkout_plans").optString("android_meet")).matches()) {
            return "https://whop.com/checkout/" + planId;
        } else {
            return "";
        }
    }
}
