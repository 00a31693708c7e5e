/* PLACEHOLDER: Google Play AI minute top-ups (issue 5) replace this file. */
package com.teltetec.app;

import com.android.billingclient.api.ProductDetails;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

final class TeltetecAiTopups {
    static final List<String> IDS = List.of("teltetec_ai_minutes_10", "teltetec_ai_minutes_25", "teltetec_ai_minutes_60");
    TeltetecAiTopups(MainActivity activity, Executor io) {}
    record Offer(ProductDetails product) { String price() { return ""; } }
    record Catalog(Map<String, Offer> offers, String message) {}
    void catalog(Consumer<Catalog> callback) { callback.accept(new Catalog(Map.of(), "Google Play is unavailable.")); }
    void buy(Offer offer) {}
    void restore() {}
    void close() {}
}
