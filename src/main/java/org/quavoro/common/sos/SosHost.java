/*
 * Decides whether SOS is offered in the running app and builds explicit intents for SOS components
 * inside that app. The meet app always offers SOS; messenger asks getSosState, which looks at
 * meet's signature, its enabled state and its SosCompanion activity.
 */
package org.quavoro.common.sos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.quavoro.meet.SosService;

public final class SosHost {
    public static SosService companionService;

    public static boolean isSosAvailable(Context ctx) {
        if ("org.quavoro.meet".equals(ctx.getPackageName())) {
            return true;
        }
        if (
                "org.quavoro.messenger".equals(ctx.getPackageName())
        ) {
            // Messenger offers SOS only in state 1, meaning meet's signer differs, or meet is
            // installed but it or its companion is disabled. States 2 and 3 give false.
            return getSosState(ctx) ==
                    1;
        }
        return false;
    }

    /** 2: Meet's SOS companion is enabled; 3: Meet or its companion was not found; 1 otherwise. */
    public static int getSosState(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        // A missing meet returns 3 and a signer mismatch 1, before any lookup of meet's package or
        // activity.
        int signatures = ctx.getPackageManager()
                        .checkSignatures(
                                ctx.getPackageName(),
                                "org.quavoro.meet"
                        );
        if (signatures == PackageManager.SIGNATURE_UNKNOWN_PACKAGE) return 3;
        if (
                signatures != PackageManager.SIGNATURE_MATCH
        ) {
            return 1;
        }
        try {
            if (pm.getApplicationInfo("org.quavoro.meet", 0).enabled &&
                    pm.getActivityInfo(
                            new ComponentName("org.quavoro.meet", "org.quavoro.meet.SosCompanion"),
                            PackageManager.GET_DISABLED_COMPONENTS
                    ).enabled) {
                return 2;
            }
            return 1;
        } catch (PackageManager.NameNotFoundException e) {
            return 3;
        }
    }

    /**
     * In meet, the class prefix is "org.quavoro.meet"; in any other app it is this class's
     * package, "org.quavoro.common.sos". The component's package is always the calling app's
     * own.
     */
    public static Intent buildComponentIntent(Context ctx, String name) {
        final String selfPkg = ctx.getPackageName();
        final String targetClass = "org.quavoro.meet".equals(selfPkg) ?
                "org.quavoro.meet" :
                SosHost.class.getPackage().getName();
        return new Intent()
                .setComponent(new ComponentName(selfPkg, targetClass + "." + name));
    }
}
