/*
 * Connects through TWXPurchaseRepository.connect, queries in-app purchases and then subscriptions,
 * records both and finishes once. finish is guarded by done, so the first of a query result, a
 * failed connection or the timeout decides the answer, and the client is closed on the main
 * thread.
 */
package com.allalin.articlelibrary.data.purchase

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Restores the purchases Play reports for this account (in-app products and subscriptions), then
 * completes on the main thread: null if something was restored, [NO_PURCHASES] if nothing (also
 * when the store cannot be reached), else the store's error text.
 */
class TWXRestorePurchaseRepo(private val completion: TWXCallbackCompletion, private val project: TWXProject, private val activity: Activity) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Makes finish take effect only once.
     */
    private val done = AtomicBoolean(false)
    private var client: BillingClient? = null

    fun start() {
        main.post {
            // An overall limit covering both queries, not just the connection.
            main.postDelayed({ finish(NO_PURCHASES) }, TWXPurchaseRepository.TIMEOUT_MS)
            // Purchase updates that arrive during a restore are ignored.
            client = TWXPurchaseRepository.connect(activity, main, { _, _ -> }) { billing ->
                if (billing != null) query(billing) else finish(NO_PURCHASES)
            }
        }
    }

    private fun query(billing: BillingClient) {
        billing.queryPurchasesAsync(BillingClient.SkuType.INAPP) { r1, inApp ->
            if (r1.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchasesAsync finish(r1.debugMessage)
            billing.queryPurchasesAsync(BillingClient.SkuType.SUBS) { r2, subs ->
                if (r2.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchasesAsync finish(r2.debugMessage)
                val all: List<Purchase> = inApp + subs
                // Passes replace = true, unlike the purchase flow, which passes false.
                TWXPurchaseRepository.record(activity, all, true)
                // Purchases that are only pending still give NO_PURCHASES.
                finish(if (all.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) null else NO_PURCHASES)
            }
        }
    }

    private fun finish(result: String?) {
        if (!done.compareAndSet(false, true)) return
        main.post {
            client?.endConnection()
            // An empty store message becomes "Restore failed", while null stays null for success.
            completion.complete(result?.ifEmpty { "Restore failed" })
        }
    }

    companion object {
        const val NO_PURCHASES = "NO_PURCHASES"
    }
}
