/*
 * Holds static checks that sort a purchase sync result into confirmed, failed or pending, and flag
 * purchases that look owned but are unconfirmed.
 */
package com.teltetec.app;

import java.util.List;

import org.json.JSONObject;

/** Rules for Google Play purchase states. */
final class PlayPurchaseStatus {

    /** True when a purchase appears owned but has not been confirmed. */
    static boolean missingOwnedPurchase(boolean confirmed,
            List<String> ownedSkuStates, String productId,
            boolean ownedByState) {
        // Either signal of ownership is enough; e.g. unconfirmed with productId in the list gives
        // true.
        return !confirmed && (ownedSkuStates.contains(productId)
                || ownedByState);
    }

    /** True when the sync result is active or already synced and carries an entitlement. */
    static boolean confirmed(JSONObject result) {
        String status = result.optString("result");
        boolean confirmedStatus = "active".equals(status)
                || "already_synced".equals(status);
        return confirmedStatus && result.optJSONObject("entitlement") != null;
    }

    /** Pending results count as neither confirmed nor failed. */
    static boolean failed(JSONObject result) {
        // A result with enabled false always fails; otherwise "active" without an entitlement
        // counts as failed, while "pending" never does.
        return !result.optBoolean("enabled", true)
                || (!confirmed(result)
                && !"pending".equals(result.optString("result")));
    }
}
