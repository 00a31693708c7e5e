/*
 * Turns one feature entry and the account JSON into display text and a highlight flag, checking
 * cases in a fixed order: a development-stage status wins first, then AI or separate add-on
 * entries, then the plain enabled flag.
 */
package com.teltetec.app;

import org.json.JSONObject;

/** Converts one feature catalog entry into its plan-page row. */
final class PlanFeatureRow {
    final String text;
    final boolean highlighted;

    private PlanFeatureRow(String text, boolean highlighted) {
        this.text = text;
        this.highlighted = highlighted;
    }

    static PlanFeatureRow from(JSONObject feature, JSONObject me) {
        String key = feature.optString("id", "");
        // The label falls back to the id, and to "Feature" when the id is empty too.
        String label = feature.optString("label", key.isEmpty()
                ? "Feature" : key);
        String status = feature.optString("status", "");
        if ("pending_verification".equals(status)
                || "planned".equals(status)
                || "in_development".equals(status)) {
            return new PlanFeatureRow("◷  " + label
                    + "  •  In development", false);
        }
        if ("advanced_ai".equals(key)
                || "separate_addon".equals(status)) {
            JSONObject addons = me.optJSONObject("addons");
            JSONObject ai = addons == null
                    ? null : addons.optJSONObject("ai_answering");
            boolean owner = me.optBoolean("owner", false);
            // advanced_ai is highlighted with the unlimited wording for an owner account or an
            // unlimited AI add-on; any other separate add-on row is never highlighted.
            if ("advanced_ai".equals(key)) {
                boolean includedAi = owner || (ai != null
                        && ai.optBoolean("unlimited", false));
                return new PlanFeatureRow(includedAi
                        ? "✓  AI answering and assistance  •  "
                                + "Unlimited owner allowance"
                        : "＋  AI answering and assistance  •  "
                                + "Separate AI minutes", includedAi);
            }
            return new PlanFeatureRow("＋  " + label
                    + "  •  Separate add-on", false);
        }
        // A missing enabled flag counts as false, so the row reads "Not included in this plan".
        boolean included = feature.optBoolean("enabled", false);
        return new PlanFeatureRow((included ? "✓  " : "○  ") + label
                + (included ? "" : "  •  Not included in this plan"),
                included);
    }
}
