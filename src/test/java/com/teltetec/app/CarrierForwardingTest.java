// Rules of CarrierForwarding: carrier names, profiles and their dial codes, national numbers, hosts.
package com.teltetec.app;

import static org.junit.Assert.*;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarrierForwardingTest {
    /**
     * Checks that canonical turns spelling variants, extra spaces and suffixes into one brand
     * name. An unrecognised name comes back trimmed but otherwise as given, and null becomes an
     * empty string.
     */
    @Test public void canonicalNamesAndProfiles() {
        assertEquals("AT&T", CarrierForwarding.canonical("at and t"));
        assertEquals("T-Mobile", CarrierForwarding.canonical(" T-Mobile USA "));
        assertEquals("Verizon", CarrierForwarding.canonical("VZW"));
        assertEquals("US Mobile Warp", CarrierForwarding.canonical("US Mobile Warp 5G"));
        assertEquals("Unknown Co", CarrierForwarding.canonical("  Unknown Co "));
        assertEquals("", CarrierForwarding.canonical(null));

        // "cingular" is only an alias, yet it must still reach the four-rule AT&T profile. The
        // asserts fix the disable code of the third rule and that the last rule, unlike the first,
        // is the always rule.
        List<CarrierForwarding.Rule> att = CarrierForwarding.profile("cingular").rules();
        assertEquals(4, att.size());
        assertEquals("*61*{number}#", att.get(0).enable());
        assertEquals("##67#", att.get(2).disable());
        assertTrue(att.get(3).always() && !att.get(0).always());
        // The canonical name resolves again inside profile.
        CarrierForwarding.Profile tmo = CarrierForwarding.profile("T-Mobile");
        assertEquals("##004#", tmo.reset());
        assertEquals("**61*1{number}#", tmo.rules().get(0).enable());
        // Mint gets exactly T-Mobile's rule list but an empty reset code, so a flow using it can
        // offer the forwarding codes without a reset step.
        CarrierForwarding.Profile mint = CarrierForwarding.profile("mint");
        assertEquals(tmo.rules(), mint.rules());
        assertEquals("", mint.reset());
        // US Mobile variants resolve to different profiles: Light Speed has three rules, and Dark
        // Star written without spaces still gets the "##004#" reset.
        assertEquals(3, CarrierForwarding.profile("US Mobile Light Speed").rules().size());
        assertEquals("##004#", CarrierForwarding.profile("usmobiledarkstar").reset());
        // Verizon's codes have no trailing '#'. Its first rule's disable is "*73", and its second
        // rule's enable takes the number directly after "*72".
        CarrierForwarding.Profile verizon = CarrierForwarding.profile("verizon wireless");
        assertEquals("*73", verizon.rules().get(0).disable());
        assertEquals("*72{number}", verizon.rules().get(1).enable());
        // A profile can have no rules and still carry an https help page; an unknown carrier has
        // neither, and no reset code either.
        CarrierForwarding.Profile fi = CarrierForwarding.profile("Project Fi");
        assertTrue(fi.rules().isEmpty());
        assertTrue(fi.helpUrl().startsWith("https://"));
        CarrierForwarding.Profile manual = CarrierForwarding.profile("Unknown Co");
        assertTrue(manual.rules().isEmpty() && manual.reset().isEmpty() && manual.helpUrl().isEmpty());
    }

    /**
     * activation fills {number} with the national number. "+1 555 123 4567" becomes 5551234567, so
     * Verizon's "*72{number}" gives *725551234567, while the Tello template "**61*1{number}#" adds
     * its own 1 to give **61*15551234567#.
     */
    @Test public void activationCodesUseTheNationalNumber() {
        CarrierForwarding.Rule all = CarrierForwarding.profile("Verizon").rules().get(1);
        assertEquals("*725551234567", all.activation("+1 555 123 4567"));
        assertEquals("**61*15551234567#", CarrierForwarding.profile("Tello").rules().get(0).activation("(555) 123-4567"));
        // When no national number can be read, activation returns an empty string rather than a
        // code with a partial number.
        assertEquals("", all.activation("+5551234567"));
        // Accepted input: eleven digits with a leading 1 lose that 1, and ten digits are kept
        // after punctuation is stripped. A foreign code, a letter, eleven digits not led by 1, or
        // null all give "".
        assertEquals("5551234567", CarrierForwarding.nationalNumber("15551234567"));
        assertEquals("5551234567", CarrierForwarding.nationalNumber("555.123.4567"));
        assertEquals("", CarrierForwarding.nationalNumber("+44 20 7946 0958"));
        assertEquals("", CarrierForwarding.nationalNumber("555-123-456x"));
        assertEquals("", CarrierForwarding.nationalNumber("25551234567"));
        assertEquals("", CarrierForwarding.nationalNumber(null));
    }

    /**
     * isHostFor(host, brand) holds when the brand is the host itself or runs on its network. The
     * host name is matched loosely against itself ("verizon" with "Verizon"), but in lowercase it
     * does not match the network behind Visible.
     */
    @Test public void knownRetailBrandsAndHosts() {
        assertTrue(CarrierForwarding.isKnownRetail("Verizon"));
        assertTrue(CarrierForwarding.isKnownRetail("cricket"));
        assertTrue(CarrierForwarding.isKnownRetail("Straight Talk"));
        assertTrue(CarrierForwarding.isKnownRetail("googlefi"));
        assertFalse(CarrierForwarding.isKnownRetail("Unknown Co"));

        assertTrue(CarrierForwarding.isHostFor("Verizon", "Visible"));
        assertTrue(CarrierForwarding.isHostFor("verizon", "Verizon"));
        assertTrue(CarrierForwarding.isHostFor("AT&T", "US Mobile Dark Star"));
        assertTrue(CarrierForwarding.isHostFor("T-Mobile", "Google Fi Wireless"));
        assertTrue(CarrierForwarding.isHostFor("US Mobile", "US Mobile Warp"));
        assertFalse(CarrierForwarding.isHostFor("AT&T", "Mint Mobile"));
        assertFalse(CarrierForwarding.isHostFor("Verizon", "US Mobile Light Speed"));
        assertFalse(CarrierForwarding.isHostFor("verizon", "Visible"));
        assertFalse(CarrierForwarding.isHostFor("Sprint", "Boost Mobile"));
    }
}
