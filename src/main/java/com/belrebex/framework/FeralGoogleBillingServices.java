/*
 * Bridges in-app purchases between native game code and the Play Billing client. Native calls such
 * as requestPurchase, consumePurchase and acknowledgePurchase become PendingRequest objects,
 * queued by integer type in mPendingRequests. ExecuteRequestsTask drains them on the
 * single-threaded mTaskRunner in ascending type order, connecting the billing client first when it
 * is missing or not ready. A request whose Execute returns false stays at the head of its type and
 * blocks the whole queue until removePendingRequest takes it out and executePendingRequest runs
 * again. Billing callbacks and purchase queries flow back through processPurchaseItems and
 * triggerPurchaseCompletedCallback into the static native methods, while progress dialogs and
 * notifications keep the player informed. Purchases that stay unresolved are polled, first by a
 * one-second Timer and then by a five-second background task.
 */
package com.belrebex.framework;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.tropico3demo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

import w0.n_2;
import w0.o_2;
import w0.p_2;
import w0.q_2;

import y1.r_2;

@Keep
public class FeralGoogleBillingServices implements w0.b_2, w0.f_2, w0.e {
    private static final String LOG_TAG = "[BILLING_SERVICES] ";
    /**
     * Base for the request ids passed to sendNotification; showPurchaseNotification adds a running
     * counter to it.
     */
    public static final int NOTIFICATION_ID_BASE = 10000;
    /**
     * Used as both the first delay and the delay between runs of BgPendingPurchasesTask, in
     * seconds.
     */
    public static final int PENDING_BG_TIMER_REPEAT_SECOND = 5;
    public static final int PENDING_TIMER_REPEAT_MILLISECOND = 1000;

    /**
     * Reports a consume outcome for a sku and token; the calls in this class pass false, from the
     * fallback and when no owned purchase matches.
     */
    static native void nativeConsumePurchaseCompleted(String str, String str2, boolean z);
    /**
     * The first flag is true for response codes 0 or 7. The last flag is true only when the call
     * comes from refreshInAppPurchases. A call with false, null, false means nothing qualified.
     */
    private static native void nativeProcessPurchaseItems(boolean z, Purchase[] purchaseArr, boolean z2);
    /**
     * Gets the product details array after each product query, or null when the query failed or
     * returned no list.
     */
    private static native void nativeProductDetails(SkuDetails[] skuDetailsArr);
    /**
     * Gets a result already mapped by getResultFromBillingResponse or chosen directly here,
     * together with the sku the purchase was for.
     */
    private static native void nativeRequestPurchaseCompleted(int i, String str);
    /**
     * Gets the id built by useSignedInAccount from the signed-in account's name.
     */
    private static native void nativeSetObfuscatedAccountID(String str);

    // Execute() returns true once the request is finished; false keeps it queued until a callback removes it.
    public static abstract class PendingRequest implements Callable {
        /**
         * Set by call() to the negation of Execute's result. ExecuteRequestsTask treats a head
         * request with done set as still in flight and stops draining at it.
         */
        public boolean done = false;

        public abstract boolean Execute();

        @Override
        public final Object call() {
            // call() returns exactly what Execute returned, boxed as a Boolean. For example,
            // Execute true gives done false and a true result, and Execute false gives done true
            // and a false result.
            return !(done = !Execute());
        }
    }

    /** The acknowledgement request; PurchaseTask reaches the services through it. */
    public abstract class PurchaseFlowState extends PendingRequest {
        public final FeralGoogleBillingServices services = FeralGoogleBillingServices.this;
    }

    /** The consume request; ConsumeCompleteHandler reaches the services through it. */
    public abstract class ConsumeFlowState extends PendingRequest {
        public final FeralGoogleBillingServices services = FeralGoogleBillingServices.this;
    }


    /**
     * Handles an acknowledgement result by re-querying the purchase by token. If the purchase is
     * now acknowledged, it goes to processPurchaseItems and 0 is reported; otherwise 8 is
     * reported.
     */
    public final class PurchaseAcknowledgedTask implements Runnable {
        public final w0.c_2 result;
        public final String sku;
        public final String purchaseToken;
        public final Purchase purchase;

        public PurchaseAcknowledgedTask(w0.c_2 result, String sku, String purchaseToken, Purchase purchase) {
            this.result = result;
            this.sku = sku;
            this.purchaseToken = purchaseToken;
            this.purchase = purchase;
        }

        @Override
        public final void run() {
            w0.c_2 billingResult = this.result;
            String purchaseToken = this.purchaseToken;
            int type;
            // Only a response code of 0 triggers the re-query. The fresh copy counts as
            // acknowledged when a() returns 1 and c() is true; a missing copy counts as not
            // acknowledged.
            if (billingResult.a == 0) {
                this.purchase.c.optString("orderId");
                Purchase currentUserPurchase = queryPurchaseItem(purchaseToken);
                boolean acknowledged = currentUserPurchase != null && currentUserPurchase.a() == 1 && currentUserPurchase.c();
                if (acknowledged) {
                    // Passed as a one-item list with inapp false, so it joins mPurchasedList and
                    // reaches native code the same way as a purchase update.
                    processPurchaseItems(billingResult, Collections.singletonList(currentUserPurchase), false);
                } else if (currentUserPurchase != null) {
                    getPurchaseSkuID(currentUserPurchase);
                    currentUserPurchase.a();
                    currentUserPurchase.c();
                }
                type = acknowledged ? 0 : 8;
            } else {
                type = 8;
            }
            // Removed before the callback, so when this was the last outstanding acknowledgement,
            // triggerPurchaseCompletedCallback finds the map empty and hides the progress dialog.
            mPendingAcknowledgedList.remove(purchaseToken);
            triggerPurchaseCompletedCallback(type, this.sku);
        }
    }

    /**
     * Processes one onPurchasesUpdated delivery on the task runner. It holds mPurchaseUpdateMutex
     * so it never interleaves with onPendingPurchasesClose, which the pending-purchase Timer calls
     * from the Timer's own thread.
     */
    public final class PurchaseUpdateTask implements Runnable {
        public final FeralGoogleBillingServices services = FeralGoogleBillingServices.this;
        public final w0.c_2 result;
        public final List<Purchase> purchases;

        public PurchaseUpdateTask(w0.c_2 result, List<Purchase> purchases) {
            this.result = result;
            this.purchases = purchases;
        }

        @Override
        public final void run() {
            synchronized (mPurchaseUpdateMutex) {
                w0.c_2 billingResult = this.result;
                // type stays 0 while the current purchase is still unresolved. Any non-zero value
                // ends the purchase request and unblocks the queue at the bottom of run.
                int type = 0;
                int responseCode = billingResult.a;
                getBillingResultDebugMsg(billingResult);
                if (responseCode == 0) {
                    // Every delivered purchase is processed, whether or not it belongs to the
                    // purchase flow this class started.
                    processPurchaseItems(this.result, this.purchases, false);
                    if (purchases != null && mCurrentPurchaseSKU != null) {
                        // Only the first purchase whose sku equals mCurrentPurchaseSKU is handled,
                        // because the break after the branches skips any later match.
                        for (final Purchase purchase : this.purchases) {

                            if (!mCurrentPurchaseSKU.equals(getPurchaseSkuID(purchase))) {
                                continue;
                            }

                            // When a() returns 1 the request ends. The success callback fires here
                            // only when c() is already true; otherwise processPurchaseItems has
                            // just recorded the purchase for acknowledgement, and no result is
                            // sent from this spot.
                            if (purchase.a() == 1) {
                                if (purchase.c()) {
                                    triggerPurchaseCompletedCallback(0, mCurrentPurchaseSKU);
                                }
                                type = 1;
                            } else if (purchase.a() == 2) {

                                // When a() returns 2 the request stays open. A dialog with a close
                                // button replaces the plain progress bar, and a Timer polls the
                                // purchase by its token.
                                final String purchaseToken = purchase.b();
                                hideProgressBar();
                                showProgressBar(R.string.RemoteResources_IAPProcessingPendingBody, new PendingPurchasesCloseListener(this, purchaseToken));
                                // Cancels any earlier poll timer so that only one Timer ever polls
                                // the current purchase.
                                if (mCurrentPurchaseTimer != null) {
                                    mCurrentPurchaseTimer.cancel();
                                }
                                mCurrentPurchaseTimer = new Timer();
                                // Polls once a second after a one-second delay, on the Timer's
                                // thread. When the purchase vanishes from the query or its a()
                                // returns 0, onPendingPurchasesClose ends the wait.
                                mCurrentPurchaseTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        Purchase currentUserPurchase = queryPurchaseItem(purchaseToken);
                                        if (currentUserPurchase == null || currentUserPurchase.a() == 0) {
                                            onPendingPurchasesClose(purchaseToken);
                                        }
                                    }
                                }, 1000, 1000);

                            }
                            break;
                        }
                    }
                } else if (responseCode == 6 && mCurrentPurchaseRequest == null) {
                    // Code 6 with no purchase request in flight starts an intent for the
                    // activity's own class through startActivityIfNeeded and reports no result.
                    Intent intent = new Intent(mActivity, mActivity.getClass());
                    intent.setFlags(67108864);
                    mActivity.startActivityIfNeeded(intent, 0);
                } else {
                    // Any other code is mapped and reported for the current sku. For example, code
                    // 1 maps to 3, which triggerPurchaseCompletedCallback reports without a
                    // notification.
                    int resultFromBillingResponse = getResultFromBillingResponse(responseCode);
                    if (mCurrentPurchaseSKU != null) {
                        triggerPurchaseCompletedCallback(resultFromBillingResponse, mCurrentPurchaseSKU);
                        mCurrentPurchaseSKU = null;
                        type = 1;
                    }
                }
                // Cleanup runs in this order: stop the poll timer, drop the blocked type-400
                // request, clear the sku, then rerun the queue that the request had been holding
                // up.
                if (type != 0) {
                    if (mCurrentPurchaseTimer != null) {
                        mCurrentPurchaseTimer.cancel();
                        mCurrentPurchaseTimer = null;
                    }
                    if (mCurrentPurchaseRequest != null) {
                        removePendingRequest(400, mCurrentPurchaseRequest);
                        mCurrentPurchaseRequest = null;
                    }
                    mCurrentPurchaseSKU = null;
                    executePendingRequest();
                }
            }
        }
    }

    /**
     * Wraps a single-thread scheduled executor. Queue edits, queue drains, connects, disconnects
     * and purchase updates all run on it one at a time, so their relative order is the order in
     * which they were posted.
     */
    final TaskExecutor mTaskRunner;
    private final FeralGameActivity mActivity;
    /**
     * Handle of the repeating BgPendingPurchasesTask; null when nothing is scheduled, which lets
     * startBackgroundPurchasesUpdate schedule at most one.
     */
    private ScheduledFuture<?> mBgPendingPurchasesTask;
    /**
     * Purchases handed to background tracking by onPendingPurchasesClose. They are added and
     * polled only on the task runner thread.
     */
    private final List<Purchase> mBgPendingPurchasesList;
    /**
     * Null until connectBillingClientNow runs, and null again after a failed setup or a
     * disconnect. ExecuteRequestsTask reconnects whenever it finds it null or not ready.
     */
    private com.android.billingclient.api.a_2 mBillingClient;
    /**
     * Product id of the purchase flow in progress, taken from its cached details; null when no
     * purchase is in flight.
     */
    private String mCurrentPurchaseSKU;
    /**
     * The type-400 request that blocks the queue while its purchase flow is open.
     */
    private PendingRequest mCurrentPurchaseRequest;
    /**
     * Poll for a purchase whose a() returned 2. It is cancelled when the purchase ends or when a
     * new poll replaces it.
     */
    private Timer mCurrentPurchaseTimer ;
    private FeralCommonDialog mProgressDialog;

    private ExecuteRequestsTask mExecuteRequestTask;
    private final FeralGooglePlayServices mGooglePlayServices;
    /**
     * True from the start of a connect until onBillingSetupFinished or
     * onBillingServiceDisconnected; blocks a second connect and any disconnect in between.
     */
    private boolean mIsConnecting;
    private boolean mIsExecutingRequests;
    /**
     * Set through setPlayServicesOffline; lets queued requests run without a signed-in account.
     */
    private boolean mIsPlayServicesOffline;
    /**
     * True while queued requests wait for Play services sign-in; cleared by useSignedInAccount.
     */
    private boolean mIsWaitingPlayServices ;
    /**
     * Stays null until a signed-in account is seen; after that it is passed into each purchase
     * flow.
     */
    private String mObfuscatedAccountID;

    /**
     * Requests grouped by type. The TreeMap orders the keys so lower types always drain first: 100
     * product list, 200 purchase refresh, 300 consume, 400 purchase, 500 acknowledge.
     */
    private final SortedMap<Integer, LinkedList<PendingRequest>> mPendingRequests ;
    /**
     * Lower-cased ids from the activity. Each public entry point checks the caller's exact string
     * against this list.
     */
    private final List<String> mProductIDs;
    /**
     * Product details keyed by productId, rebuilt from scratch on each successful details
     * response.
     */
    private final Map<String, SkuDetails> mProductDetails;
    /**
     * Purchases seen with a() 1 and c() true; consumePurchase searches here for the token to
     * consume.
     */
    private final List<Purchase> mPurchasedList;
    /**
     * Purchases awaiting acknowledgement, keyed by token. A token is added once and is removed by
     * PurchaseAcknowledgedTask or acknowledgePurchaseFailed.
     */
    private final Map<String, Purchase> mPendingAcknowledgedList;
    /**
     * Guards mPendingRequests and the connect and disconnect steps. Readers such as isBusy may
     * take the read side from other threads.
     */
    private final ReadWriteLock mTasksMutex ;
    /**
     * Serializes PurchaseUpdateTask with onPendingPurchasesClose.
     */
    private final Object mPurchaseUpdateMutex;

    /**
     * Polls the purchases that were handed off from the pending dialog. Each one ends with a
     * success or failure notification, and the task cancels its own schedule once none remain.
     */
    public final class BgPendingPurchasesTask implements Runnable {
        @Override
        public void run() {
            if (FeralGoogleBillingServices.this.mBillingClient != null) {
                FeralGoogleBillingServices.this.mBgPendingPurchasesList.size();

                Purchase.a_2 result = FeralGoogleBillingServices.this.mBillingClient.c();
                List userPurchaseList = result.a;
                // A non-zero response leaves the tracked list untouched, so the next run simply
                // retries.
                if (result.b.a == 0) {
                    List mPurchases = userPurchaseList;
                    // An empty query means none of the tracked purchases still exist, so each one
                    // gets a failure notification.
                    if (mPurchases == null || mPurchases.size() <= 0) {
                        for (Purchase pdata : FeralGoogleBillingServices.this.mBgPendingPurchasesList) {
                            FeralGoogleBillingServices.this.showPurchaseNotification(FeralGoogleBillingServices.this.getPurchaseSkuID(pdata), false);
                        }
                        FeralGoogleBillingServices.this.mBgPendingPurchasesList.clear();
                    } else {
                        // Starts with every tracked purchase marked failed and clears those whose
                        // token shows up in the query. Example: tracked A and B, and the query
                        // returns A with a() 1 and B with a() 2. A is notified as completed and
                        // dropped, and B stays tracked for the next run. If the query held only A,
                        // B would be notified as failed.
                        List<Purchase> failedTransactions = new ArrayList<>(FeralGoogleBillingServices.this.mBgPendingPurchasesList);
                        Iterator it = mPurchases.iterator();
                        while (it.hasNext()) {
                            Purchase pdata2  = (Purchase)it.next();
                            String key = pdata2.b();
                            // Iterates over a copy because a matching entry may be removed from
                            // the tracked list inside the loop.
                            for (Purchase data : new ArrayList<>(FeralGoogleBillingServices.this.mBgPendingPurchasesList)) {
                                if (data.b().equals(key)) {
                                    failedTransactions.remove(data);
                                    if (pdata2.a() == 1) {
                                        FeralGoogleBillingServices.this.mBgPendingPurchasesList.remove(data);
                                        FeralGoogleBillingServices.this.showPurchaseNotification(FeralGoogleBillingServices.this.getPurchaseSkuID(pdata2), true);
                                    }
                                }
                            }
                        }
                        if (!failedTransactions.isEmpty()) {
                            FeralGoogleBillingServices.this.mBgPendingPurchasesList.removeAll(failedTransactions);
                            for (Purchase data2 : failedTransactions) {
                                FeralGoogleBillingServices.this.showPurchaseNotification(FeralGoogleBillingServices.this.getPurchaseSkuID(data2), false);
                            }
                        }
                    }
                    // The schedule is cancelled without interrupting a running pass, and the
                    // handle is nulled so that a later hand-off schedules a fresh task.
                    if (FeralGoogleBillingServices.this.mBgPendingPurchasesList.isEmpty() && FeralGoogleBillingServices.this.mBgPendingPurchasesTask != null) {
                        FeralGoogleBillingServices.this.mBgPendingPurchasesTask.cancel(false);
                        FeralGoogleBillingServices.this.mBgPendingPurchasesTask = null;
                    }
                }
            }
        }
    }

    /**
     * Drains the request queue once. The single reused instance runs on the task runner each time
     * executePendingRequest is called.
     */
    public final class ExecuteRequestsTask implements Runnable {
        @Override
        public void run() {
            FeralGoogleBillingServices.this.mTasksMutex.readLock().lock();
            try {
                // mIsExecutingRequests keeps a nested run from draining the queue a second time.
                if (!FeralGoogleBillingServices.this.mIsExecutingRequests && !FeralGoogleBillingServices.this.mPendingRequests.isEmpty()) {
                    FeralGoogleBillingServices.this.mIsExecutingRequests = true;
                    if (FeralGoogleBillingServices.this.mGooglePlayServices.isConnected()) {
                        // Signed in: requests run now, purchases carrying the account's id
                        FeralGoogleBillingServices.this.useSignedInAccount();
                    } else {
                        FeralGoogleBillingServices.this.mIsWaitingPlayServices = true;
                    }
                    // While not signed in, requests run only after setPlayServicesOffline(true).
                    // Otherwise they stay queued, and setPlayServicesOffline or
                    // onPlayServicesConnected re-runs the queue when it is called.
                    if (!FeralGoogleBillingServices.this.mIsWaitingPlayServices || FeralGoogleBillingServices.this.mIsPlayServicesOffline) {
                        // Without a ready client the queue is left as it is. Connecting also
                        // queues a product-list request, and a successful setup calls
                        // executePendingRequest, which drains both.
                        if (FeralGoogleBillingServices.this.mBillingClient == null || !FeralGoogleBillingServices.this.mBillingClient.b()) {
                            FeralGoogleBillingServices.this.connectBillingClient();
                        } else {
                            boolean all_done = false;
                            while (!FeralGoogleBillingServices.this.mPendingRequests.isEmpty() && !all_done) {
                                // Always takes the lowest type present and calls each request at
                                // its head until one reports that it is still in flight.
                                int key = FeralGoogleBillingServices.this.mPendingRequests.firstKey();
                                LinkedList<PendingRequest> page = FeralGoogleBillingServices.this.mPendingRequests.get(key);
                                if (page != null) {
                                    while (!page.isEmpty() && !all_done) {
                                        PendingRequest currentRequest = page.getFirst();
                                        if (!currentRequest.done) {
                                            try {
                                                // A true result means Execute finished, so the
                                                // request is popped. A false result marks it done
                                                // and stops the whole drain, higher types included.
                                                all_done = !((Boolean) currentRequest.call());
                                                if (!all_done) {
                                                    page.removeFirst();
                                                }
                                            } catch (Exception e) {
                                                // A request that throws, such as one rejecting an
                                                // empty product id, is dropped so it cannot block
                                                // the queue.
                                                page.removeFirst();
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // A head request already marked done is still waiting
                                            // for its callback, so the drain stops here.
                                            all_done = true;
                                        }
                                    }
                                }
                                // An emptied type is removed. The read lock is released before the
                                // write lock is taken because ReentrantReadWriteLock cannot
                                // upgrade a read lock. It is taken again before the write lock is
                                // released, so the finally block still has a read hold to release.
                                if (!all_done) {
                                    FeralGoogleBillingServices.this.mTasksMutex.readLock().unlock();
                                    FeralGoogleBillingServices.this.mTasksMutex.writeLock().lock();
                                    FeralGoogleBillingServices.this.mPendingRequests.remove(Integer.valueOf(key));
                                    FeralGoogleBillingServices.this.mTasksMutex.readLock().lock();
                                    FeralGoogleBillingServices.this.mTasksMutex.writeLock().unlock();
                                }
                            }
                        }
                    } else {
                        FeralGoogleBillingServices.this.mGooglePlayServices.getClass();
                    }
                    FeralGoogleBillingServices.this.mIsExecutingRequests = false;
                }
            } finally {
                FeralGoogleBillingServices.this.mTasksMutex.readLock().unlock();
            }
        }
    }

    /**
     * Builds the state and the single-thread runner but does not connect; the billing client is
     * created on the first queue drain.
     */
    public FeralGoogleBillingServices(FeralGameActivity activity, FeralGooglePlayServices googlePlayServices) {
        this.mActivity = activity;
        this.mGooglePlayServices = googlePlayServices;
        mProductDetails = new HashMap<>();
        mPurchasedList = new ArrayList<Purchase>();
        mBgPendingPurchasesList = new ArrayList<>();
        mPendingAcknowledgedList = new HashMap<String, Purchase>() ;
        mPendingRequests = new TreeMap<>();
        mIsWaitingPlayServices = false;
        mIsConnecting = false;
        mCurrentPurchaseSKU = null;
        mCurrentPurchaseRequest = null;
        mCurrentPurchaseTimer = null;
        mProgressDialog = null;
        mExecuteRequestTask = null;
        mTaskRunner = new TaskExecutor(Executors.newSingleThreadScheduledExecutor());
        mTasksMutex = new ReentrantReadWriteLock();
        mPurchaseUpdateMutex = new Object();

        // Ids are lower-cased, so a caller's sku must be lower case to match. Example: a list
        // entry Gold_Pack is stored as gold_pack, and requestPurchase with Gold_Pack then falls
        // back to result 1.
        String[] ids = this.mActivity.getInAppProductsList();
        mProductIDs = new ArrayList<String>();
        if (ids != null) {
            for (String s : ids) {
                mProductIDs.add(s.toLowerCase());
            }
        }
        mProductIDs.isEmpty();
    }


    /**
     * Maps a billing response code to the result handed to native code. -3 and -1 give 2, 0 gives
     * 0, 1 gives 3, 4 gives 1, -2 and 5 give 7, 7 gives 4 and 8 gives 5. Any other code, such as
     * 6, gives 9.
     */
    private int getResultFromBillingResponse(int billingresult){
        if (billingresult != -3) {
            if (billingresult != -2) {
                if (billingresult == -1) {
                    return 2;
                }
                if (billingresult == 0) {
                    return 0;
                }
                if (billingresult == 1) {
                    return 3;
                }
                if (billingresult == 4) {
                    return 1;
                }
                if (billingresult != 5) {
                    if (billingresult != 7) {
                        if (billingresult != 8) {
                            return 9;
                        }
                        return 5;
                    }
                    return 4;
                }
            }
            // Reached for both -2 and 5.
            return 7;
        }
        return 2;

    }
    /**
     * True only when the type has a non-empty list; a type key left holding an empty list counts
     * as idle.
     */
    private boolean hasPendingRequest(int type) {
        mTasksMutex.readLock().lock();
        try {
            if (!mPendingRequests.containsKey(Integer.valueOf(type))) {
                return false;
            }
            LinkedList<PendingRequest> list = mPendingRequests.get(Integer.valueOf(type));
            if (list != null) {
                if (!list.isEmpty()) {
                    return true;
                }
            }
            return false;
        } finally {
            mTasksMutex.readLock().unlock();
        }
    }

    /**
     * Runs through runWhenResumed. A message id of 0 falls back to the please-wait string, and a
     * close-button label is added only when a callback is given.
     */
    private void showProgressBar(final int messageId, final FeralCommonDialog.ResultCallback callback) {
          mActivity.runWhenResumed(new Runnable() {
              @Override
              public void run() {
                  int body =  messageId;
                  if (body == 0) {
                      body = R.string.RemoteResources_PleaseWait;
                  }
                  // An open dialog is updated in place rather than stacked, so it keeps whatever
                  // button it was created with.
                  if (mProgressDialog == null) {
                      String dismissText = null;
                      if (callback != null) {
                          dismissText = mActivity.getResources().getString(R.string.GenericUI_CloseWindow);
                      }
                      mProgressDialog = FeralCommonDialog.showProgress(0, mActivity, callback, -1.0f, null, mActivity.getResources().getString(R.string.RemoteResources_IAPProcessingTitle), mActivity.getNativeString(body), dismissText, 1);
                  } else {
                      mProgressDialog.updateProgress(mActivity.getNativeString(body), null, -1.0f, 0);
                  }
              }
          });
    }

    /**
     * Posts only when a dialog exists at call time. hideProgressBarNow checks again because the
     * posted runnable may run after another hide has already cleared it.
     */
    private void hideProgressBar() {
        if (mProgressDialog != null) {
            mActivity.runWhenResumed(new  Runnable() {
                @Override
                public void run(){
                    hideProgressBarNow();
                }
            });
        }
    }
    /**
     * Formats, for example, code 7 with message Owned as (7) Owned.
     */
    final String getBillingResultDebugMsg(w0.c_2 billingResult) {
        int responseCode = billingResult.a;
        String debugMessage = billingResult.b;

        return  "(" + responseCode + ") " + debugMessage;

    }
    /**
     * Reuses one ExecuteRequestsTask. Each call posts another run, which returns at once when the
     * queue is empty.
     */
    final void executePendingRequest() {
        if (mExecuteRequestTask == null) {
            mExecuteRequestTask = new ExecuteRequestsTask();
        }
        mTaskRunner.execute(mExecuteRequestTask);
    }
    /**
     * Queues a request on the task runner under the write lock. A non-silent request is dropped,
     * and its fallback run, whenever its type key already exists, even with an empty list. Silent
     * requests always join the end of their type. Example: two quick refreshInAppProductsList
     * calls queue only the first.
     */
    private void sendRequest(final int type, final boolean silent, final PendingRequest request, final Runnable fallback) {

        mTaskRunner.execute(new Runnable() {
            @Override
            public void run() {

                boolean execnow;
                mTasksMutex.writeLock().lock();
                try {
                    if (!silent && mPendingRequests.containsKey(Integer.valueOf(type))) {
                        execnow = false;
                    } else {
                        if (!mPendingRequests.containsKey(Integer.valueOf(type))) {
                            mPendingRequests.put(Integer.valueOf(type), new LinkedList<PendingRequest>());
                        }
                        LinkedList<PendingRequest> requests = mPendingRequests.get(Integer.valueOf(type));
                        requests.add(request);

                        execnow = true;

                    }
                } finally {
                    mTasksMutex.writeLock().unlock();
                }
                // The drain is posted from the runner thread itself, so it starts after this
                // insertion has finished.
                if (execnow) {
                    executePendingRequest();
                }
                else if (fallback != null) {

                    fallback.run();
                }

            }

        });
    }

    /**
     * Runs on the task runner, after any tasks already posted there. A null request clears the
     * whole type; otherwise only that request is removed, and the key goes once its list is empty.
     */
    final void removePendingRequest(final int type,final PendingRequest request){

        mTaskRunner.execute(new Runnable() {

            @Override
            public void run() {
                mTasksMutex.writeLock().lock();

                try {
                    if (mPendingRequests.containsKey(Integer.valueOf(type))) {
                        if (request != null) {
                            LinkedList<PendingRequest> mRequests = mPendingRequests.get(Integer.valueOf(type));
                            if (mRequests != null) {

                                mRequests.remove(request);
                            }
                            if (mRequests != null) {
                                if (!mRequests.isEmpty()) {
                                    return;
                                }
                            }
                        }
                        mPendingRequests.remove(Integer.valueOf(type));
                    }

                } finally {
                    mTasksMutex.writeLock().unlock();
                }

            }
        });
    }

    /**
     * Hides the progress dialog only when no acknowledgements are outstanding. It shows a
     * notification for every result except 3, 4 and 6, a success notice only for 0, and always
     * reports the result to native code.
     */
    private  void triggerPurchaseCompletedCallback(int result,final  String  sku){

        if (mPendingAcknowledgedList.isEmpty()) {
            hideProgressBar();
        }
        if (!(result == 6 || result  == 4 || result  == 3)) {
            showPurchaseNotification(sku, result  == 0);
        }
        nativeRequestPurchaseCompleted(result, sku);

    }

    /**
     * Uses the product title from cached details when there is one, otherwise the raw sku, as the
     * name placed into the body string.
     */
    private void showPurchaseNotification(String str, boolean succeed) {
        SkuDetails skuDetailsLookup = this.mProductDetails.get(str);
        if (skuDetailsLookup != null) {
            str = skuDetailsLookup.b.optString("title");
        }
        // Each notification gets a fresh id. For example, with sCounter at 4 the pre-increment
        // gives 5, and the id is 10005.
        int requestId = NOTIFICATION_ID_BASE + (++Utilities.sCounter);
        int titleId = 0;
        int bodyId = 0;
        if (succeed) {
            titleId = R.string.RemoteResources_IAPNotificationCompletedTitle;
            bodyId = R.string.RemoteResources_IAPNotificationCompletedBody;
        } else {
            titleId = R.string.RemoteResources_IAPNotificationFailedTitle;
            bodyId = R.string.RemoteResources_IAPNotificationFailedBody;
        }
        String title = this.mActivity.getResources().getString(titleId);
        String body = this.mActivity.getResources().getString(bodyId).replace("{name}", str);
        this.mActivity.sendNotification(title, body, requestId);
    }
    /**
     * Runs on the task runner so the list is only touched from that thread. The first hand-off
     * schedules BgPendingPurchasesTask every five seconds, and later hand-offs only add to the
     * list.
     */
    private void startBackgroundPurchasesUpdate(final  Purchase data) {
       mTaskRunner.execute(new  Runnable() {
           @Override
           public void run() {
               mBgPendingPurchasesList.add(data);
               if (mBgPendingPurchasesTask == null) {
                   TaskExecutor taskExecutor = mTaskRunner;
                   BgPendingPurchasesTask runnable = new BgPendingPurchasesTask();
                   long j = PENDING_BG_TIMER_REPEAT_SECOND;
                   TimeUnit timeUnit = TimeUnit.SECONDS;
                   // When this executor is null no schedule is made and the handle stays null, so
                   // the next hand-off tries again.
                   ScheduledExecutorService scheduledExecutorService = (ScheduledExecutorService) taskExecutor.mExecutor;
                   mBgPendingPurchasesTask = scheduledExecutorService != null ? scheduledExecutorService.scheduleWithFixedDelay(runnable, j, j, timeUnit) : null;
               }
           }
       });
       }

    /**
     * Connect work is posted to the runner so it cannot interleave with a queue drain.
     */
    private void connectBillingClient() {
        mTaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                connectBillingClientNow();
            }
        });
    }

    /**
     * Under the write lock, starts at most one connection at a time. The product-list request is
     * queued before the client exists and runs once setup succeeds and reruns the queue.
     */
    private void connectBillingClientNow() {
        mTasksMutex.writeLock().lock();
        try {
            if (!mIsConnecting) {
                mIsConnecting = true;
                refreshInAppProductsList();
                FeralGameActivity activity = this.mActivity;
                if (activity == null) {
                    throw new IllegalArgumentException("Please provide a valid Context.");
                }
                // This instance is passed both to the client constructor and to d.
                // onBillingSetupFinished, onBillingServiceDisconnected and onPurchasesUpdated are
                // the callbacks it implements.
                com.android.billingclient.api.b_2 client = new com.android.billingclient.api.b_2(true, activity, this);
                mBillingClient = client;
                client.d(this);
            }
        } finally {
            mTasksMutex.writeLock().unlock();
        }
    }


    /**
     * Sorts delivered purchases by a() and c(). Items with a() 1 and c() true are kept in
     * mPurchasedList and sent to native code in one batch. Items with a() 1 and c() false are
     * recorded by token and handed once each to nativeAcknowledgePurchase. All others are skipped.
     */
    private  void  processPurchaseItems(w0.c_2 billingResult,List<Purchase> list,boolean inapp){
        int responseCode = billingResult.a;
        int i = 1;

        if (list != null) {
            List<Purchase> trueConsumedIAP = new ArrayList<>(list.size());
            // Codes 0 and 7 both count as having items for the batch's first flag.
            boolean hasItem = responseCode == 0 || responseCode == 7;
            list.size();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Purchase purchaseData = (Purchase) it.next();
                String purchaseToken =  purchaseData.b();
                getPurchaseSkuID(purchaseData);
                purchaseData.a();
                purchaseData.c();

                JSONObject json = purchaseData.c;
                 json.optString("orderId");
                String accountId = json.optString("obfuscatedAccountId");
                String profileId = json.optString("obfuscatedProfileId");
                k.g_2 g = null;

                if (accountId != null || profileId != null) {
                    g = new k.g_2(accountId, profileId);
                }

                 if (g != null) {

                    accountId = json.optString("obfuscatedAccountId");
                    profileId = json.optString("obfuscatedProfileId");
                    k.g_2 g2 = null;
                    if (accountId != null || profileId != null) {
                        g2 = new k.g_2(accountId, profileId);
                    }
                    Object obj = g2.a;
                }
                if (purchaseData.a() == 1) {


                    if (purchaseData.c()) {
                        this.mPurchasedList.add(purchaseData);
                        trueConsumedIAP.add(purchaseData);
                    } else if (!this.mPendingAcknowledgedList.containsKey(purchaseToken)) {
                        this.mPendingAcknowledgedList.put(purchaseToken, purchaseData);
                        nativeAcknowledgePurchase(purchaseData);
                    }
                }
            }
            if (!trueConsumedIAP.isEmpty()) {
                nativeProcessPurchaseItems(hasItem, trueConsumedIAP.toArray(new Purchase[0]), inapp);
                i = 0;
            }
        }
        // i stays 1 when the list is null or nothing qualified; native code then receives false
        // with no items.
        if (i != 0) {
            nativeProcessPurchaseItems(false, null, false);
        }
    }
    private static native void nativeAcknowledgePurchase(Purchase data);
    /**
     * Returns the first entry of productIds, or productId when that array key is absent, or an
     * empty string when neither key exists. Example: productIds holding a and b gives a.
     */
    private String getPurchaseSkuID(Purchase data) {
        ArrayList<String> mSkus = new ArrayList<>();
        JSONObject json = data.c;
        if (json.has("productIds")) {
            JSONArray productIdsArray = json.optJSONArray("productIds");
            if (productIdsArray != null) {
                for (int i = 0; i < productIdsArray.length(); i++) {
                    mSkus.add(productIdsArray.optString(i));
                }
            }
        } else if (json.has("productId")) {
            mSkus.add(json.optString("productId"));
        }
        return  mSkus.isEmpty() ? "" : (String)mSkus.get(0);
    }
    /**
     * Runs a blocking purchase query on the calling thread and returns the entry whose b() equals
     * the token. A non-zero code, an empty list or no match gives null.
     */
    private Purchase queryPurchaseItem( String purchaseToken) {


        Purchase.a_2 result = mBillingClient.c();
        List l_0 = result.a;

        if (result.b.a != 0 || l_0 == null || l_0.size() <= 0) {
            return null;
        }

        for (Object o : l_0) {
            Purchase purchase = (Purchase) o;
            if (purchase.b().equals(purchaseToken)) {
              return purchase;
            }
        }


    return  null;
    }

    /**
     * Starts an acknowledgement only for a known sku whose pending entry exists under this token,
     * matches the sku and still has c() false; otherwise the call does nothing. It is queued
     * silently as type 500, the highest type, so it runs after any consume or purchase already
     * queued.
     */
    @Keep
    private void acknowledgePurchase(final String sku, final String purchaseToken) {
        final Purchase pendingPurchase = mPendingAcknowledgedList.get(purchaseToken);
        if (mProductIDs.contains(sku) && pendingPurchase != null && getPurchaseSkuID(pendingPurchase).equals(sku) && !pendingPurchase.c()) {
            sendRequest(500, true, new PurchaseFlowState() {
                @Override
                public boolean Execute() {
                    Purchase purchase = pendingPurchase;
                    getPurchaseSkuID(purchase);
                    purchase.c.optString("orderId");
                    String token = purchase.b();
                    // A null token throws, and ExecuteRequestsTask drops the request when it
                    // catches that exception.
                    if (token == null) {
                        throw new IllegalArgumentException("Purchase token must be set");
                    }
                    w0.a_2 params = new w0.a_2();
                    params.a = token;
                    PurchaseTask listener = new PurchaseTask(this, sku, purchaseToken, purchase);
                    com.android.billingclient.api.b_2 client = (com.android.billingclient.api.b_2) mBillingClient;
                    w0.c_2 result;
                    // Each of the three checks picks a failure result for the listener. When all
                    // of them pass, a non-null return from g ends Execute at once, and a null
                    // return sends the result of f to the listener instead.
                    if (!client.b()) {
                        result = w0.k_2.j;
                    } else if (TextUtils.isEmpty(params.a)) {
                        result = w0.k_2.g;
                    } else if (!client.k) {
                        result = w0.k_2.b;
                    } else {
                        if (client.g(new p_2(client, params, listener), 30000L, new n_2(0, listener), client.e()) != null) {
                            return true;
                        }
                        result = client.f();
                    }
                    listener.a(result);
                    // Every branch returns true, so an acknowledgement never holds up the queue.
                    return true;
                }
            }, null);
        }
    }

    /**
     * Uses the same guards as acknowledgePurchase. It drops the pending entry and reports 8 for
     * the sku, which also shows a failure notification.
     */
    @Keep
    public void acknowledgePurchaseFailed(String sku, String purchaseToken) {
        Purchase purchase = mPendingAcknowledgedList.get(purchaseToken);
        if (mProductIDs.contains(sku) && purchase != null && getPurchaseSkuID(purchase).equals(sku) && !purchase.c()) {
            mPendingAcknowledgedList.remove(purchaseToken);
            triggerPurchaseCompletedCallback(8, sku);
        }
    }

    /**
     * Unknown skus get the false result from the runner thread. Known skus are always queued,
     * because a silent request never takes its fallback inside sendRequest.
     */
    @Keep
    public void consumePurchase(final String sku, final String purchaseToken) {
        Runnable fallback = new Runnable() {
            @Override
            public void run() {
                nativeConsumePurchaseCompleted(sku, purchaseToken, false);
            }
        };
        if (mProductIDs.contains(sku)) {
            sendRequest(300, true, new ConsumeFlowState() {
                @Override
                public boolean Execute() {
                    // Picks the first owned purchase for the sku; when a token is given, only that
                    // exact token matches. str ends up null when nothing fits.
                    Iterator<Purchase> it = mPurchasedList.iterator();
                    String str;
                    while (true) {
                        if (!it.hasNext()) {
                            str = null;
                            break;
                        }
                        Purchase purchase = it.next();
                        str = purchase.b();
                        if (!getPurchaseSkuID(purchase).equals(sku)) {
                            continue;
                        }
                        if (purchaseToken == null || purchaseToken.equals(str)) {
                            break;
                        }
                    }
                    // finished stays false once a consume has started or its failure has gone to
                    // the listener. The request then keeps blocking the queue until
                    // removePendingRequest takes it out.
                    boolean finished = false;
                    if (str != null) {
                        w0.d_2 params = new w0.d_2();
                        params.a = str;
                        ConsumeCompleteHandler listener = new ConsumeCompleteHandler(this, sku, this);
                        com.android.billingclient.api.b_2 client = (com.android.billingclient.api.b_2) mBillingClient;
                        w0.c_2 result;
                        if (!client.b()) {
                            result = w0.k_2.j;
                        } else {
                            if (client.g(new q_2(client, params, listener), 30000L, new w0.u(params, listener), client.e()) != null) {
                                return finished;
                            }
                            result = client.f();
                        }
                        listener.a(result, params.a);
                    } else {
                        // No owned purchase matches, so native code hears false with a null token,
                        // and the request finishes and leaves the queue.
                        nativeConsumePurchaseCompleted(sku, null, false);
                        finished = true;
                    }
                    return finished;
                }
            }, fallback);
        } else {
            mTaskRunner.execute(fallback);
        }
    }

    /**
     * Going offline while requests wait for sign-in reruns the queue, which then proceeds without
     * an account id.
     */
    public void setPlayServicesOffline(boolean offline) {
        this.mIsPlayServicesOffline = offline;
        if (offline && this.mIsWaitingPlayServices) {
            executePendingRequest();
        }
    }

    /**
     * Acts only when an earlier drain found no sign-in. It then records the account and drains the
     * queue.
     */
    public void onPlayServicesConnected() {
        if (this.mIsWaitingPlayServices) {
            if (this.mGooglePlayServices.isConnected()) {
                useSignedInAccount();
                executePendingRequest();
            }
        }
    }

    /**
     * The obfuscated account id is a hash of the signed-in account's name; it goes into purchases
     * and to native code, and requests no longer wait for Play services.
     */
    private void useSignedInAccount() {
        // nameUUIDFromBytes gives a name-based UUID, so the same account name always yields the
        // same id; getBytes uses the platform default charset.
        mObfuscatedAccountID = UUID.nameUUIDFromBytes(mGooglePlayServices.account.a().name.getBytes()).toString();
        nativeSetObfuscatedAccountID(mObfuscatedAccountID);
        mIsWaitingPlayServices = false;
    }

    public void disconnect() {
        mTaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                disconnectNow();
            }
        });
    }

    /**
     * Skipped while a connection is being set up. Otherwise a() is called on the client and the
     * reference is dropped, so the next queue drain reconnects.
     */
    private void disconnectNow() {
        mTasksMutex.writeLock().lock();
        try {
            if (!this.mIsConnecting && this.mBillingClient!= null) {
                mBillingClient.a();

                mBillingClient = null;
            }
        } finally {
            mTasksMutex.writeLock().unlock();
        }
    }

    /**
     * Dismisses and forgets the dialog; hideProgressBar reaches it through runWhenResumed.
     */
    private void hideProgressBarNow() {
        FeralCommonDialog progressDialog = mProgressDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Counts as busy when a consume, purchase or acknowledgement is queued; product-list and
     * refresh requests do not count. The outer read lock is reentrant with the one in
     * hasPendingRequest, so all three checks see the same map.
     */
    public boolean isBusy() {
        mTasksMutex.readLock().lock();
        try {
            boolean purchase = hasPendingRequest(400);
            boolean product = hasPendingRequest(300);
            boolean inventory = hasPendingRequest(500);
            if (purchase || product || inventory) {
                return true;
            }
            return false;
        } finally {
            mTasksMutex.readLock().unlock();
        }
    }


    /**
     * Queued non-silently as type 100, so a second call while one is queued is dropped. Execute
     * returns false on every path, so the request stays at the head until onSkuDetailsResponse
     * removes type 100.
     */
    @Keep
    public void refreshInAppProductsList() {
        sendRequest(100, false, new PendingRequest() {
            @Override
            public boolean Execute() {
                ArrayList<String> productIDs = new ArrayList<>(mProductIDs);
                com.android.billingclient.api.b_2 client = (com.android.billingclient.api.b_2) mBillingClient;
                w0.c_2 result;
                if (!client.b()) {
                    result = w0.k_2.j;
                } else if (!TextUtils.isEmpty("inapp")) {
                    ArrayList<w0.l_2> skuList = new ArrayList<>();
                    for (String productID : productIDs) {
                        // An empty id throws. The drain catches it and drops this request, so no
                        // details response follows for this attempt.
                        if (TextUtils.isEmpty(productID)) {
                            throw new IllegalArgumentException("SKU must be set.");
                        }
                        skuList.add(new w0.l_2(productID));
                    }
                    if (client.g(new w0.t_2(client, "inapp", skuList, FeralGoogleBillingServices.this), 30000L, new w0.v_2(FeralGoogleBillingServices.this), client.e()) != null) {
                        return false;
                    }
                    result = client.f();
                } else {
                    result = w0.k_2.e;
                }
                // A failed start still goes through onSkuDetailsResponse with a null list, so
                // native code receives null and type 100 is cleared.
                onSkuDetailsResponse(result, null);
                return false;

            }
        }, null);
    }


    /**
     * With no cached details a product-list request is queued as well. Type 100 drains before this
     * type 200, so the details load first.
     */
    @Keep
    public void refreshInAppPurchases() {
        if (mProductDetails.isEmpty()) {
            refreshInAppProductsList();
        }
        sendRequest(200, false, new PendingRequest() {
            @Override
            public boolean Execute() {
                Purchase.a_2 allPurchases = mBillingClient.c();
                List purchaseList = allPurchases.a;
                w0.c_2 billingResult = allPurchases.b;
                // Only a successful, non-empty query reaches processPurchaseItems; otherwise
                // nothing is sent to native code. The request finishes either way.
                if (billingResult.a == 0 && purchaseList != null && purchaseList.size() > 0) {
                    processPurchaseItems(billingResult, purchaseList, true);
                }
                return true;
        }}, null);
    }


    /**
     * A failure goes to onBillingServiceDisconnected, which nulls the client so the following
     * drain reconnects. In that case the queue waits for the next executePendingRequest call.
     */
    @Override
    public void onBillingSetupFinished(w0.c_2 billingResult) {
        getBillingResultDebugMsg(billingResult);
        this.mIsConnecting = false;
        if (billingResult.a == 0) {
            executePendingRequest();
        } else {
            onBillingServiceDisconnected();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        mBillingClient = null;
        mIsConnecting = false;
    }

    /**
     * Posted onto the runner so purchase updates are processed in order with the queue work.
     */
    @Override
    public void onPurchasesUpdated(final w0.c_2 billingResult, final    List<Purchase> list) {
        mTaskRunner.execute(new PurchaseUpdateTask(billingResult, list));
    }


    /**
     * On success the cache is rebuilt from scratch; on failure the old cache stays, but native
     * code receives null. The removal and the rerun are posted to the runner in that order, so the
     * drain already sees type 100 gone.
     */
    @Override
    public void onSkuDetailsResponse(w0.c_2 billingResult, List<SkuDetails> skuDetailsList) {
        getBillingResultDebugMsg(billingResult);
        boolean success = billingResult.a == 0 && skuDetailsList != null;
        if (success) {
            this.mProductDetails.clear();
            for (SkuDetails skuDetails : skuDetailsList) {
                skuDetails.b.optString("productId");
                JSONObject json = skuDetails.b;
                json.optString("title");

                mProductDetails.put(json.optString("productId"), skuDetails);
            }
        }


        nativeProductDetails(success ? skuDetailsList.toArray(new SkuDetails[0]) : null);
        removePendingRequest(100, null);
        executePendingRequest();
    }

    /**
     * Ends a pending-purchase wait, but only while a purchase request is current. The purchase is
     * queried again: if it is gone or its a() is 0 the result is 9, which shows a failure
     * notification. Otherwise it moves to background tracking with result 6, which shows no
     * notification now because BgPendingPurchasesTask notifies later.
     */
    public void onPendingPurchasesClose( final String purchaseToken) {


            synchronized (this.mPurchaseUpdateMutex) {
                int type = 0;
                if (this.mCurrentPurchaseTimer != null) {
                    this.mCurrentPurchaseTimer.cancel();
                    this.mCurrentPurchaseTimer = null;
                }
                if (this.mCurrentPurchaseRequest != null) {

                    Purchase currentUserPurchase = queryPurchaseItem(purchaseToken);

                    boolean failed = (currentUserPurchase == null || currentUserPurchase.a() == 0) ? true : false;
                    if (failed) {
                        type = 9;
                    } else {
                        startBackgroundPurchasesUpdate(currentUserPurchase);
                        type = 6;
                    }
                    triggerPurchaseCompletedCallback(type, this.mCurrentPurchaseSKU);
                    // The same cleanup as PurchaseUpdateTask, so the queue that the purchase held
                    // up resumes.
                    removePendingRequest(400, this.mCurrentPurchaseRequest);
                    this.mCurrentPurchaseRequest = null;
                    this.mCurrentPurchaseSKU = null;
                    executePendingRequest();
                }
            }
        }


    /**
     * Unknown products report result 1 from the runner thread. Known ones are queued silently as
     * type 400, behind a product-list request when no details are cached, since type 100 drains
     * first.
     */
    @Keep
    public void requestPurchase(final String productID)
    {

        Runnable fallback = new Runnable() {
            @Override
            public void run() {
                triggerPurchaseCompletedCallback(1, productID);
            }
        };
        boolean isInAppProduct = this.mProductIDs.contains(productID);
        if (isInAppProduct) {
            boolean purchaseDetailsAreEmpty = mProductDetails.isEmpty();
            if (purchaseDetailsAreEmpty) {

                refreshInAppProductsList();
            }
            sendRequest(400, true, new PendingRequest() {
                @Override
                public boolean  Execute() {
                    int type;
                    // Reached while still waiting for sign-in only when
                    // setPlayServicesOffline(true) let the drain run; the purchase then fails with
                    // 2.
                    if (mIsWaitingPlayServices) {
                        type = 2;
                    } else {
                        mProductDetails.isEmpty();
                        SkuDetails skuDetailsLookup = mProductDetails.get(productID);
                        // Missing details, for example after a failed product-list query, fail
                        // with 1.
                        if (skuDetailsLookup == null) {
                            type = 1;
                        } else {
                            JSONObject json = skuDetailsLookup.b;
                            // The current sku comes from the details' productId, which
                            // PurchaseUpdateTask compares against each delivered purchase's sku.
                            mCurrentPurchaseSKU = json.optString("productId");

                            // Recorded so that PurchaseUpdateTask or onPendingPurchasesClose can
                            // remove this request when the flow ends.
                            mCurrentPurchaseRequest = this;

                            showProgressBar(0, null);
                            ArrayList<SkuDetails> mSkuDetailsList = new ArrayList<>();
                            mSkuDetailsList.add(skuDetailsLookup);

                            String accountId = mObfuscatedAccountID;
                            if (mSkuDetailsList.isEmpty()) {
                                throw new IllegalArgumentException("Details of the products must be provided.");
                            }
                            if (mSkuDetailsList.contains(null)) {
                                throw new IllegalArgumentException("SKU cannot be null.");
                            }
                            if (mSkuDetailsList.size() > 1) {
                                SkuDetails firstSkuDetails = mSkuDetailsList.get(0);
                                String firstSkuType = firstSkuDetails.a();
                                int length = mSkuDetailsList.size();
                                for (int i = 0; i < length; i++) {
                                    SkuDetails currentSkuDetails = mSkuDetailsList.get(i);
                                    if (!firstSkuType.equals("play_pass_subs") && !currentSkuDetails.a().equals("play_pass_subs") && !firstSkuType.equals(currentSkuDetails.a())) {
                                        throw new IllegalArgumentException("SKUs should have the same type.");
                                    }
                                }
                                String firstSkuPackageName = firstSkuDetails.b.optString("packageName");
                                int length2 = mSkuDetailsList.size();
                                for (int i2 = 0; i2 < length2; i2++) {
                                    SkuDetails currentSkuDetails2 = mSkuDetailsList.get(i2);
                                    if (!firstSkuType.equals("play_pass_subs") && !currentSkuDetails2.a().equals("play_pass_subs") && !firstSkuPackageName.equals(currentSkuDetails2.b.optString("packageName"))) {
                                        throw new IllegalArgumentException("All SKUs must have the same package name.");
                                    }
                                }
                            }
                            com.android.billingclient.api.d_2 flowParams = new com.android.billingclient.api.d_2();
                            // a is true whenever the product has a package name, and b carries the
                            // account id, which is null before sign-in. Either one makes
                            // launchBillingFlow treat the flow as having extra parameters.
                            flowParams.a = !mSkuDetailsList.get(0).b.optString("packageName").isEmpty();
                            flowParams.b = accountId;
                            flowParams.d = null;
                            flowParams.c = null;
                            flowParams.e = 0;
                            flowParams.g = new ArrayList<>(mSkuDetailsList);
                            flowParams.h = false;
                            flowParams.f = y1.b_2.h;

                            w0.c_2 launchResult = launchBillingFlow(mActivity, flowParams);
                            int responseCode = launchResult.a;
                            getBillingResultDebugMsg(launchResult);
                            if (responseCode == 0) {
                                // The outcome arrives through onPurchasesUpdated
                                return false;
                            }
                            // Any other launch code is mapped and reported, and the request then
                            // finishes.
                            type = getResultFromBillingResponse(responseCode);
                        }
                    }
                    triggerPurchaseCompletedCallback(type, productID);
                    return true;
                }
            }, fallback);
        } else {
            mTaskRunner.execute(fallback);
        }
    }

    // Starts the purchase flow; failures are also reported to the purchases listener.
    private w0.c_2 launchBillingFlow(Activity activity, com.android.billingclient.api.d_2 flowParams) {
        // Runs on the task runner, which waits up to 5000 ms below for the buy bundle.
        com.android.billingclient.api.b_2 client = (com.android.billingclient.api.b_2) mBillingClient;
        Handler handler = client.c;
        w0.c_2 result;
        // The checks run in order and the first failing one picks the result. Example: an inapp
        // product with an account id set and client.j false ends with k_2.f.
        if (!client.b()) {
            result = w0.k_2.j;
        } else {
            ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
            skuDetailsList.addAll(flowParams.g);
            r_2 offerList = flowParams.f;
            Iterator<SkuDetails> skuIterator = skuDetailsList.iterator();
            SkuDetails skuDetails = skuIterator.hasNext() ? skuIterator.next() : null;
            Iterator offerIterator = offerList.iterator();
            com.android.billingclient.api.c_2 offer = (com.android.billingclient.api.c_2) (offerIterator.hasNext() ? offerIterator.next() : null);
            JSONObject skuJson = skuDetails.b;
            String sku = skuJson.optString("productId");
            String skuType = skuDetails.a();
            boolean hasExtraParams = flowParams.h || flowParams.b != null || flowParams.d != null || flowParams.e != 0 || flowParams.a;
            if (skuType.equals("subs") && !client.h) {
                result = w0.k_2.l;
            } else if (hasExtraParams && !client.j) {
                result = w0.k_2.f;
            } else if (skuDetailsList.size() > 1 && !client.o) {
                result = w0.k_2.m;
            } else if (!offerList.isEmpty() && !client.p) {
                result = w0.k_2.o;
            } else if (client.r && !client.j) {
                result = w0.k_2.p;
            } else {
                Callable callable = null;
                result = null;
                // With j set, a Bundle of flow options is built; otherwise the w0.r_2 callable
                // gets only the sku and its type.
                if (client.j) {
                    Bundle bundle = new Bundle();
                    bundle.putString("playBillingLibraryVersion", client.b);
                    if (flowParams.e != 0) {
                        bundle.putInt("prorationMode", flowParams.e);
                    }
                    if (!TextUtils.isEmpty(flowParams.b)) {
                        bundle.putString("accountId", flowParams.b);
                    }
                    if (!TextUtils.isEmpty(flowParams.d)) {
                        bundle.putString("obfuscatedProfileId", flowParams.d);
                    }
                    if (flowParams.h) {
                        bundle.putBoolean("vr", true);
                    }
                    if (!TextUtils.isEmpty(null)) {
                        bundle.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList(new String[]{null})));
                    }
                    if (!TextUtils.isEmpty(flowParams.c)) {
                        bundle.putString("oldSkuPurchaseToken", flowParams.c);
                    }
                    if (!TextUtils.isEmpty(null)) {
                        bundle.putString("oldSkuPurchaseId", null);
                    }
                    if (!TextUtils.isEmpty(null)) {
                        bundle.putString("paymentsPurchaseParams", null);
                    }
                    if (client.k && client.q) {
                        bundle.putBoolean("enablePendingPurchases", true);
                    }
                    if (client.r) {
                        bundle.putBoolean("enableAlternativeBilling", true);
                    }
                    // Each per-sku list gets one entry per sku, empty or not, so positions stay
                    // aligned with skuDetailsList. A list is put only when at least one entry is
                    // non-empty, except skuDetailsTokens, which holds only the tokens that are
                    // present.
                    if (!skuDetailsList.isEmpty()) {
                        ArrayList<String> skuDetailsTokens = new ArrayList<>();
                        ArrayList<String> offerIdTokens = new ArrayList<>();
                        ArrayList<String> offerIds = new ArrayList<>();
                        ArrayList<Integer> offerTypes = new ArrayList<>();
                        ArrayList<String> serializedDocids = new ArrayList<>();
                        boolean hasOfferIdTokens = false;
                        boolean hasOfferIds = false;
                        boolean hasOfferTypes = false;
                        boolean hasSerializedDocids = false;
                        for (SkuDetails details : skuDetailsList) {
                            boolean noToken = details.b.optString("skuDetailsToken").isEmpty();
                            JSONObject detailsJson = details.b;
                            if (!noToken) {
                                skuDetailsTokens.add(detailsJson.optString("skuDetailsToken"));
                            }
                            String offerIdToken = detailsJson.optString("offerIdToken");
                            // Falls back to the underscore key when offerIdToken is empty.
                            if (offerIdToken.isEmpty()) {
                                offerIdToken = detailsJson.optString("offer_id_token");
                            }
                            String offerId = detailsJson.optString("offer_id");
                            int offerType = detailsJson.optInt("offer_type");
                            String serializedDocid = detailsJson.optString("serializedDocid");
                            offerIdTokens.add(offerIdToken);
                            hasOfferIdTokens |= !TextUtils.isEmpty(offerIdToken);
                            offerIds.add(offerId);
                            hasOfferIds |= !TextUtils.isEmpty(offerId);
                            offerTypes.add(Integer.valueOf(offerType));
                            hasOfferTypes |= offerType != 0;
                            hasSerializedDocids |= !TextUtils.isEmpty(serializedDocid);
                            serializedDocids.add(serializedDocid);
                        }
                        if (!skuDetailsTokens.isEmpty()) {
                            bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                        }
                        if (hasOfferIdTokens) {
                            bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                        }
                        if (hasOfferIds) {
                            bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                        }
                        if (hasOfferTypes) {
                            bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                        }
                        if (hasSerializedDocids) {
                            bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocids);
                        }
                        // Skus after the first go into additionalSkus with their types; for
                        // example, three details give two entries in each list.
                        if (skuDetailsList.size() > 1) {
                            ArrayList<String> additionalSkus = new ArrayList<>(skuDetailsList.size() - 1);
                            ArrayList<String> additionalSkuTypes = new ArrayList<>(skuDetailsList.size() - 1);
                            for (int i = 1; i < skuDetailsList.size(); i++) {
                                additionalSkus.add(skuDetailsList.get(i).b.optString("productId"));
                                additionalSkuTypes.add(skuDetailsList.get(i).a());
                            }
                            bundle.putStringArrayList("additionalSkus", additionalSkus);
                            bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                        }
                    } else {
                        ArrayList<String> additionalSkus = new ArrayList<>(offerList.size() - 1);
                        ArrayList<String> additionalSkuTypes = new ArrayList<>(offerList.size() - 1);
                        ArrayList<String> skuDetailsTokens = new ArrayList<>();
                        ArrayList<String> offerIdTokens = new ArrayList<>();
                        if (offerList.size() > 0) {
                            offerList.get(0);
                            throw new NullPointerException();
                        }
                        bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                        if (!skuDetailsTokens.isEmpty()) {
                            bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                        }
                        if (!additionalSkus.isEmpty()) {
                            bundle.putStringArrayList("additionalSkus", additionalSkus);
                            bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                        }
                    }
                    // Offer id tokens need client.m; without it the launch fails before any call
                    // is made.
                    if (bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !client.m) {
                        result = w0.k_2.n;
                    } else {
                        boolean hasSkuPackageName;
                        if (!TextUtils.isEmpty(skuJson.optString("packageName"))) {
                            bundle.putString("skuPackageName", skuJson.optString("packageName"));
                            hasSkuPackageName = true;
                        } else {
                            if (offer != null) {
                                throw new NullPointerException();
                            }
                            hasSkuPackageName = false;
                        }
                        if (!TextUtils.isEmpty(null)) {
                            bundle.putString("accountName", null);
                        }
                        Intent proxyIntent = activity.getIntent();
                        // When the launching intent names a proxy package, its name and version
                        // are passed along. A package the package manager cannot find is reported
                        // with that text instead of failing the launch.
                        if (proxyIntent != null && !TextUtils.isEmpty(proxyIntent.getStringExtra("PROXY_PACKAGE"))) {
                            String proxyPackage = proxyIntent.getStringExtra("PROXY_PACKAGE");
                            bundle.putString("proxyPackage", proxyPackage);
                            try {
                                bundle.putString("proxyPackageVersion", client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                            } catch (PackageManager.NameNotFoundException e) {
                                bundle.putString("proxyPackageVersion", "package not found");
                            }
                        }
                        int apiVersion;
                        // The first matching flag wins: p with offers gives 17, n with a sku
                        // package name gives 15, k gives 9, and otherwise h picks 7 or 6. Example:
                        // p false, n true and a sku package name present give 15.
                        if (client.p && !offerList.isEmpty()) {
                            apiVersion = 17;
                        } else if (client.n && hasSkuPackageName) {
                            apiVersion = 15;
                        } else if (client.k) {
                            apiVersion = 9;
                        } else {
                            apiVersion = flowParams.h ? 7 : 6;
                        }
                        callable = new o_2(client, apiVersion, sku, skuType, flowParams, bundle);
                    }
                } else {
                    callable = new w0.r_2(client, sku, skuType);
                }
                if (callable != null) {
                    // The same 5000 ms bounds the wait on the future. A timeout or cancellation
                    // maps to one failure result, and any other exception maps to another.
                    Future future = client.g(callable, 5000L, null, handler);
                    try {
                        Bundle buyIntentBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                        int responseCode = y1.i_2.a(buyIntentBundle);
                        String debugMessage = y1.i_2.d(buyIntentBundle);
                        // A non-zero code is returned as a new result and posted to the handler
                        // unless the thread was interrupted; Thread.interrupted also clears that
                        // flag.
                        if (responseCode != 0) {
                            result = new w0.c_2();
                            result.a = responseCode;
                            result.b = debugMessage;
                            if (!Thread.interrupted()) {
                                handler.post(new w0.s_2(client, result));
                            }
                            return result;
                        }
                        // On success, ProxyBillingActivity is started with the bundle's
                        // BUY_INTENT, and k_2.i is returned at once.
                        Intent intent = new Intent(activity, ProxyBillingActivity.class);
                        intent.putExtra("BUY_INTENT", (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
                        activity.startActivity(intent);
                        return w0.k_2.i;
                    } catch (TimeoutException | CancellationException e) {
                        result = w0.k_2.k;
                    } catch (Exception e) {
                        result = w0.k_2.j;
                    }
                }
            }
        }
        // Failures that reach this point are posted to the client's handler as well as returned,
        // unless the interrupt flag was set, which interrupted() also clears.
        if (!Thread.interrupted()) {
            handler.post(new w0.s_2(client, result));
        }
        return result;
    }
}
