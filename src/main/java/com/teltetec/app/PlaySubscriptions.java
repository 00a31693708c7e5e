/*
 * Sells monthly Google Play subscriptions, or in storage mode storage add-ons, and keeps the
 * server in step with what Play reports. Each action runs the same chain: account() asks the
 * server on the io executor whether billing is enabled, connect() readies the shared
 * BillingClient, a Play query runs, and sync() posts owned purchases to the server before
 * entitlements refresh. Every callback returns to the UI thread and is dropped by current() once
 * the session token changes or close() has run. checkoutSession and checkoutAccount allow one
 * checkout at a time and tell the purchase listener which account a new purchase belongs to.
 */
package com.teltetec.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.json.JSONObject;

final class PlaySubscriptions {
    static final List<String> PRODUCTS = Collections.unmodifiableList(Arrays.asList(
        "teltetec_plus", "teltetec_premium", "teltetec_ultimate"));
    static final List<String> STORAGE_PRODUCTS = List.of(
        "teltetec_storage_1gb", "teltetec_storage_5gb", "teltetec_storage_20gb",
        "teltetec_storage_50gb", "teltetec_storage_100gb", "teltetec_storage_1tb");

    /**
     * Field reads and writes happen on the UI thread, because every asynchronous result is posted
     * back through runOnUiThread before it touches state.
     */
    private final MainActivity activity;
    private final Executor io;
    private final List<String> products;
    private final String route;
    private final BillingClient client;
    /**
     * Callers waiting for one in-flight connection attempt; all of them get the same result once
     * setup finishes.
     */
    private final List<Consumer<Boolean>> connectionCallbacks = new ArrayList<>();
    /**
     * True while startConnection is outstanding, so more connect() calls queue instead of starting
     * a second attempt.
     */
    private boolean connecting;
    private boolean closed;
    /**
     * Account a billing flow was launched for; purchaseUpdated reads and clears it to attribute
     * the result.
     */
    private Account checkoutAccount;
    /**
     * Set while checkout is still checking the catalog and purchases, and cleared on failure or
     * launch; a non-null value blocks a second checkout.
     */
    private String checkoutSession;

    PlaySubscriptions(MainActivity activity, Executor io) {
        this(activity, io, false);
    }

    PlaySubscriptions(MainActivity activity, Executor io, boolean storage) {
        // The storage flag picks both the product IDs queried from Play and the server route that
        // verifies them, so both always match.
        products = storage ? STORAGE_PRODUCTS : PRODUCTS;
        route = storage ? "/api/billing/play/storage" : "/api/billing/play";
        this.activity = activity;
        this.io = io;
        // purchaseUpdated is the single purchase listener for every flow this client launches,
        // including ones finished after the user leaves checkout.
        client = BillingClient.newBuilder(activity)
            .setListener(this::purchaseUpdated)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build();
    }

    void close() {
        // Setting closed first makes current() false, so server and Play callbacks still in flight
        // do nothing when they return.
        closed = true;
        connectionCallbacks.clear();
        client.endConnection();
    }

    private boolean current(String session) {
        // A result counts only for the session that started it; after sign-out or an account
        // switch the token differs and the result is discarded.
        return !closed && session != null && session.equals(activity.token);
    }

    private void connect(Consumer<Boolean> callback) {
        // After close the callback is never invoked, so callers must not wait on it.
        if (closed) return;
        // With auto reconnection isReady() is true even when nothing is connected, so the
        // connection state is read instead.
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
                activity.runOnUiThread(() -> finishConnection(result.getResponseCode() == BillingClient.BillingResponseCode.OK));
            }

            @Override
            public void onBillingServiceDisconnected() {
                activity.runOnUiThread(() -> finishConnection(false));
            }
        });
    }

    private void finishConnection(boolean ready) {
        connecting = false;
        // The list is copied before clearing so a callback that calls connect() again queues for a
        // fresh attempt instead of changing the list being walked.
        List<Consumer<Boolean>> callbacks = new ArrayList<>(connectionCallbacks);
        connectionCallbacks.clear();
        // A close that happened during setup turns success into false for every waiter.
        callbacks.forEach(callback -> callback.accept(ready && !closed));
    }

    private void account(String session, Consumer<Account> success, Consumer<String> failure) {
        if (!current(session)) return;
        io.execute(() -> {
            Account result = null;
            // This message is kept only if the request throws; once the server answers, a disabled
            // account or empty account_id gives the unavailable message instead.
            String problem = "Couldn’t check subscription availability. Try again.";
            try {
                JSONObject response = activity.request("GET", route, null, session);
                String id = response.optString("account_id");
                if (response.optBoolean("enabled") && !id.isEmpty()) {
                    // checkout_enabled falls back to enabled, so an older response without it
                    // still allows checkout.
                    result = new Account(session, id,
                        response.optBoolean("checkout_enabled", response.optBoolean("enabled")),
                        response.optString("current_product_id", ""),
                        response.optString("checkout_blocked_reason", ""));
                }
                problem = "Subscriptions are currently unavailable.";
            } catch (Exception ignored) {}
            final Account enabled = result;
            final String reason = problem;
            activity.runOnUiThread(() -> {
                if (!current(session)) return;
                if (enabled == null) {
                    failure.accept(reason);
                    return;
                }
                success.accept(enabled);
            });
        });
    }

    void loadCatalog(Consumer<Catalog> callback) {
        account(activity.token, account -> connect(ready -> {
            if (!current(account.session())) return;
            // The server block is checked before Play readiness, so a blocked account gets the
            // explanation even when Play is down.
            if (!account.checkoutEnabled()) {
                // A blocked reason starting with "existing_paypal" gets the PayPal message; any
                // other reason, including an empty one, gets the generic one.
                callback.accept(new Catalog(Collections.emptyMap(), account.blockedReason().startsWith("existing_paypal")
                    ? "You already have this subscription through PayPal. Manage it before starting a Google Play subscription."
                    : "New subscriptions are not available yet. You can still restore an existing purchase."));
                return;
            }
            if (!ready) {
                callback.accept(new Catalog(Collections.emptyMap(), "Google Play is unavailable. Try again."));
                return;
            }
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String productId : products) {
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
            }
            QueryProductDetailsParams request = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
            client.queryProductDetailsAsync(request, (result, details) -> activity.runOnUiThread(() -> {
                if (!current(account.session())) return;
                Map<String, Offer> offers = new HashMap<>();
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (ProductDetails product : details.getProductDetailsList()) {
                        if (product.getSubscriptionOfferDetails() == null) continue;
                        for (ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails()) {
                            // Only the plain "monthly" base plan counts; promotional offers carry
                            // an offer ID and are skipped.
                            if (!"monthly".equals(offer.getBasePlanId()) || offer.getOfferId() != null) continue;
                            List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                            // Exactly one phase billed every P1M with infinite recurrence is
                            // required, which is why Offer.monthlyPrice can read phase 0 only.
                            if (phases.size() != 1 || !"P1M".equals(phases.get(0).getBillingPeriod())
                                || phases.get(0).getRecurrenceMode() != ProductDetails.RecurrenceMode.INFINITE_RECURRING) {
                                continue;
                            }
                            offers.put(product.getProductId(), new Offer(product, offer));
                            // Only the first matching offer per product is kept.
                            break;
                        }
                    }
                }
                callback.accept(new Catalog(offers, offers.isEmpty()
                    ? "No monthly plans are available from Google Play."
                    : ""));
            }));
        }), message -> callback.accept(new Catalog(Collections.emptyMap(), message)));
    }

    void checkout(String plan) {
        String session = activity.token;
        // Returns silently if signed out, or if a checkout is still checking or a launched flow
        // has not reported back yet.
        if (!current(session) || checkoutSession != null || checkoutAccount != null) return;
        checkoutSession = session;
        // The screen is captured so the purchase check can abandon checkout quietly if the user
        // has navigated away by then.
        String screen = activity.currentScreen;
        loadCatalog(catalog -> {
            if (!session.equals(checkoutSession)) return;
            Offer selected = catalog.offers().get(plan);
            if (selected == null) {
                failCheckout(catalog.message().isEmpty()
                    ? "This plan is unavailable from Google Play."
                    : catalog.message());
                return;
            }
            // The account is fetched again so checkout uses the server state current at this
            // point, not only what the catalog load saw.
            account(session, account -> {
                if (!account.checkoutEnabled()) {
                    failCheckout("New subscriptions are not available yet.");
                    return;
                }
                queryPurchases((purchaseResult, purchases) -> {
                    if (!current(session) || !session.equals(checkoutSession)) return;
                    if (purchaseResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        failCheckout("Couldn’t check existing subscriptions. Try again.");
                        return;
                    }
                    if (!screen.equals(activity.currentScreen)) {
                        checkoutSession = null;
                        return;
                    }
                    Purchase ownedTeltetecPurchase = null;
                    String ownedPlan = null;
                    // Purchases outside this instance's product list are ignored, so a
                    // subscription to another product group does not block the flow.
                    for (Purchase candidate : purchases) {
                        String subscriptionId = candidate.getProducts().stream()
                            .filter(products::contains)
                            .findFirst()
                            .orElse(null);
                        if (subscriptionId == null) continue;
                        if (!belongsTo(candidate, account)) {
                            failCheckout("This Google Play account has a subscription linked to another Teltetec account.");
                            return;
                        }
                        if (candidate.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            failCheckout("Your Google Play payment is pending.");
                            return;
                        }
                        if (candidate.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                        // Already owning the chosen plan means no new flow is needed; the purchase
                        // is sent to the server instead, as a restore would do.
                        if (plan.equals(subscriptionId)) {
                            checkoutSession = null;
                            sync(account, List.of(candidate), true);
                            return;
                        }
                        // Only one acknowledged owned plan can be replaced; a second owned plan or
                        // an unacknowledged one stops checkout.
                        if (ownedTeltetecPurchase != null || !candidate.isAcknowledged()) {
                            failCheckout("Restore or manage your existing subscriptions before changing plans.");
                            return;
                        }
                        ownedTeltetecPurchase = candidate;
                        ownedPlan = subscriptionId;
                    }
                    // A locally known Play plan means an owning purchase is expected on this Play account.
                    String currentProduct = account.currentProduct();
                    // Reference comparison: true only in the non-storage instance, since storage
                    // mode holds STORAGE_PRODUCTS.
                    boolean currentOnPlay = products == PRODUCTS && !activity.currentPlayPlan().isEmpty();
                    if (PlayPurchaseStatus.missingOwnedPurchase(ownedTeltetecPurchase != null,
                            products, currentProduct, currentOnPlay)) {
                        failCheckout("Use the Google Play account that owns your current subscription to change plans.");
                        return;
                    }
                    launch(account, selected, ownedTeltetecPurchase, ownedPlan);
                });
            }, this::failCheckout);
        });
    }

    private void failCheckout(String message) {
        checkoutSession = null;
        if (!closed) activity.toast(message);
    }

    private void launch(Account account, Offer selected, Purchase oldPurchase, String oldPlan) {
        BillingFlowParams.ProductDetailsParams.Builder product = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(selected.product)
            .setOfferToken(selected.details.getOfferToken());
        BillingFlowParams.Builder flow = BillingFlowParams.newBuilder()
            // Server account identifier, used as Play's obfuscated account ID.
            .setObfuscatedAccountId(account.id);
        if (oldPurchase != null) {
            // With an owned plan the flow becomes a plan change: the old product ID and purchase
            // token identify what is replaced, with replacement mode 1 as passed.
            product.setSubscriptionProductReplacementParams(
                BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams.newBuilder()
                    .setOldProductId(oldPlan)
                    .setReplacementMode(1)
                    .build());
            flow.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldPurchase.getPurchaseToken())
                .build());
        }
        // checkoutAccount must be set before launchBillingFlow, because the purchase listener can
        // fire for this flow and needs the account to sync against.
        checkoutSession = null;
        checkoutAccount = account;
        BillingResult result = client.launchBillingFlow(activity,
            flow.setProductDetailsParamsList(Collections.singletonList(product.build())).build());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            checkoutAccount = null;
            if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // Play reports the plan is already owned, so a restore with feedback pushes that
                // purchase to the server.
                restore(true);
            } else {
                activity.toast("Google Play couldn’t start checkout. Try again.");
            }
        }
    }

    private void purchaseUpdated(BillingResult result, List<Purchase> purchases) {
        activity.runOnUiThread(() -> {
            // The checkout account is taken and cleared at once, so only the first update after a
            // launch is tied to it.
            Account checkedOut = checkoutAccount;
            checkoutAccount = null;
            if (closed) return;
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                if (checkedOut != null && current(checkedOut.session())) {
                    sync(checkedOut, purchases, true);
                    return;
                }
                // Purchases with no live checkout (a stale session, or a flow from earlier) are
                // checked through a silent restore under the current session.
                restore(false);
            } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                restore(true);
            } else if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                activity.toast("Google Play couldn’t complete checkout. Try Restore purchases.");
            }
        });
    }

    void accountChanged() {
        checkoutSession = null;
        checkoutAccount = null;
    }

    /**
     * When feedback is false every failure is silent; sync still refreshes entitlements.
     */
    void restore(boolean feedback) {
        String session = activity.token;
        account(session, account -> connect(ready -> {
            if (!current(session)) return;
            if (!ready) {
                if (feedback) activity.toast("Google Play is unavailable. Try again.");
                return;
            }
            queryPurchases((result, purchases) -> {
                if (!current(session)) return;
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    if (feedback) activity.toast("Couldn’t check your Google Play purchases.");
                    return;
                }
                sync(account, purchases, feedback);
            });
        }), message -> {
            if (feedback) activity.toast(message);
        });
    }

    private void queryPurchases(PurchasesResponseListener listener) {
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
            (result, purchases) -> activity.runOnUiThread(() -> listener.onQueryPurchasesResponse(result, purchases)));
    }

    private static boolean belongsTo(Purchase purchase, Account account) {
        return purchase.getAccountIdentifiers() != null
            && Objects.equals(purchase.getAccountIdentifiers().getObfuscatedAccountId(), account.id);
    }

    /**
     * Network posts run on the io executor, one per owned purchase, and the summary is shown back
     * on the UI thread.
     */
    private void sync(Account account, List<Purchase> candidates, boolean feedback) {
        if (!current(account.session())) return;
        io.execute(() -> {
            boolean activation = false;
            boolean failed = false;
            boolean pending = false;
            for (Purchase purchase : candidates) {
                // Purchases for another account or for products outside this instance are skipped
                // without counting as failures.
                if (!belongsTo(purchase, account)
                    || purchase.getProducts().stream().noneMatch(products::contains)) continue;
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    pending = true;
                    continue;
                }
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                try {
                    JSONObject response = activity.request("POST", route,
                        new JSONObject().put("purchase_token", purchase.getPurchaseToken()), account.session());
                    // Flags are ORed across purchases, so one confirmed purchase marks the run as
                    // activated even if another fails.
                    activation |= PlayPurchaseStatus.confirmed(response);
                    pending |= "pending".equals(response.optString("result"));
                    failed |= PlayPurchaseStatus.failed(response);
                } catch (Exception e) {
                    failed = true;
                }
            }
            final boolean finalActivation = activation;
            final boolean finalFailed = failed;
            final boolean finalPending = pending;
            // Priority is activation, then failure, then pending: one confirmed plus one failed
            // purchase reports "Your subscription is active.".
            final String message = finalActivation ? "Your subscription is active."
                : finalFailed ? "Payment verification couldn’t finish. Try Restore purchases."
                : finalPending ? "Your Google Play payment is pending."
                : "No active purchases found for this Teltetec account.";
            activity.runOnUiThread(() -> {
                if (!current(account.session())) return;
                // Entitlements refresh even without feedback, so a silent restore still updates
                // the UI.
                activity.refreshEntitlements();
                if (feedback) activity.toast(message);
            });
        });
    }

    void manage() {
        String plan = activity.currentPlayPlan();
        // Builds a product ID from the current Play plan, e.g. "plus" gives "teltetec_plus";
        // storage mode or no plan gives an empty string.
        String product = products == PRODUCTS && !plan.isEmpty() ? "teltetec_" + plan : "";
        // An ID not in the list falls back to the general subscriptions page instead of a product
        // link.
        String url = products.contains(product)
            ? "https://play.google.com/store/account/subscriptions?sku="
                + Uri.encode(product) + "&package=" + Uri.encode(activity.getPackageName())
            : "https://play.google.com/store/account/subscriptions";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            activity.toast("Open Google Play and choose Payments & subscriptions.");
        }
    }

    private record Account(String session, String id, boolean checkoutEnabled,
                           String currentProduct, String blockedReason) {}

    record Catalog(Map<String, Offer> offers, String message) {}

    record Offer(ProductDetails product, ProductDetails.SubscriptionOfferDetails details) {
        /**
         * Safe to read phase 0 because loadCatalog keeps only offers with exactly one pricing
         * phase.
         */
        String monthlyPrice() {
            return details.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        }
    }
}
