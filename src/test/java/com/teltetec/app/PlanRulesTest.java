// Rules of plan purchases and plan pages: PlayPurchaseStatus sync results and PlanFeatureRow rows.
package com.teltetec.app;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Checks the plan rules on their own, with no activity or backend: parsed JSON goes straight into
 * PlayPurchaseStatus and PlanFeatureRow, and each result is compared with a fixed expectation.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanRulesTest {
    /**
     * Uses org.json's lenient parser, so the unquoted keys and single-quoted strings in these
     * fixtures parse.
     */
    static JSONObject json(String s) throws Exception { return new JSONObject(s); }

    @Test public void purchaseSyncResults() throws Exception {
        JSONObject active = json("{result:'active',entitlement:{plan:'plus'}}");
        JSONObject synced = json("{result:'already_synced',entitlement:{}}");
        JSONObject bare = json("{result:'active'}");
        JSONObject pending = json("{result:'pending'}");
        JSONObject disabled = json("{result:'active',entitlement:{},enabled:false}");
        // Each sync answer is checked on both predicates, because they are not opposites: the
        // pending answer below is neither confirmed nor failed, so callers get three outcomes, not
        // two.
        assertTrue(PlayPurchaseStatus.confirmed(active) && !PlayPurchaseStatus.failed(active));
        assertTrue(PlayPurchaseStatus.confirmed(synced) && !PlayPurchaseStatus.failed(synced));
        // An active result that carries no entitlement object counts as failed, not as confirmed.
        assertTrue(!PlayPurchaseStatus.confirmed(bare) && PlayPurchaseStatus.failed(bare));
        assertTrue(!PlayPurchaseStatus.confirmed(pending) && !PlayPurchaseStatus.failed(pending));
        // An explicit enabled:false makes an otherwise active answer with an entitlement fail.
        assertTrue(PlayPurchaseStatus.failed(disabled));
        assertTrue(PlayPurchaseStatus.failed(json("{result:'error',entitlement:{}}")));

        List<String> owned = Arrays.asList("plus_monthly");
        // The four cases vary the first flag, the product and the last flag. An owned product is
        // reported missing while the first flag is false. A product that is not in the owned list
        // is reported only when the last flag is true. Once the first flag is true, nothing is
        // reported.
        assertTrue(PlayPurchaseStatus.missingOwnedPurchase(false, owned, "plus_monthly", false));
        assertTrue(PlayPurchaseStatus.missingOwnedPurchase(false, owned, "premium_monthly", true));
        assertFalse(PlayPurchaseStatus.missingOwnedPurchase(false, owned, "premium_monthly", false));
        assertFalse(PlayPurchaseStatus.missingOwnedPurchase(true, owned, "plus_monthly", true));
    }

    /**
     * Builds a row from the feature JSON and the account JSON and checks its highlight flag. The
     * row text is the assertion message, so a failure names the row. The text is returned for the
     * caller's exact comparison.
     */
    static String row(String feature, String me, boolean highlighted) throws Exception {
        PlanFeatureRow row = PlanFeatureRow.from(json(feature), json(me));
        assertEquals(row.text, highlighted, row.highlighted);
        return row.text;
    }

    @Test public void featureRows() throws Exception {
        // A row reads as marker, label and an optional note after a bullet. A planned status wins
        // over owner access, so this row shows in development and is not highlighted.
        assertEquals("◷  AI answering  •  In development",
            row("{id:'advanced_ai',label:'AI answering',status:'planned',enabled:true}", "{owner:true}", false));
        // Without a label, the advanced_ai id gets its full label. Owner access and an unlimited
        // AI answering add-on each give the highlighted unlimited note.
        assertEquals("✓  AI answering and assistance  •  Unlimited owner allowance",
            row("{id:'advanced_ai'}", "{owner:true}", true));
        assertEquals("✓  AI answering and assistance  •  Unlimited owner allowance",
            row("{id:'advanced_ai'}", "{addons:{ai_answering:{unlimited:true}}}", true));
        assertEquals("＋  AI answering and assistance  •  Separate AI minutes",
            row("{id:'advanced_ai',enabled:true}", "{addons:{ai_answering:{unlimited:false}}}", false));
        assertEquals("＋  Cloud storage  •  Separate add-on",
            row("{id:'storage',label:'Cloud storage',status:'separate_addon',enabled:true}", "{owner:true}", false));
        assertEquals("✓  Transcripts", row("{id:'transcripts',label:'Transcripts',enabled:true}", "{}", true));
        // Without enabled:true the row is not included, and an unlabelled feature shows its id as
        // its label. With no id either, the label falls back to the word Feature.
        assertEquals("○  transcripts  •  Not included in this plan", row("{id:'transcripts'}", "{}", false));
        assertEquals("○  Feature  •  Not included in this plan", row("{}", "{}", false));
    }
}
