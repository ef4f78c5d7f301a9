/*
 * Wraps a Play BillingClient for price lookups and purchases. connect reuses a ready client or
 * builds one through the companion's connect, which answers once on the main thread. Purchase
 * results go through onPurchasesUpdated, which records owned products, acknowledges them and
 * reports to onPurchaseResult. The companion's connect and record are shared with
 * TWXRestorePurchaseRepo.
 */
package com.allalin.articlelibrary.data.purchase

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.room.models.TWXOwnedProducts
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Google Play Billing: product prices and the purchase flow. Only purchases Play reports as
 * PURCHASED are recorded as owned (TWXOwnedProducts). Without a reachable store the connection
 * fails and nothing counts as bought.
 */
class TWXPurchaseRepository {
    /**
     * Set in connect on the main thread; after end, the next call connects afresh.
     */
    private var client: BillingClient? = null
    private val main = Handler(Looper.getMainLooper())

    /** Set by a screen that buys: null after a completed purchase, else the reason it did not complete. */
    var onPurchaseResult: ((String?) -> Unit)? = null

    /** Store details of [productIds] (connection closed afterwards); `null` when the store cannot be reached or answers an error. */
    fun getPrices(activity: Activity, productIds: List<String>, callback: TWXCallbackWithResult<List<SkuDetails?>?>,
                  type: String = BillingClient.SkuType.INAPP) {
        connect(activity) { billing ->
            if (billing == null) {
                // Closes the client that failed to set up before reporting null.
                end()
                callback.callback(null)
                return@connect
            }
            val params = SkuDetailsParams.newBuilder().setSkusList(productIds).setType(type).build()
            billing.querySkuDetailsAsync(params) { result, details ->
                main.post { end() }
                // OK with no details gives an empty list, so callers can tell an empty answer from
                // a failure, which is null.
                callback.callback(if (result.responseCode == BillingClient.BillingResponseCode.OK) details ?: listOf() else null)
            }
        }
    }

    /** Opens Play's purchase sheet for [sku]; the outcome arrives through [onPurchaseResult]. */
    fun buy(activity: Activity, sku: SkuDetails) {
        connect(activity) { billing ->
            val result = billing?.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(sku).build())
            // Only a failure to open the sheet is reported here; success waits for the purchase
            // listener.
            if (result?.responseCode != BillingClient.BillingResponseCode.OK)
                onPurchaseResult?.invoke(result?.debugMessage?.takeIf { it.isNotEmpty() } ?: STORE_UNAVAILABLE)
        }
    }

    fun end() {
        client?.endConnection()
        client = null
    }

    /** Connects (once) and answers [ready] on the main thread with the client, or null if the store is unavailable. */
    private fun connect(context: Context, ready: (BillingClient?) -> Unit) {
        main.post {
            // A ready client is reused; one that is no longer ready is replaced.
            client?.takeIf { it.isReady }?.let { return@post ready(it) }
            // Each client routes purchases to onPurchasesUpdated with the context of the call that
            // created it.
            client = connect(context, main, { result, purchases -> onPurchasesUpdated(context, result, purchases) }, ready)
        }
    }

    private fun onPurchasesUpdated(context: Context, result: BillingResult, purchases: List<Purchase>?) {
        // Pending purchases are left out, so they are neither recorded nor acknowledged.
        val bought = purchases.orEmpty().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        if (result.responseCode == BillingClient.BillingResponseCode.OK && bought.isNotEmpty()) {
            record(context, bought, false)
            // Acknowledgement results are ignored.
            bought.filter { !it.isAcknowledged }.forEach { p ->
                client?.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build()) {}
            }
            onPurchaseResult?.invoke(null)
        } else {
            onPurchaseResult?.invoke(when {
                result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> CANCELLED
                // OK with nothing PURCHASED is reported as pending.
                result.responseCode == BillingClient.BillingResponseCode.OK -> PENDING
                else -> result.debugMessage.takeIf { it.isNotEmpty() } ?: STORE_UNAVAILABLE
            })
        }
    }

    companion object {
        const val STORE_UNAVAILABLE = "The store is not available."
        const val CANCELLED = "The purchase was cancelled."
        const val PENDING = "The purchase is pending."
        /**
         * The longest wait for billing setup, also used as the restore's overall limit.
         */
        internal const val TIMEOUT_MS = 15000L

        /**
         * Builds a client and starts its connection (call on the main thread); answers [ready] once, posted to
         * [main], with the client when set up, or null when the store is unavailable, disconnects or times out.
         */
        internal fun connect(context: Context, main: Handler, listener: PurchasesUpdatedListener, ready: (BillingClient?) -> Unit): BillingClient {
            // Whichever of setup, disconnect, exception or timeout comes first gives the answer;
            // later answers are dropped.
            val answered = AtomicBoolean(false)
            val answer = { c: BillingClient? -> if (answered.compareAndSet(false, true)) main.post { ready(c) } }
            val billing = BillingClient.newBuilder(context.applicationContext ?: context)
                .setListener(listener).enablePendingPurchases().build()
            // After 15 s, ready gets null even if the setup succeeds later.
            main.postDelayed({ answer(null) }, TIMEOUT_MS)
            try {
                billing.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(result: BillingResult) {
                        if (result.responseCode != BillingClient.BillingResponseCode.OK)
                            TWXLogger.info("Billing unavailable: " + result.debugMessage)
                        answer(if (result.responseCode == BillingClient.BillingResponseCode.OK) billing else null)
                    }

                    override fun onBillingServiceDisconnected() {
                        answer(null)
                    }
                })
            } catch (e: Exception) {
                TWXLogger.error("Billing connection failed", e)
                answer(null)
            }
            // Returned at once, before setup finishes, so the caller can hold it and end it later.
            return billing
        }

        /** Records the products of purchases that Play reports as PURCHASED. */
        internal fun record(context: Context, purchases: List<Purchase>, replace: Boolean) =
            TWXOwnedProducts.record(context, purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .flatMap { it.products }, replace)
    }
}
