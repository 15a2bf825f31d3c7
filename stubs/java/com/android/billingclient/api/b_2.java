/*
 * Stand-in for the Play Billing Library's client (BillingClientImpl, R8 name b_2) and for the Play billing
 * service it binds to. The service answers unpaid: its catalogue holds only the products that a test's own
 * addProduct call lists, the user owns nothing, and the purchase screen ends in "user canceled" unless a
 * test's own scriptPurchase call chose a purchase for that product.
 */
package com.android.billingclient.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class b_2 extends a_2 {
    // The service: product listings by id, owned purchases, scripted purchase states by product id,
    // and the order the purchase screen settles.
    private static final Map<String, SkuDetails> catalogue = new HashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final Map<String, Integer> scripted = new HashMap<>();
    private static b_2 orderClient;
    private static String orderSku;
    private static String orderAccount;
    private static final ExecutorService worker = Executors.newCachedThreadPool();

    /** Library version. */
    public final String b = "5.2";
    /** Main-thread handler. */
    public final Handler c;
    /** Application context. */
    public final Context e;
    // Features the service reported: h subscriptions, j extra params, k acknowledge and pending
    // purchases, m offer tokens, n product package names, o several products, p product offers;
    // q pending purchases enabled, r alternative billing.
    public boolean h, j, k, m, n, o, p, q, r;
    public final w0.f_2 listener;
    private volatile boolean connected;

    public b_2(boolean enablePendingPurchases, Context context, w0.f_2 listener) {
        c = new Handler(Looper.getMainLooper());
        e = context.getApplicationContext();
        q = enablePendingPurchases;
        this.listener = listener;
    }

    /** Lists an in-app product in the service's catalogue. */
    public static synchronized void addProduct(String productId, String title) {
        try {
            catalogue.put(productId, new SkuDetails(new JSONObject().put("productId", productId)
                    .put("type", "inapp").put("title", title).toString()));
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** The next purchase screen for the product buys it: completed, or pending (purchaseState 4). */
    public static synchronized void scriptPurchase(String productId, boolean pending) {
        scripted.put(productId, pending ? 4 : 0);
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        scripted.clear();
        orderClient = null;
    }

    @Override
    public void a() {
        connected = false;
    }

    @Override
    public boolean b() {
        return connected;
    }

    @Override
    public Purchase.a_2 c() {
        if (!connected) {
            return new Purchase.a_2(w0.k_2.j, null);
        }
        synchronized (b_2.class) {
            return new Purchase.a_2(w0.k_2.i, new ArrayList<>(owned));
        }
    }

    @Override
    public void d(final w0.b_2 stateListener) {
        h = j = k = m = n = o = p = true;
        connected = true;
        c.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(w0.k_2.i);
            }
        });
    }

    /** Handler for timeouts: the calling thread's looper, else the main one. */
    public Handler e() {
        Looper looper = Looper.myLooper();
        return looper == null ? c : new Handler(looper);
    }

    /** Result of a call that could not be started. */
    public w0.c_2 f() {
        return connected ? w0.k_2.a(6, "The call could not be started.") : w0.k_2.j;
    }

    /** Runs the call on a worker; onTimeout runs when it is not done by 95% of the timeout. Null when not started. */
    public <T> Future<T> g(Callable<T> call, long timeoutMillis, final Runnable onTimeout, Handler handler) {
        final Future<T> future;
        try {
            future = worker.submit(call);
        } catch (RuntimeException ex) {
            return null;
        }
        if (onTimeout != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!future.isDone()) {
                        future.cancel(true);
                        onTimeout.run();
                    }
                }
            }, (long) (timeoutMillis * 0.95));
        }
        return future;
    }

    /** The listings of those ids that the catalogue holds with that type. */
    public List<SkuDetails> skuDetails(String type, List<w0.l_2> ids) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (b_2.class) {
            for (w0.l_2 id : ids) {
                SkuDetails details = catalogue.get(id.a);
                if (details != null && details.a().equals(type)) {
                    found.add(details);
                }
            }
        }
        return found;
    }

    /** Opens an order for the purchase screen: 4 for a product not listed, 7 for one already owned. */
    public Bundle buyIntent(String sku, String type, Bundle extras) {
        Bundle answer = new Bundle();
        synchronized (b_2.class) {
            SkuDetails details = catalogue.get(sku);
            if (details == null || !details.a().equals(type)) {
                answer.putInt("RESPONSE_CODE", 4);
                return answer;
            }
            for (Purchase purchase : owned) {
                if (sku.equals(purchase.c.optString("productId"))) {
                    answer.putInt("RESPONSE_CODE", 7);
                    return answer;
                }
            }
            orderClient = this;
            orderSku = sku;
            orderAccount = extras != null ? extras.getString("accountId") : null;
        }
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(e, 0, new Intent(e, ProxyBillingActivity.class), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** The purchase screen's outcome: the scripted purchase, else "user canceled". */
    static void settleOrder() {
        b_2 client;
        w0.c_2 result = w0.k_2.a(1, "The user canceled.");
        List<Purchase> bought = null;
        synchronized (b_2.class) {
            client = orderClient;
            orderClient = null;
            if (client == null) {
                return;
            }
            Integer state = scripted.remove(orderSku);
            if (state != null) {
                try {
                    Purchase purchase = new Purchase(new JSONObject().put("orderId", UUID.randomUUID().toString())
                            .put("packageName", client.e.getPackageName()).put("productId", orderSku)
                            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", state)
                            .put("purchaseToken", UUID.randomUUID().toString()).put("acknowledged", false)
                            .putOpt("obfuscatedAccountId", orderAccount).toString());
                    owned.add(purchase);
                    bought = Collections.singletonList(purchase);
                    result = w0.k_2.i;
                } catch (JSONException ex) {
                    result = w0.k_2.a(6, ex.getMessage());
                }
            }
        }
        client.listener.onPurchasesUpdated(result, bought);
    }

    /** Acknowledges an owned, completed purchase; 8 when there is none with that token. */
    public w0.c_2 acknowledge(String token) {
        synchronized (b_2.class) {
            for (int i = 0; i < owned.size(); i++) {
                Purchase purchase = owned.get(i);
                if (purchase.b().equals(token) && purchase.a() == 1) {
                    try {
                        owned.set(i, new Purchase(new JSONObject(purchase.c.toString()).put("acknowledged", true).toString()));
                    } catch (JSONException ex) {
                        return w0.k_2.a(6, ex.getMessage());
                    }
                    return w0.k_2.i;
                }
            }
        }
        return w0.k_2.a(8, "The user does not own this purchase.");
    }

    /** Consumes an owned, completed purchase, so the product can be bought again; 8 when there is none. */
    public w0.c_2 consume(String token) {
        synchronized (b_2.class) {
            for (Purchase purchase : owned) {
                if (purchase.b().equals(token) && purchase.a() == 1) {
                    owned.remove(purchase);
                    return w0.k_2.i;
                }
            }
        }
        return w0.k_2.a(8, "The user does not own this purchase.");
    }
}
