/*
 * Sells one-time Google Play packs of AI minutes, built like PlaySubscriptions: account() asks
 * the server (GET /api/billing/play/ai) whether purchases are enabled, connect() readies the
 * shared BillingClient with one queued attempt, a Play query runs, and sync() posts owned
 * purchases to the server, consuming each one the server confirmed so it can be bought again.
 * Every callback returns to the UI thread and is dropped by current() once the session token
 * changes or close() has run.
 */
package com.teltetec.app;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Three entry points, catalog, buy and restore, each resolve the server account for the current
 * token through account() and then wait on connect(). purchaseUpdated is the Play listener that
 * finishes a launched flow, and sync is shared by that listener and by restores. Two fields guard
 * checkout: checkoutSession while a buy is being checked, and checkoutAccount from launch until
 * the listener fires. Both are compared with the current token, so they never block a different
 * session. io runs only the server requests; callbacks touch the fields after switching to the UI
 * thread.
 */
final class TeltetecAiTopups {
    /**
     * Only these one-time products are queried, and sync ignores any purchase whose products
     * include none of them.
     */
    static final List<String> IDS = List.of(
        "teltetec_ai_minutes_10", "teltetec_ai_minutes_25", "teltetec_ai_minutes_60");
    /**
     * GET on this route reports whether packs are enabled; POST verifies one purchase token.
     */
    private static final String ROUTE = "/api/billing/play/ai";

    private final MainActivity activity;
    private final Executor io;
    private final BillingClient client;
    /**
     * Callers waiting on a single startConnection; connecting stops a second start while one is in
     * flight.
     */
    private final List<Consumer<Boolean>> connectionCallbacks = new ArrayList<>();
    private boolean connecting;
    /**
     * Once set, current() is false, so every pending callback does nothing and connect returns at
     * once.
     */
    private boolean closed;
    /** Account a billing flow was launched for; purchaseUpdated takes and clears it. */
    private Account checkoutAccount;
    /** Set while a purchase is being checked before launch; blocks a second one. */
    private String checkoutSession;

    TeltetecAiTopups(MainActivity activity, Executor io) {
        this.activity = activity;
        this.io = io;
        // purchaseUpdated receives every purchase result. Pending one-time purchases are enabled
        // so a PENDING state can reach sync.
        client = BillingClient.newBuilder(activity)
            .setListener(this::purchaseUpdated)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build();
    }

    /**
     * Waiting connect callbacks are discarded without being called.
     */
    void close() {
        closed = true;
        connectionCallbacks.clear();
        client.endConnection();
    }

    /**
     * A null session never matches, so once signed out every callback that checks this returns
     * early.
     */
    private boolean current(String session) {
        return !closed && session != null && session.equals(activity.token);
    }

    /**
     * For two calls made before setup finishes, the first queues and starts the connection and the
     * second only queues; both then get the same result.
     */
    private void connect(Consumer<Boolean> callback) {
        if (closed) return;
        // isReady() is true under auto reconnection even when not connected.
        if (client.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
            callback.accept(true);
            return;
        }
        connectionCallbacks.add(callback);
        if (connecting) return;
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Only an OK response code counts as ready; either way the result is handled on
                // the UI thread.
                activity.runOnUiThread(() -> finishConnection(result.getResponseCode() == BillingClient.BillingResponseCode.OK));
            }

            @Override
            public void onBillingServiceDisconnected() {
                // If this fires after setup has finished, the list is already empty and the only
                // effect is resetting connecting.
                activity.runOnUiThread(() -> finishConnection(false));
            }
        });
    }

    private void finishConnection(boolean ready) {
        connecting = false;
        // Copying before clearing means a callback that calls connect again queues for a new
        // attempt instead of joining this one.
        List<Consumer<Boolean>> callbacks = new ArrayList<>(connectionCallbacks);
        connectionCallbacks.clear();
        // ready is forced to false if close ran while the connection was being set up.
        callbacks.forEach(callback -> callback.accept(ready && !closed));
    }

    private void account(String session, Consumer<Account> success, Consumer<String> failure) {
        if (!current(session)) return;
        io.execute(() -> {
            Account result = null;
            // Starts as the network-error text and is replaced once any response arrives. A reply
            // without enabled or without account_id therefore reports the feature as unavailable.
            String problem = "Couldn’t check AI minute purchases. Try again.";
            try {
                JSONObject response = activity.request("GET", ROUTE, null, session);
                String id = response.optString("account_id");
                if (response.optBoolean("enabled") && !id.isEmpty()) {
                    // A missing checkout_enabled falls back to enabled, which is true on this
                    // branch, so only an explicit false turns checkout off.
                    result = new Account(session, id,
                        response.optBoolean("checkout_enabled", response.optBoolean("enabled")));
                }
                problem = "AI minute purchases are currently unavailable.";
            } catch (Exception ignored) {}
            final Account enabled = result;
            final String reason = problem;
            activity.runOnUiThread(() -> {
                // After sign-out, a token change or close, neither callback runs.
                if (!current(session)) return;
                if (enabled == null) failure.accept(reason);
                else success.accept(enabled);
            });
        });
    }

    void catalog(Consumer<Catalog> callback) {
        account(activity.token, account -> connect(ready -> {
            if (!current(account.session())) return;
            // Checked before Play readiness, so this message wins even when Play is down.
            if (!account.checkoutEnabled()) {
                callback.accept(new Catalog(Collections.emptyMap(),
                    "New AI minute purchases are not available yet. You can still check pending purchases."));
                return;
            }
            if (!ready) {
                callback.accept(new Catalog(Collections.emptyMap(), "Google Play is unavailable. Try again."));
                return;
            }
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String productId : IDS) {
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
            }
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build(),
                (result, details) -> activity.runOnUiThread(() -> {
                    if (!current(account.session())) return;
                    Map<String, Offer> offers = new HashMap<>();
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (ProductDetails product : details.getProductDetailsList()) {
                            // Only products with one-time offer details become offers. A failed
                            // query gives an empty map and the no-packs message.
                            if (product.getOneTimePurchaseOfferDetails() != null) offers.put(product.getProductId(), new Offer(product));
                        }
                    }
                    callback.accept(new Catalog(offers, offers.isEmpty()
                        ? "No AI minute packs are available from Google Play." : ""));
                }));
        }), message -> callback.accept(new Catalog(Collections.emptyMap(), message)));
    }

    void buy(Offer offer) {
        String session = activity.token;
        // Only a checkout of this session blocks; one left from a signed-out session does not.
        if (!current(session) || session.equals(checkoutSession)
            || (checkoutAccount != null && session.equals(checkoutAccount.session()))) return;
        // Set before the async checks so a second tap returns early; failCheckout or a successful
        // launch clears it.
        checkoutSession = session;
        account(session, account -> connect(ready -> {
            // Dropped if the session changed or checkoutSession no longer names this session.
            if (!current(session) || !session.equals(checkoutSession)) return;
            if (!account.checkoutEnabled()) {
                failCheckout("New AI minute purchases are not available yet.");
                return;
            }
            if (!ready) {
                failCheckout("Google Play is unavailable. Try again.");
                return;
            }
            // The guard moves from checkoutSession to checkoutAccount, which purchaseUpdated takes
            // and clears.
            checkoutSession = null;
            checkoutAccount = account;
            BillingResult result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                // Server account identifier, used as Play's obfuscated account ID.
                .setObfuscatedAccountId(account.id())
                .setProductDetailsParamsList(List.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(offer.product())
                    .setOfferToken(offer.product().getOneTimePurchaseOfferDetails().getOfferToken())
                    .build()))
                .build());
            // When the launch does not return OK, the listener gets no flow from this buy, so the
            // guard is cleared here.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                checkoutAccount = null;
                // An unconsumed earlier pack blocks a new one; restoring syncs and consumes it.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) restore(true);
                else activity.toast("Google Play couldn’t start checkout. Try again.");
            }
        }), this::failCheckout);
    }

    /**
     * The guard is always cleared; the toast is skipped after close.
     */
    private void failCheckout(String message) {
        checkoutSession = null;
        if (!closed) activity.toast(message);
    }

    /**
     * The listener can also report purchases that buy did not launch. Then checkoutAccount is null
     * and restore(false) syncs them silently.
     */
    private void purchaseUpdated(BillingResult result, List<Purchase> purchases) {
        activity.runOnUiThread(() -> {
            // Taken and cleared before the closed check, so a closed instance does not keep it.
            Account checkedOut = checkoutAccount;
            checkoutAccount = null;
            if (closed) return;
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                if (checkedOut != null && current(checkedOut.session())) sync(checkedOut, purchases, true);
                else restore(false);
            } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                restore(true);
            } else if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                activity.toast("Google Play couldn’t complete checkout. Try Check Pending Purchases.");
            }
        });
    }

    /**
     * The public entry point always reports its outcome.
     */
    void restore() {
        restore(true);
    }

    /** When feedback is false every failure is silent; sync still refreshes entitlements. */
    private void restore(boolean feedback) {
        String session = activity.token;
        // Queries every owned in-app purchase, not only the latest flow, so packs that were
        // confirmed but never consumed are found again.
        account(session, account -> connect(ready -> {
            if (!current(session)) return;
            if (!ready) {
                if (feedback) activity.toast("Google Play is unavailable. Try again.");
                return;
            }
            client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> activity.runOnUiThread(() -> {
                    if (!current(session)) return;
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        if (feedback) activity.toast("Couldn’t check your Google Play purchases.");
                        return;
                    }
                    sync(account, purchases, feedback);
                }));
        }), message -> {
            if (feedback) activity.toast(message);
        });
    }

    /**
     * Purchases without account identifiers, or made for another server account, are skipped and
     * never posted.
     */
    private static boolean belongsTo(Purchase purchase, Account account) {
        return purchase.getAccountIdentifiers() != null
            && Objects.equals(purchase.getAccountIdentifiers().getObfuscatedAccountId(), account.id());
    }

    /** Posts each owned pack on io, then consumes on the UI thread the ones the server confirmed. */
    private void sync(Account account, List<Purchase> candidates, boolean feedback) {
        if (!current(account.session())) return;
        io.execute(() -> {
            List<String> confirmed = new ArrayList<>();
            boolean failed = false;
            boolean pending = false;
            for (Purchase purchase : candidates) {
                // Takes the first of the purchase's products that is one of IDS.
                String product = purchase.getProducts().stream().filter(IDS::contains).findFirst().orElse(null);
                if (product == null || !belongsTo(purchase, account)) continue;
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    pending = true;
                    continue;
                }
                // States other than PENDING and PURCHASED are skipped without a post.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                try {
                    // Posts one at a time on io; an exception for one purchase marks failed and
                    // the loop moves on to the next.
                    JSONObject response = activity.request("POST", ROUTE, new JSONObject()
                        .put("purchase_token", purchase.getPurchaseToken())
                        .put("product_id", product), account.session());
                    if (PlayPurchaseStatus.confirmed(response)) confirmed.add(purchase.getPurchaseToken());
                    // A server result of "pending" also counts as pending, alongside Play's own
                    // PENDING state.
                    pending |= "pending".equals(response.optString("result"));
                    failed |= PlayPurchaseStatus.failed(response);
                } catch (Exception e) {
                    failed = true;
                }
            }
            // Priority: any confirmation wins, then failure, then pending, else nothing found. One
            // confirmed and one failed purchase give "Your AI minutes were added."
            final String message = !confirmed.isEmpty() ? "Your AI minutes were added."
                : failed ? "Payment verification couldn’t finish. Try Check Pending Purchases."
                : pending ? "Your Google Play payment is pending."
                : "No AI minute purchases found for this Teltetec account.";
            activity.runOnUiThread(() -> {
                if (!current(account.session())) return;
                // A pack left unconsumed after a failure is posted and consumed again by the next restore.
                for (String token : confirmed) {
                    // The consume result is ignored.
                    client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), (result, consumed) -> {});
                }
                // Runs even when nothing was confirmed and when feedback is false.
                activity.refreshEntitlements();
                if (feedback) activity.toast(message);
            });
        });
    }

    private record Account(String session, String id, boolean checkoutEnabled) {}

    /**
     * An empty message means offers came from Play; otherwise offers is empty and message says
     * why.
     */
    record Catalog(Map<String, Offer> offers, String message) {}

    /**
     * buy takes the offer token from the wrapped product's one-time offer details.
     */
    record Offer(ProductDetails product) {
        /** Safe because catalog keeps only products with one-time offer details. */
        String price() {
            return product.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
    }
}
