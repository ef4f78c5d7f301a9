/*
 * Builds the paywall column, then asks TWXPurchaseRepository for the store price of a single
 * product id. The matching SkuDetails is stored in sku for the Buy button. Purchase results arrive
 * through repository.onPurchaseResult, which is set in onCreateView and cleared in onDestroy
 * before the repository is ended. Buy only warns until a price lookup has filled sku, and both
 * back and Close finish with the close result.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.purchase.TWXPurchaseRepository
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.activities.dialog.button
import com.allalin.articlelibrary.ui.activities.dialog.column
import com.allalin.articlelibrary.ui.activities.dialog.finishWith
import com.allalin.articlelibrary.ui.activities.dialog.restorePurchases
import com.allalin.articlelibrary.ui.activities.dialog.text
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails

/**
 * Paywall for a collection (types 0 and 13 = subscriptions) or an item (type 1): purchase text,
 * store price, Buy, Restore, Sign in (entitlements) and Close. Results: REQUEST_CODE 7 with
 * MESSAGE 1 after a purchase or restore, MESSAGE 3 on close.
 */
class TWXPaywallFragment : TWXBaseFragment() {
    /**
     * One repository per fragment instance, ended in onDestroy.
     */
    private val repository = TWXPurchaseRepository()
    /**
     * Set only on the UI thread, once the lookup returns a matching product; null means Buy cannot
     * proceed.
     */
    private var sku: SkuDetails? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        requireActivity().setTitle(R.string.paywall_title)
        // A missing paywall_type reads as 0, a collection paywall.
        val type = requireArguments().getInt("paywall_type", 0)
        // Type 1: the item's own product unless it is already bought, then the collection's.
        val item = contentItem?.takeIf { type == 1 && !it.isPurchased(requireContext()) }
        // An item that is already bought, or whose product id is empty, makes the collection's
        // productIdentifier the one that is priced.
        val productId = item?.productIdentifier?.takeIf { it.isNotEmpty() } ?: collection?.productIdentifier
        val col = column()
        // The heading falls back through the purchase titles, then the plain titles; if all are
        // null the row stays GONE.
        col.text(item?.purchaseTitle ?: collection?.purchaseTitle ?: item?.title ?: collection?.title, 20f)
        col.text(item?.purchaseInfo ?: collection?.purchaseInfo)
        // Kept so showPrice can replace this text once the lookup answers.
        val price = col.text(getString(R.string.price_loading))
        col.button(R.string.buy) { buy() }
        col.button(R.string.restore_previous_purchases) { restorePurchases { requireActivity().finishWith(7, 1) } }
        // The sign-in screen gets a copy of this fragment's arguments, so changing them there
        // leaves these untouched.
        if (project?.supportsEntitlements() == true)
            col.button(R.string.sign_in) { switcher?.switchTo(TWXSignInFragment().apply { arguments = Bundle(this@TWXPaywallFragment.requireArguments()) }) }
        col.button(R.string.close_button) { close() }
        // Set before any purchase can start. The result may arrive off the main thread, hence
        // runOnUiThread, and activity? drops it after detach.
        repository.onPurchaseResult = { error ->
            activity?.runOnUiThread {
                // A null error means success and closes with MESSAGE 1.
                if (error == null) requireActivity().finishWith(7, 1) else TWXAlerter.showError(error, requireActivity())
            }
        }
        // With no product id, the price shows as unavailable at once and sku stays null, so Buy
        // only warns.
        if (productId.isNullOrEmpty()) showPrice(price, null)
        else repository.getPrices(requireActivity(), listOf(productId), object : TWXCallbackWithResult<List<SkuDetails?>?> {
            override fun callback(result: List<SkuDetails?>?) {
                // Only the entry whose sku equals productId counts; a null or empty list leaves
                // found null.
                val found = result?.firstOrNull { it?.sku == productId }
                activity?.runOnUiThread { sku = found; showPrice(price, found) }
            }
        }, if (type == 13) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP)
        return col.parent as View
    }

    private fun showPrice(view: TextView, details: SkuDetails?) {
        // The price callback can arrive after the fragment was removed.
        if (!isAdded) return
        view.text = details?.let { getString(R.string.price, it.price) } ?: getString(R.string.price_unavailable)
    }

    private fun buy() {
        // With no sku a message is shown instead, and the return leaves buy().
        val details = sku ?: return TWXAlerter.showMessage(getString(R.string.paywall_title),
            getString(R.string.purchase_unavailable), getString(R.string.ok), requireActivity())
        repository.buy(requireActivity(), details)
    }

    private fun close() = requireActivity().finishWith(7, 3)

    /**
     * Back is always consumed, so it closes with MESSAGE 3 instead of popping to an earlier
     * screen.
     */
    override fun onBackPressed(): Boolean {
        close()
        return true
    }

    override fun onDestroy() {
        // Cleared first, so a late purchase result cannot reach a destroyed fragment.
        repository.onPurchaseResult = null
        repository.end()
        super.onDestroy()
    }
}
