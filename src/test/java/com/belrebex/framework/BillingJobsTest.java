/*
 * Drives the billing services end to end under Robolectric. Each test starts MainActivity signed
 * in or not, makes requests through getBilling(), and checks the engine calls Engine recorded,
 * their arguments and the notifications shown. Helpers poll with Engine.runUntil for an expected
 * call count, and settle drains both the main looper and billing.mTaskRunner.
 * ShadowFeralGoogleBillingServices.acceptPurchases decides whether the engine accepts a purchase.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;
import com.belrebex.framework.engine.Engine;
import com.belrebex.framework.engine.ShadowFeralGoogleBillingServices;
import com.belrebex.tropico3demo.MainActivity;

import app.auth.GoogleAccounts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The billing jobs the engine starts through getBilling(), against the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {
    private static final String PACK = "expansion_pack";
    private static final String COINS = "coins_100";

    private MainActivity activity;
    private FeralGoogleBillingServices billing;

    @Before
    public void setUp() throws Exception {
        // Static state shared across tests is put back here, including acceptPurchases, which some
        // tests turn off.
        Engine.reset();
        b_2.reset();
        ShadowFeralGoogleBillingServices.acceptPurchases = true;
        // The game's data file is there, so Play services start.
        Engine.installDataFile();
    }

    @After
    public void tearDown() {
        // Ends the connection, so this test's billing polls nothing in the next test.
        if (billing != null) {
            billing.disconnect();
        }
    }

    /** Starts the game signed in to Play services through the sign-in stand-in, or with sign-in off. */
    private void start(boolean signedIn) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Signed in: an account of the sign-in type is added and the sign-in screen is created
        // before the game starts. Otherwise the UseGoogleSignIn preference is turned off.
        if (signedIn) {
            shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", GoogleAccounts.ACCOUNT_TYPE));
            Robolectric.buildActivity(GoogleAccounts.ScreenActivity.class, GoogleAccounts.signInIntent(app)).create();
        } else {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("UseGoogleSignIn", false).commit();
        }
        // setup() carries the activity through resume, which starts the purchase refresh awaited
        // below.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        billing = activity.getBilling();
        // On resume the purchases are refreshed, which lists the products first.
        until(() -> Engine.count("nativeProductDetails") > 0);
        // Settling after the first product listing lets the rest of the startup work finish before
        // a test begins counting calls.
        settle();
    }

    private static void until(BooleanSupplier done) {
        // The failure message lists every engine call, to show what happened before the timeout.
        assertTrue("timed out; engine calls: " + Engine.calls(), Engine.runUntil(done));
    }

    /** Lets the main thread and the billing queue run until nothing is left to do. */
    private void settle() throws InterruptedException {
        // Three rounds, since work on one side can queue more on the other. Each round idles the
        // main looper, waits up to ten seconds for the billing runner to run a posted latch task,
        // then pauses briefly.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch flushed = new CountDownLatch(1);
            billing.mTaskRunner.execute(flushed::countDown);
            assertTrue(flushed.await(10, TimeUnit.SECONDS));
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine asks for a product; the user finishes the stand-in's purchase screen. */
    private void buy(String sku) throws InterruptedException {
        billing.requestPurchase(sku);
        // One-element array so the lambda can hand back the intent it saw.
        final Intent[] screen = new Intent[1];
        // Polls until requestPurchase has started an activity, then checks that it is the billing
        // library's proxy screen.
        until(() -> (screen[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ProxyBillingActivity.class.getName(), screen[0].getComponent().getClassName());
        // Setting up the proxy activity with the captured intent runs the purchase flow to its
        // end.
        Robolectric.buildActivity(ProxyBillingActivity.class, screen[0]).setup();
    }

    private int results() {
        // Each finished purchase request ends in one nativeRequestPurchaseCompleted call, so this
        // count is the number of finished requests.
        return Engine.count("nativeRequestPurchaseCompleted");
    }

    /** Each notification as "title: body". */
    private List<String> notifications() {
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Title and text are read from the notification extras, so a mismatch in either shows
            // in the list comparison.
            shown.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        return shown;
    }

    private static Purchase granted(Object[] call) {
        // Argument 1 of nativeProcessPurchaseItems is the purchase array; exactly one purchase is
        // expected, and its c() must be true.
        Purchase[] items = (Purchase[]) call[1];
        assertEquals(1, items.length);
        assertTrue(items[0].c());
        return items[0];
    }

    @Test
    public void productListHoldsTheListedProductsOnly() throws Exception {
        b_2.addProduct(PACK, "Expansion pack");
        start(false);
        // Counted before the refresh, since the start already listed products once.
        int before = Engine.count("nativeProductDetails");
        billing.refreshInAppProductsList();
        until(() -> Engine.count("nativeProductDetails") > before);
        SkuDetails[] details = (SkuDetails[]) Engine.last("nativeProductDetails")[0];
        // Only the one added product comes back, though MainActivity also lists coins_100.
        assertEquals(1, details.length);
        assertEquals(PACK, details[0].b.optString("productId"));
        assertEquals("Expansion pack", details[0].b.optString("title"));
    }

    @Test
    public void refreshGrantsOwnedPurchasesAndHasTheRestAcknowledged() throws Exception {
        b_2.addProduct(PACK, "Expansion pack");
        start(true);
        // Unpaid: nothing owned, so the start's refresh grants nothing and asks for nothing.
        assertEquals(0, Engine.count("nativeProcessPurchaseItems"));
        assertEquals(0, Engine.count("nativeAcknowledgePurchase"));
        // Bought while the engine refused it: owned but not acknowledged.
        ShadowFeralGoogleBillingServices.acceptPurchases = false;
        b_2.scriptPurchase(PACK, false);
        buy(PACK);
        until(() -> results() == 1);
        ShadowFeralGoogleBillingServices.acceptPurchases = true;
        // With acceptPurchases back on, this refresh finds the owned purchase and the engine takes
        // it, so the second result carries 0 and the product.
        billing.refreshInAppPurchases();
        until(() -> results() == 2);
        assertEquals(2, Engine.count("nativeAcknowledgePurchase"));
        assertArrayEquals(new Object[]{0, PACK}, Engine.last("nativeRequestPurchaseCompleted"));
        // Now acknowledged, the next refresh grants it as restored.
        int before = Engine.count("nativeProcessPurchaseItems");
        billing.refreshInAppPurchases();
        until(() -> Engine.count("nativeProcessPurchaseItems") > before);
        Object[] restored = Engine.last("nativeProcessPurchaseItems");
        // Arguments 0 and 2 are both true for this restored grant, where the refused case gets
        // false, null, false.
        assertEquals(true, restored[0]);
        assertEquals(PACK, granted(restored).c.optString("productId"));
        assertEquals(true, restored[2]);
    }

    @Test
    public void purchaseScreenEndsCanceledUnlessScripted() throws Exception {
        b_2.addProduct(PACK, "Expansion pack");
        start(true);
        // Signing in sends a non-null account ID to the engine before any purchase.
        assertNotNull(Engine.last("nativeSetObfuscatedAccountID")[0]);
        buy(PACK);
        until(() -> results() == 1);
        // Without a scripted outcome the screen ends with result 3, nothing is acknowledged and no
        // notification shows.
        assertArrayEquals(new Object[]{3, PACK}, Engine.last("nativeRequestPurchaseCompleted"));
        assertEquals(0, Engine.count("nativeAcknowledgePurchase"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void scriptedPurchaseIsGrantedAcknowledgedAndConsumed() throws Exception {
        b_2.addProduct(COINS, "100 coins");
        start(true);
        b_2.scriptPurchase(COINS, false);
        buy(COINS);
        until(() -> results() == 1);
        assertArrayEquals(new Object[]{0, COINS}, Engine.last("nativeRequestPurchaseCompleted"));
        // The granted purchase carries the same account ID the engine was given at start.
        Purchase purchase = granted(Engine.last("nativeProcessPurchaseItems"));
        assertEquals(Engine.last("nativeSetObfuscatedAccountID")[0], purchase.c.optString("obfuscatedAccountId"));
        assertEquals(List.of("Purchase complete: Your purchase of 100 coins is complete."), notifications());

        // Even with a null second argument the owned purchase is found: the completion reports its
        // b() and true.
        billing.consumePurchase(COINS, null);
        until(() -> Engine.count("nativeConsumePurchaseCompleted") == 1);
        assertArrayEquals(new Object[]{COINS, purchase.b(), true}, Engine.last("nativeConsumePurchaseCompleted"));
        // Consumed, it can be bought again.
        b_2.scriptPurchase(COINS, false);
        buy(COINS);
        until(() -> results() == 2);
        assertArrayEquals(new Object[]{0, COINS}, Engine.last("nativeRequestPurchaseCompleted"));
    }

    @Test
    public void refusedPurchaseFailsWithResult8AndIsNotGranted() throws Exception {
        b_2.addProduct(PACK, "Expansion pack");
        start(true);
        ShadowFeralGoogleBillingServices.acceptPurchases = false;
        b_2.scriptPurchase(PACK, false);
        buy(PACK);
        until(() -> results() == 1);
        // Settling lets the work that follows the result, such as the notification, finish before
        // the checks.
        settle();
        // A refused purchase reports 8, and the process call gets false, null, false, so nothing
        // is granted.
        assertArrayEquals(new Object[]{8, PACK}, Engine.last("nativeRequestPurchaseCompleted"));
        assertArrayEquals(new Object[]{false, null, false}, Engine.last("nativeProcessPurchaseItems"));
        assertEquals(List.of("Purchase failed: Your purchase of Expansion pack could not be completed."), notifications());
    }

    @Test
    public void pendingPurchaseWaitsInADialogUntilClosed() throws Exception {
        b_2.addProduct(PACK, "Expansion pack");
        start(true);
        b_2.scriptPurchase(PACK, true);
        buy(PACK);
        final View[] close = new View[1];
        // The pending case shows a dialog; this polls the latest dialog until both its message and
        // its Close button are found.
        until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), "Your purchase is pending.") != null
                    && (close[0] = find(dialog.getWindow().getDecorView(), "Close")) != null;
        });
        // No result is reported while the dialog is open; closing it reports 6 without
        // acknowledging or notifying.
        assertEquals(0, results());
        close[0].performClick();
        until(() -> results() == 1);
        assertArrayEquals(new Object[]{6, PACK}, Engine.last("nativeRequestPurchaseCompleted"));
        assertEquals(0, Engine.count("nativeAcknowledgePurchase"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void consumeWithoutPurchaseAndUnknownProductsAnswerAtOnce() throws Exception {
        b_2.addProduct(COINS, "100 coins");
        start(true);
        // Nothing is owned, so consume answers false at once, with a null second value.
        billing.consumePurchase(COINS, null);
        until(() -> Engine.count("nativeConsumePurchaseCompleted") == 1);
        assertArrayEquals(new Object[]{COINS, null, false}, Engine.last("nativeConsumePurchaseCompleted"));
        // An unknown product also answers false, echoing the given second value.
        billing.consumePurchase("gold", "token");
        until(() -> Engine.count("nativeConsumePurchaseCompleted") == 2);
        assertArrayEquals(new Object[]{"gold", "token", false}, Engine.last("nativeConsumePurchaseCompleted"));
        // Requesting an unknown product reports 1, and the failure notification names the raw ID
        // because there is no title.
        billing.requestPurchase("gold");
        until(() -> results() == 1);
        assertArrayEquals(new Object[]{1, "gold"}, Engine.last("nativeRequestPurchaseCompleted"));
        assertEquals(List.of("Purchase failed: Your purchase of gold could not be completed."), notifications());
    }

    @Test
    public void withoutSignInPurchasesWaitForPlayServices() throws Exception {
        b_2.addProduct(PACK, "Expansion pack");
        start(false);
        b_2.scriptPurchase(PACK, false);
        // Without sign-in the request reports 2 and no purchase screen starts.
        billing.requestPurchase(PACK);
        until(() -> results() == 1);
        assertArrayEquals(new Object[]{2, PACK}, Engine.last("nativeRequestPurchaseCompleted"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No account ID is sent to the engine when sign-in is off.
        assertEquals(0, Engine.count("nativeSetObfuscatedAccountID"));
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string exactly;
     * returns null if there is none.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
