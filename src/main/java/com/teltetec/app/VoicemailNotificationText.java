/*
 * Builds the text parts of a voicemail notification from caller fields. clean() turns control and
 * bidirectional-formatting characters into spaces, collapses whitespace and truncates. The other
 * methods pick a title, an identity line, a metadata line and initials from the cleaned values.
 */
package com.teltetec.app;

import java.util.Locale;

final class VoicemailNotificationText {
    /**
     * Null or the text "null" in any case yields empty. Truncation happens after collapsing
     * whitespace: "  Ann\n\nLee " with a maximum of 5 becomes "Ann Lee", then "Ann L".
     */
    static String clean(String value, int maximumLength) {
        if (value == null || "null".equalsIgnoreCase(value.trim())) return "";
        String clean = value.replaceAll("[\\p{Cntrl}\\u202A-\\u202E\\u2066-\\u2069]", " ")
                .replaceAll("\\s+", " ").trim();
        return clean.substring(0, Math.min(maximumLength, clean.length()));
    }

    /**
     * Uses the first non-empty of name, caller id and number.
     */
    static String title(String displayName, String callerId, String number) {
        String name = clean(displayName, 80), id = clean(callerId, 90), phone = clean(number, 40);
        if (!name.isEmpty()) return name;
        if (!id.isEmpty()) return id;
        if (!phone.isEmpty()) return phone;
        return "Unknown caller";
    }

    /**
     * The label lists caller id and number, leaving out whichever became the title. A prefix is
     * added only when a name or caller id exists and the tier is not one of the three listed.
     * Example: no name, caller id "Front Desk", number "555", empty tier gives "Unverified
     * identity · 555".
     */
    static String identity(String displayName, String callerId, String number, String verificationTier) {
        String title = title(displayName, callerId, number), id = clean(callerId, 90), phone = clean(number, 40), label = "";
        if (!id.isEmpty() && !id.equals(title)) label = id;
        if (!phone.isEmpty() && !phone.equals(title)) label += (label.isEmpty() ? "" : " · ") + phone;
        boolean hasIdentity = !clean(displayName, 80).isEmpty() || !id.isEmpty();
        String tier = clean(verificationTier, 40);
        if (!hasIdentity || tier.equals("contact") || tier.equals("trusted_lookup") || tier.equals("verified_business")) return label;
        return (tier.equals("spoken_unverified") || tier.equals("signalwire_ai_message") ? "Caller stated" : "Unverified identity") + (label.isEmpty() ? "" : " · " + label);
    }

    /**
     * 125 seconds gives "2:05"; zero or negative gives an empty string.
     */
    static String length(int seconds) { return seconds > 0 ? String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60) : ""; }

    /**
     * aiMessage takes priority over pending; the unread count appears only above one.
     */
    static String metadata(int seconds, int unreadCount, boolean pending, boolean aiMessage) {
        String value = aiMessage ? "AI message" : pending ? "Voicemail reminder" : "New voicemail";
        if (seconds > 0) value += " · " + length(seconds);
        if (unreadCount > 1) value += " · " + unreadCount + " unread";
        return value;
    }

    /**
     * Takes the first letters of up to two words that start with a letter, so "van der Berg" gives
     * "VD". Falls back to "V" when there are none.
     */
    static String initials(String value) {
        String[] parts = clean(value, 80).split("\\s+");
        String initials = "";
        for (String part : parts) {
            if (!part.isEmpty() && Character.isLetter(part.charAt(0))) initials += Character.toUpperCase(part.charAt(0));
            if (initials.length() == 2) break;
        }
        return initials.isEmpty() ? "V" : initials;
    }
}
