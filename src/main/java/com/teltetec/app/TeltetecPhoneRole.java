/*
 * Checks and requests the default dialer role for this app. held compares this package with
 * telecom's default dialer package. request does nothing without a stored token; from Q it asks
 * RoleManager only when the role exists and is not held yet, and earlier releases use the
 * change-default-dialer intent instead.
 */
package com.teltetec.app;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.TelecomManager;

final class TeltetecPhoneRole {
    static boolean held(Context context) {
        TelecomManager telecom = context.getSystemService(TelecomManager.class);
        return telecom != null && context.getPackageName().equals(telecom.getDefaultDialerPackage());
    }

    static void request(Activity activity) {
        String token = activity.getSharedPreferences("teltetec", Activity.MODE_PRIVATE)
            .getString("token", "");
        if (token == null || token.isEmpty()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roles = activity.getSystemService(RoleManager.class);
            if (roles != null && roles.isRoleAvailable(RoleManager.ROLE_DIALER)
                && !roles.isRoleHeld(RoleManager.ROLE_DIALER)) {
                // Both paths use request code 288, so the caller's result handler can treat either
                // reply the same way.
                activity.startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_DIALER), 288);
            }
        } else {
            activity.startActivityForResult(
                new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                    .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                        activity.getPackageName()), 288);
        }
    }
}
