/*
 * Fills a RecyclerView with a collection's content items. For each position it picks one of three
 * item-style cell holders, or an error cell, from the style the subclass supplies and the item's
 * content type. Subclasses provide getStyle and allowWebContent and are handed the prepared list
 * in preparingContentItemsAreDone. processContentItems gathers the product identifiers of paid
 * items, writes prices into each item's textLibrary through the purchase repository, then calls
 * preparingContentItemsAreDone on the main thread; setItems swaps the list and sends per-position
 * change notifications. The adapter also serves as the web-view callback for web cells, routing
 * link loads and popup windows to app handlers or TWXUrlNavigator.
 */
package com.allalin.articlelibrary.ui.collection.base.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.SkuDetails
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.purchase.TWXPurchaseRepository
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.collection.base.viewholders.TWXErrorViewHolder
import com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle.TWXItemStyleEmbeddedBrowseViewHolder
import com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle.TWXItemStyleViewHolder
import com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle.TWXItemStyleWebViewHolder
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder
import com.allalin.pageslibrary.views.viewpager.TWXViewPager
import com.allalin.pageslibrary.views.webview.TWXWebView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The TWXBaseCollectionAdapter is the base adapter to insert collection items into the cells of the recyclerview.
 */
abstract class TWXBaseCollectionAdapter protected constructor(
    protected val tag: String,
    protected val project: TWXProject,
    protected val context: Context,
    protected var listener: CollectionAdapterListener,
    private val twxWebViewListener: TWXWebViewListener,
    private val launcher: ActivityResultLauncher<Intent>
) : RecyclerView.Adapter<TWXBaseViewHolder<*>>(),
    TWXWebView.TWXCallbackWebView {

    /**
     * The three constraint sets are cloned once in init from layout resources and shared by every
     * holder this adapter creates.
     */
    private val centerSet: ConstraintSet =
        ConstraintSet()
    private val noCenterSet: ConstraintSet =
        ConstraintSet()
    private val centerButCenterInvisible: ConstraintSet =
        ConstraintSet()

    /**
     * Null until setItems runs; until then getItemCount reports 0 and getItemViewType returns -1.
     */
    protected var contentItems: List<TWXContentItemWithRelation>? = null
    /**
     * onCreateViewHolder reads this with !! for embedded web viewer cells, so it must be set
     * before such a cell is created; it is also passed to TWXUrlNavigator.
     */
    var collection: TWXCollection? = null
        protected set
    protected var fonts: List<TWXCustomFont>? = null
    protected var recyclerView: RecyclerView? = null
    /**
     * Handed only to embedded browse holders when they are created, so changing it later does not
     * reach holders that already exist.
     */
    protected var backgroundColor: Int = 0

    /**
     * Every holder created here receives this listener; the adapter itself only forwards it.
     */
    interface CollectionAdapterListener {
        fun onContentItemClicked(item: TWXContentItem?)
        fun onContentItemDownloadIconClicked(item: TWXContentItem?)
        fun onContentItemLongClicked(item: TWXContentItem?)
        fun onNewSize(count: Int, listLoaded: Boolean, tag: String?)
        fun reloadRecyclerView()
    }

    /**
     * A null result makes setItems drop the item at an existing position, and any result that is
     * not a TWXItemStyle makes getItemViewType choose the error cell.
     */
    protected abstract fun getStyle(item: TWXContentItemWithRelation?): TWXIStyle?
    protected abstract fun allowWebContent(): Boolean
    /**
     * Runs on the main dispatcher once prices are written into textLibrary, or at once when no
     * paid product identifiers were found.
     */
    protected abstract fun preparingContentItemsAreDone(contentItems: List<TWXContentItemWithRelation>)

    init {
        centerSet.clone(context, R.layout.layout_new_cell_style_with_center)
        noCenterSet.clone(context, R.layout.layout_new_cell_style_without_center)

        centerButCenterInvisible.clone(
            context,
            R.layout.layout_new_cell_style_with_center_but_no_textviews_in_it
        )
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept so subclasses can reach the hosting list; it is not cleared again here.
        this.recyclerView = recyclerView
    }


    override fun getItemCount(): Int {
        return contentItems?.size ?: 0
    }

    /**
     * Redraws everything without item animations; setItems is the path for position-level updates.
     */
    fun refresh() {
        notifyDataSetChanged()
    }

    /**
     * Every failed check, and any exception, yields -1, which onCreateViewHolder turns into a
     * TWXErrorViewHolder. Content types compare case-insensitively and web types also need
     * allowWebContent: "WebViewer" gives 5 when web content is allowed and 4 when it is not.
     */
    override fun getItemViewType(position: Int): Int {
        try {
            if (contentItems == null || contentItems!!.size <= position) return -1

            val style = getStyle(contentItems!![position])
            if (contentItems!![position].item == null) return -1

            return if (style is TWXItemStyle) {
                if (contentItems!![position].item!!.contentType.equals("webviewer", true) && allowWebContent()) {
                    VIEW_TYPE_ITEM_STYLE_WEBVIEWER
                } else if (contentItems!![position].item!!.contentType.equals(
                        "embedded-webviewer",
                        true
                    ) && allowWebContent()
                ) {
                    VIEW_TYPE_ITEM_STYLE_COLLECTION_WEBVIEWER
                } else {
                    VIEW_TYPE_ITEM_STYLE_NORMAL // TWXItemStyleViewHolder
                }
            } else {
                -1 // Error
            }
        } catch (ignore: Exception) {
            return -1 // Error
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TWXBaseViewHolder<*> {
        var holder: TWXBaseViewHolder<*>

        // This layout is built on every call, but only the error holder uses it.
        val layout = RelativeLayout(context)
        layout.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)

        when (viewType) {
            VIEW_TYPE_ITEM_STYLE_NORMAL -> holder = TWXItemStyleViewHolder(context, listener, centerSet, noCenterSet, centerButCenterInvisible, project)
            // Both web holders get this adapter as their web callback and a pager listener whose
            // isWebViewPagerScrollable starts false.
            VIEW_TYPE_ITEM_STYLE_WEBVIEWER -> holder = TWXItemStyleWebViewHolder(context, listener, centerSet, noCenterSet, centerButCenterInvisible, this, project, twxWebViewListener, object : TWXViewPager.OnViewPager2Listener {
                override var isWebViewPagerScrollable: Boolean = false
            })
            VIEW_TYPE_ITEM_STYLE_COLLECTION_WEBVIEWER -> holder = TWXItemStyleEmbeddedBrowseViewHolder(context, listener, centerSet, noCenterSet, centerButCenterInvisible, this, project, this.collection!!, this.backgroundColor, twxWebViewListener, object : TWXViewPager.OnViewPager2Listener {
                override var isWebViewPagerScrollable: Boolean = false
            })
            else -> holder = TWXErrorViewHolder(layout, context)
        }
        return holder
    }

    /**
     * Only holders that are TWXItemStyleViewHolder instances receive data here; every failure is
     * caught below.
     */
    override fun onBindViewHolder(holder: TWXBaseViewHolder<*>, position: Int) {
        try {
            val item = contentItems!![position]
            // Debug info is shown only when the context is a TWXBaseCollectionActivity with its
            // flag switched on.
            val isDebug = (if (context is TWXBaseCollectionActivity) context.isShowDebugInfo else false)
            val style = getStyle(item)

            if (holder is TWXItemStyleViewHolder) {
                // A weblink item with collections uses its first collection; any other item uses
                // the collection whose id equals targetCollectionId, or null when none matches.
                val relatedCollection: TWXCollection? = if (item.item?.contentType == "weblink" && !item.collections.isNullOrEmpty()) {
                    item.collections?.get(0)
                } else {
                    item.collections?.firstOrNull { it.id == item.item!!.targetCollectionId }
                }
                (holder).onBind(relatedCollection, item.item, style as TWXItemStyle, fonts, isDebug)
            }
        } catch (e: Exception) {
            // Binding errors are always logged, but they reach the screen only in debug mode and
            // only when the context is a TWXBaseCollectionActivity.
            if (TWXDebugKit.isDebugMode() && context is TWXBaseCollectionActivity) {
                context.displayError(e.message)
            }
            TWXLogger.error(e)
        }
    }

    /**
     * Holders release their bound state as soon as they leave the window, not only when they are
     * recycled.
     */
    override fun onViewDetachedFromWindow(holder: TWXBaseViewHolder<*>) {
        if (holder is TWXItemStyleViewHolder) {
            holder.onUnbind()
        }
    }

    /**
     * The loading, title, close and analytics callbacks do nothing here; subclasses can override
     * them.
     */
    override fun onStartLoading() {

    }

    override fun onError(error: String?) {

    }

    override fun onFinishedLoading() {

    }

    override fun onReceivedTitle(title: String?) {

    }

    public override fun onCloseWindow() {

    }

    override fun registerWebLinkAnalyticEvent(uri: Uri) {
    }

    /**
     * Override the url loading of a webview.
     */
    private fun onLoadOverrideWebviewUrl(url: String?, webView: WebView?, shouldOpenExternally: Boolean): Boolean {
        // Returning false lets the web view load the url itself; true means it was handled here.
        if (url == null) {
            return false
        }

        // A url without a scheme, such as a relative path, also returns false.
        val uri = Uri.parse(url)
        uri.scheme ?: return false

        try {
            // fb and facebook links open an external activity through ACTION_VIEW, yet false is
            // returned, so the web view also goes on with the load.
            if ((uri.scheme != null) &&
                (uri.scheme.equals("fb", true) || uri.scheme.equals("facebook", true))
            ) {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                context.startActivity(intent)
                return false
            } else if ((uri.scheme != null) && uri.scheme.equals("tp-device-info", true)) {
                val udid = TWXDeviceKit.getUUID(context)
                val version = TWXReaderSettings.appVersion(context)
                val appIdentifier = TWXReaderSettings.appIdentifier(context)
                TWXJavaScriptKit.runGetDeviceInfo(uri, webView!!, udid!!, version, appIdentifier, this.project.entitlementToken)
                return true
            }
        } catch (e: Exception) {
            // Exceptions from either branch are only logged, and the checks below then run on the
            // same url.
            TWXLogger.error(e.toString())
        }

        // Internal links load in the same web view unless the call comes from a popup
        // (shouldOpenExternally true); flushing the CookieManager writes the cookies held so far
        // to storage.
        if (!shouldOpenExternally && TWXUrlNavigator.isAnInternalLink(url)) {
            webView!!.loadUrl(url)
            CookieManager.getInstance().flush()
            return true
        }

        // Entitlement token requests are answered through the script kit, and the method then
        // reports true.
        if ((uri.scheme != null) && uri.scheme.equals("tp-entitlements-get-token", true)) {
            TWXJavaScriptKit.runGetEntitlementToken(uri, webView!!, this.project.entitlementToken)
        } else if (uri.scheme.equals("tp-device-info", true)) {
            val udid = TWXDeviceKit.getUUID(context)
            val version = TWXReaderSettings.appVersion(context)
            val appIdentifier = TWXReaderSettings.appIdentifier(context)
            TWXJavaScriptKit.runGetDeviceInfo(uri, webView!!, udid!!, version, appIdentifier, this.project.entitlementToken)
        } else {
            // Any other url goes to TWXUrlNavigator and its start result is returned; the context
            // must be an Activity for this cast.
            val navigator = TWXUrlNavigator(url, context as Activity, launcher, this.project, collection, null, webView as? TWXWebView)
            return navigator.start()
        }

        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?, extern: Boolean): Boolean {
        // The extern argument is ignored, so page links are always treated as not opened
        // externally.
        return onLoadOverrideWebviewUrl(url, view, false)
    }

    override fun onCreateWindow(view: WebView?, resultMsg: Message?): Boolean {
        // The child WebView is never shown. Its first onPageStarted sends the url through
        // onLoadOverrideWebviewUrl with shouldOpenExternally true, so internal links skip the
        // in-view load, and hasLoaded makes sure only that first page is routed.
        val childWebView = WebView(context)
        childWebView.webViewClient = object : WebViewClient() {
            var hasLoaded = false

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                if (hasLoaded) return
                hasLoaded = true
                TWXLogger.info("Loading popup view: $url")
                this@TWXBaseCollectionAdapter.onLoadOverrideWebviewUrl(url, view, true)
                super.onPageStarted(view, url, favicon)
            }
        }

        // These file-URL setters are applied only below API 30, where they are deprecated and
        // already default to false.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            childWebView.settings.allowUniversalAccessFromFileURLs = false
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            childWebView.settings.allowFileAccessFromFileURLs = false
        }

        // File and content access are switched off for the popup view on every API level.
        childWebView.settings.allowFileAccess = false
        childWebView.settings.allowContentAccess = false

        // Giving the child to the WebViewTransport and sending the message finishes window
        // creation; resultMsg must not be null.
        val transport = resultMsg!!.obj as WebView.WebViewTransport
        transport.webView = childWebView
        resultMsg.sendToTarget()
        return true
    }

    protected fun setItems(newList: List<TWXContentItemWithRelation>) {
        // The old list is captured before the swap so notifications can compare positions.
        // Removals at the tail go first: old size 5 and new size 3 notify removals at 4, then 3.
        val oldItems = contentItems ?: emptyList()
        contentItems = newList
        contentItems?.let {
            // Remove items if new ones are less
            if (oldItems.size > it.size) {
                for (i in oldItems.lastIndex downTo it.size) {
                    this.notifyItemRemoved(i)
                }
            }
            // Update or add items
            for (i in (it.size - 1) downTo 0) {
                val old = if (i < oldItems.size) oldItems[i] else null
                val new = it[i]
                if (old == null) {
                    this.notifyItemInserted(i)
                } else {
                    // Only existing positions are checked for a null style. Removing one needs the
                    // new list to be an ArrayList at run time.
                    if (getStyle(new) == null) {
                        (contentItems as ArrayList).removeAt(i)
                        this.notifyItemRemoved(i)
                        continue
                    }
                    if (new.item!! != old.item || new.collections != old.collections)
                        this.notifyItemChanged(i)
                }
            }
        }
    }

    /**
     * Sets the offline flag on the matching collection instance inside contentItems without
     * notifying the adapter, so redrawing is up to the caller.
     */
    fun updateCollectionIsOffline(item: TWXContentItem, collection: TWXCollection) {
        val relation = contentItems?.firstOrNull { it.item?.id == item.id }
        val relatedCollection = relation?.collections?.firstOrNull { it.id == collection.id }
        relatedCollection?.isOffline = collection.isOffline
    }

    /**
     * Returns a new list of the items that have a related collection with this id; it is empty
     * when contentItems is null.
     */
    fun getContentItemsWithCollection(collectionId: String): ArrayList<TWXContentItem> {
        return ArrayList(contentItems?.filter { item ->
            item.collections?.firstOrNull { it.id == collectionId } != null
        }?.mapNotNull { it.item } ?: emptyList())
    }

    /**
     * Collects the product identifiers of the paid content items, so the content items are only
     * shown once they contain the correct price.
     *
     * @param contentItems  The list of content items with relationship
     */
    protected fun processContentItems(contentItems: List<TWXContentItemWithRelation>?) {
        // Collection-link and weblink items are priced from their first related collection, and
        // all other items from their own product identifier. Paid ones add their identifier; free
        // ones get an empty "price" entry, which setPrice later treats as already priced. Example:
        // a paid article "a" and a free article give productIds ["a"] and price "" for the free
        // one.
        if (contentItems == null) return
        var productIds = ArrayList<String>()
        val mapItemPurchaseId: HashMap<String, String> = HashMap()

        for (relation in contentItems) {
            // Each relation must carry an item, and link items must have a non-null collections
            // list.
            val item = relation.item!!
            if (item.contentType != "collection-link" && item.contentType != "weblink") {
                if (item.productIdentifier != null && !item.isFree) {
                    productIds.add(item.productIdentifier!!)
                    continue
                }
                (item.textLibrary as HashMap<String, String?>)["price"] = ""
                continue
            }
            if (relation.collections!!.isNotEmpty()) {
                val collection = relation.collections!![0]
                if (collection.productIdentifier != null && !collection.isFree!!) {
                    productIds.add(collection.productIdentifier!!)
                    continue
                }
                (item.textLibrary as HashMap<String, String?>)["price"] = ""
            }
        }

        setPrice(productIds, contentItems, mapItemPurchaseId)
    }

    private fun setPrice(
        skuDetails: List<String> = emptyList(),
        contentItems: List<TWXContentItemWithRelation>,
        mapItemPurchaseId: HashMap<String, String>,
    ) {
        // With no paid identifiers the list still reaches preparingContentItemsAreDone, on the
        // main dispatcher.
        if (skuDetails.isNullOrEmpty()) {
            CoroutineScope(Dispatchers.Main).launch {
                preparingContentItemsAreDone(contentItems)
            }
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            // Prices are requested with the context cast to Activity; the callback below handles
            // both a null and a filled result.
            TWXPurchaseRepository().getPrices(context as Activity, skuDetails, object : TWXCallbackWithResult<List<SkuDetails?>?> {
                override fun callback(result: List<SkuDetails?>?) {
                    // A null result gives every still-unpriced item the text "{price}" in reviewer
                    // mode and an empty string otherwise.
                    if (result == null) {
                        for (relation in contentItems) {
                            val item = relation.item!!
                            if (item.textLibrary!!.containsKey("price")) continue
                            if (TWXReaderSettings.isReviewerMode()) {
                                (item.textLibrary as HashMap<String, String?>)["price"] = "{price}"
                            } else {
                                (item.textLibrary as HashMap<String, String?>)["price"] = ""
                            }
                        }
                    } else {
                        for (relation in contentItems) {
                            val item = relation.item!!
                            // Items that already hold a "price" key, set in processContentItems,
                            // are skipped.
                            if (item.textLibrary!!.containsKey("price")) continue

                            var productId: String? = item.productIdentifier
                            // A link item whose collections list is empty keeps its own
                            // productIdentifier.
                            if (item.contentType == "collection-link" || item.contentType == "weblink") {
                                if (relation.collections!!.isNotEmpty()) {
                                    productId = relation.collections!![0].productIdentifier
                                }
                            }

                            if (productId.isNullOrEmpty()) continue

                            setPriceValue(productId, result, item)
                        }
                    }

                    // The finished list goes back to the subclass on the main dispatcher, whatever
                    // thread the callback ran on.
                    CoroutineScope(Dispatchers.Main).launch {
                        preparingContentItemsAreDone(contentItems)
                    }
                }
            })
        }
    }

    /**
     * The first SkuDetails whose sku equals the identifier supplies its formatted price; with no
     * match the literal text "{price}" is written instead.
     */
    internal fun setPriceValue(productIdentifier: String?, skuDetailList: List<SkuDetails?>, item: TWXContentItem) {
        var productIdentifierFound = false
        for (skuDetail in skuDetailList) {
            if (skuDetail?.sku != productIdentifier) continue
            (item.textLibrary as HashMap<String, String?>)["price"] = skuDetail!!.price
            productIdentifierFound = true
            break
        }
        if (!productIdentifierFound) {
            (item.textLibrary as HashMap<String, String?>)["price"] = "{price}"
        }
    }

    companion object {
        /**
         * These view types sit beside -1, which getItemViewType returns for the error cell.
         */
        private const val VIEW_TYPE_ITEM_STYLE_NORMAL = 4
        private const val VIEW_TYPE_ITEM_STYLE_WEBVIEWER = 5
        private const val VIEW_TYPE_ITEM_STYLE_COLLECTION_WEBVIEWER = 6
    }

}
