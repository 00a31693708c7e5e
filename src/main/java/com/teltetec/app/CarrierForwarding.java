/*
 * Maps a free-form carrier name to a canonical brand and then to a Profile of forwarding Rules,
 * each with an enable template that takes a national number in place of {number}, plus a reset
 * code and a help page. canonical normalizes through key and is applied again inside profile, so
 * both raw and already-canonical names resolve, and names without a profile get an empty one.
 * nationalNumber feeds Rule.activation, which yields an empty string whenever the phone cannot be
 * reduced to ten digits.
 */
package com.teltetec.app;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Carrier dial codes for turning call forwarding on and off, grouped into
 * per-carrier profiles with a help page for each.
 */
final class CarrierForwarding {
    private static final String US_MOBILE_HELP = "https://www.usmobile.com/help/docs/troubleshooting-and-setup/setting-up-device/advanced-device-setup";
    /**
     * always is set only on the rules labeled for all calls; disable codes take no number.
     */
    record Rule(String label, String enable, String disable, boolean always) {
        /**
         * For a star-style rule "*72{number}" and phone "+1 555 123 4567", this gives
         * "*725551234567". An unusable phone gives an empty code rather than a bare prefix.
         */
        String activation(String phone) {
            String national = nationalNumber(phone);
            return national.isEmpty() ? "" : enable.replace("{number}", national);
        }
    }

    /**
     * An empty reset means the profile has no reset code, and an empty rules list means no dial
     * codes are offered.
     */
    record Profile(List<Rule> rules, String reset, String helpUrl) {
    }

    /**
     * Builds "*61*{number}#", "*62*{number}#" and "*67*{number}#", with the all-calls rule
     * appended last.
     */
    private static final Profile ATT = new Profile(threeRules("*", "",
        new Rule("All calls", "*21*{number}#", "#21#", true)), "", "https://support.google.com/voice/answer/165656");
    /**
     * Prefix "**" and ring digit "1" give templates such as "**61*1{number}#".
     */
    private static final Profile TMOBILE = new Profile(threeRules("**", "1",
        new Rule("All calls", "**21*1{number}#", "##21#", true)), "##004#",
        "https://www.t-mobile.com/support/plans-features/self-service-short-codes");
    /**
     * These two profiles share the double-star rule list with ring digit 1 but carry no reset
     * code.
     */
    private static final Profile MINT = new Profile(TMOBILE.rules(), "",
        "https://www.mintmobile.com/help/how-to-turn-on-off-call-forwarding/");
    private static final Profile TELLO = new Profile(TMOBILE.rules(), "",
        "https://tello.com/help_center/device-settings/how-can-i-set-up-call-forwarding");
    /**
     * The same double-star pattern written out without a ring digit and without a busy-line rule.
     */
    private static final Profile LIGHT_SPEED = new Profile(Arrays.asList(
        new Rule("Unanswered calls", "**61*{number}#", "##61#", false),
        new Rule("Unreachable phone", "**62*{number}#", "##62#", false),
        new Rule("All calls", "**21*{number}#", "##21#", true)), "##004#",
        "https://www.usmobile.com/help/docs/troubleshooting-and-setup/setting-up-device/advanced-device-setup");
    /**
     * Shares the single-star three-rule list but adds a reset code.
     */
    private static final Profile DARK_STAR = new Profile(ATT.rules(), "##004#",
        "https://www.usmobile.com/help/docs/troubleshooting-and-setup/setting-up-device/advanced-device-setup");
    private static final Profile WARP = star("Unanswered or busy", US_MOBILE_HELP);
    private static final Profile VERIZON = star("Unanswered or busy", "https://www.verizon.com/support/call-forwarding-faqs/");
    private static final Profile VISIBLE = star("Busy or on another call", "https://www.visible.com/content/value/visible/en/help/about-visible/plan-features.html");
    private static final Profile XFINITY = star("Unanswered calls", "https://www.xfinity.com/support/articles/how-to-use-call-forwarding");
    /**
     * Fallback for any canonical name not matched in profile: no rules, reset or help page.
     */
    private static final Profile MANUAL = new Profile(Collections.emptyList(), "", "");

    static Profile profile(String carrier) {
        switch (canonical(carrier)) {
            case "AT&T": return ATT;
            case "T-Mobile": return TMOBILE;
            case "Mint Mobile": return MINT;
            case "Tello": return TELLO;
            // These two brands get a fresh profile with only a help page on each call, so they
            // show a link but no dial codes.
            case "Google Fi Wireless":
                return new Profile(Collections.emptyList(), "",
                    "https://support.google.com/fi/answer/6201380");
            case "US Mobile Light Speed": return LIGHT_SPEED;
            case "US Mobile Dark Star": return DARK_STAR;
            case "US Mobile Warp": return WARP;
            case "Verizon": return VERIZON;
            case "Visible": return VISIBLE;
            case "Xfinity Mobile": return XFINITY;
            case "Spectrum Mobile":
                return new Profile(Collections.emptyList(), "",
                    "https://www.spectrum.net/support/mobile/spectrum-mobile-call-forwarding");
            default: return MANUAL;
        }
    }

    /**
     * Both rules are cancelled by the same code; the conditional rule comes first, then the
     * all-calls one.
     */
    private static Profile star(String label, String helpUrl) {
        return new Profile(Arrays.asList(new Rule(label, "*71{number}", "*73", false),
            new Rule("All calls", "*72{number}", "*73", true)), "", helpUrl);
    }
    /**
     * Rules are ordered unanswered, unreachable, busy, then the supplied all-calls rule, and every
     * conditional disable code is fixed regardless of prefix.
     */
    private static List<Rule> threeRules(String prefix, String ring, Rule all) {
        return Arrays.asList(
            new Rule("Unanswered calls", prefix + "61*" + ring + "{number}#", "##61#", false),
            new Rule("Unreachable phone", prefix + "62*" + ring + "{number}#", "##62#", false),
            new Rule("Busy line", prefix + "67*" + ring + "{number}#", "##67#", false),
            all);
    }

    /**
     * Lowercases and strips everything but ASCII letters and digits, so "AT&T" becomes "att"; null
     * becomes "".
     */
    static String key(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    static String canonical(String value) {
        switch (key(value)) {
            case "att": case "atandt": case "attwireless": case "cingular": return "AT&T";
            case "tmobile": case "tmobileus": case "tmobileusa": return "T-Mobile";
            case "metro": case "metropcs": case "metrobytmobile": return "Metro by T-Mobile";
            case "vzw": case "verizon": case "verizonwireless": return "Verizon";
            case "cricket": case "cricketwireless": return "Cricket Wireless";
            case "googlefi": case "fi": case "projectfi": case "googlefiwireless": return "Google Fi Wireless";
            case "mint": case "mintmobile": return "Mint Mobile";
            case "tello": case "tellomobile": return "Tello";
            case "usmobiledarkstar": return "US Mobile Dark Star";
            case "usmobilelightspeed": return "US Mobile Light Speed";
            case "usmobilewarp": case "usmobilewarp5g": return "US Mobile Warp";
            case "usmobile": return "US Mobile";
            case "visible": case "visiblewireless": return "Visible";
            case "xfinity": case "xfinitymobile": return "Xfinity Mobile";
            case "spectrum": case "spectrummobile": return "Spectrum Mobile";
            // Unmatched names pass through trimmed, so profile then returns the empty fallback;
            // null becomes "".
            default: return value == null ? "" : value.trim();
        }
    }

    /**
     * Known means the brand has dial-code rules or is one of the listed brands that have none,
     * such as those mapped to the empty fallback.
     */
    static boolean isKnownRetail(String carrier) {
        String value = canonical(carrier);
        return !profile(value).rules().isEmpty() || "Total Wireless".equals(value)
            || "Boost Mobile".equals(value) || "Cricket Wireless".equals(value)
            || "Metro by T-Mobile".equals(value) || "Straight Talk".equals(value)
            || "Tracfone".equals(value) || "Consumer Cellular".equals(value)
            || "OnePay".equals(value) || "Red Pocket".equals(value)
            || "US Mobile".equals(value) || "Spectrum Mobile".equals(value)
            || "Google Fi Wireless".equals(value);
    }

    /** True when the retail brand is the host itself or one of the brands listed for that host. */
    static boolean isHostFor(String host, String retail) {
        // The first match ignores case, but the switch needs an exact canonical host name, and one
        // retail brand can appear under several hosts.
        if (host.equalsIgnoreCase(retail)) return true;
        switch (host) {
            case "Verizon": return Arrays.asList("Visible", "Xfinity Mobile", "Spectrum Mobile",
                "US Mobile Warp", "Total Wireless", "Straight Talk", "Tracfone", "Red Pocket", "US Mobile").contains(retail);
            case "AT&T": return Arrays.asList("Cricket Wireless", "Consumer Cellular", "OnePay",
                "US Mobile Dark Star", "Boost Mobile", "Straight Talk", "Tracfone", "Red Pocket",
                "US Mobile").contains(retail);
            case "T-Mobile": return Arrays.asList("Mint Mobile", "Tello", "US Mobile Light Speed",
                "Metro by T-Mobile", "Boost Mobile", "Straight Talk", "Tracfone", "Red Pocket",
                "US Mobile", "Google Fi Wireless").contains(retail);
            // Matches any plan variant whose canonical name starts with the host name and a space.
            case "US Mobile": return retail.startsWith("US Mobile ");
            default: return false;
        }
    }

    static String nationalNumber(String phone) {
        // Only digits, spaces, plus signs, parentheses, dots and hyphens are allowed; anything
        // else yields "".
        if (phone == null || !phone.matches("[+0-9 ().-]+")) return "";
        String digits = phone.replaceAll("[^0-9]", "");
        // Eleven digits with a leading 1 drop that digit, whether or not a "+" is present.
        if (digits.length() == 11 && digits.startsWith("1")) return digits.substring(1);
        // Ten bare digits pass only without a leading "+", so "+5551234567" and any other length
        // return "".
        if (digits.length() == 10 && !phone.trim().startsWith("+")) return digits;
        return "";
    }
}
