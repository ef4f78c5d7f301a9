/*
 * Routes a link tapped in the reader to the handler for its scheme, such as sign-in, logout,
 * search, paywall, mail, phone, share, paging, collection links, web and PDF links, and back
 * history. start tries each handler in a fixed order, and the first one that returns true owns the
 * link; if none does, the UrlCallback gets isNotUrl. Handlers that open a screen report success
 * through finish, which calls isUrl. Some handlers only queue a Room task with a callback object,
 * and that callback finishes the work later. A back stack of link strings is kept in companion
 * fields and shared by every instance: start pushes a reverse link after each handled URL, and
 * tp-history-back pops one and runs it through a new navigator.
 */
package com.allalin.articlelibrary.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils

import androidx.activity.result.ActivityResultLauncher

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.purchase.TWXRestorePurchaseRepo
import com.allalin.articlelibrary.data.retrofit.calls.RegisterCalls
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXCustomVars
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXCacheKit
import com.allalin.articlelibrary.kits.TWXCrashKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.articlelibrary.util.apprater.TWXAppRater
import com.allalin.articlelibrary.util.categories.TWXString
import com.allalin.pageslibrary.models.interfaces.IPageViewHolder
import com.allalin.pageslibrary.views.webview.TWXWebView

import java.lang.ref.WeakReference
import java.util.Locale

/**
 * TWXUrlNavigator
 *   The role of this class is to navigate weblinks ("tp-*" : example: "tp-appstore-rating://", "tp-search://")
 *   and to save history back.
 *   We use a stack that contains the urls you would like to go to if someone press on the "back" button
 * Handlers include:
 *   - onLoadCrash (example: tp-crash://)
 *   - onLoadRegisterTestDevice
 *   - onLoadDeviceInfo
 *   - onLoadWhatsappSend
 *   - onSaveHistoryBack
 *   - onLoadHistoryBack
 *   - onLoadArticlePageOrLocation
 *   - onLoadUrlNavigateTpCollection
 *   - onLoadUrlOnLoadUri
 *
 * Open article / paywall link: start(callback)
 *
 */
@Suppress("unused")
class TWXUrlNavigator(url: String,
                      activity: Activity?,
                      private val launcher: ActivityResultLauncher<Intent>,
                      private val project: TWXProject,
                      private val collection: TWXCollection?,
                      private val contentItem: TWXContentItem? = null,
                      private val webView: TWXWebView? = null,
                      private val currentPageNumber: Int = 0,
                      private val lastPageNumber: Int = 0,
                      private var extern: Boolean = false) {

    private val uri: Uri = Uri.parse(if (url.startsWith("www.")) "https://$url" else url)
    /**
     * Stays null unless the content item has an id that is not blank, so the share, collection and
     * page-link handlers get null instead of an empty id.
     */
    private var itemId: String? = null
    /**
     * Held weakly so a pending navigator does not keep a finished activity in memory. start reads
     * it again before each handler and does nothing activity-bound once it has been collected.
     */
    private val activity: WeakReference<Activity?> = WeakReference(activity)

    init {
        // The trim with "it <= ' '" also strips control characters, so an id made only of
        // whitespace counts as empty.
        if (this.contentItem != null && this.contentItem.id.trim { it <= ' ' } != "") {
            this.itemId = this.contentItem.id
        }
    }

    /**
     * Convenience entry point whose default UrlCallback ignores success and shows an "unsupported
     * URL" error for links no handler accepts. The error is shown only while the activity is still
     * alive.
     */
    fun start(tpCollectionCallback: TpCollectionCallback? = null, forceFullReloadCallback: FullReloadCallback? = null): Boolean {
        return start(object : UrlCallback {
            override fun isUrl() {
                return
            }

            override fun isNotUrl(uri: Uri) {
                val currentActivity = activity.get()
                if (currentActivity != null)
                    showUnsupportedLinkView(currentActivity, uri.toString())
            }
        }, tpCollectionCallback, forceFullReloadCallback)
    }

    /**
     * start if url is processable in sequence order , otherwise return false
     */
    fun start(urlCallback: UrlCallback?, tpCollectionCallback: TpCollectionCallback?, forceFullReloadCallback: FullReloadCallback? = null): Boolean {
        // The order of handlers matters, because each one claims only its own scheme and the first
        // true wins. For example, http links are checked by onLoadUrlOnLoadUri before tp-pagelink
        // links.
        var handled = false
        if (activity.get() != null) {
            if (onLoadUrlSignIn(uri, project, collection, activity.get(), urlCallback, launcher)) {
                handled = true
            } else if (onLoadUrlSetCustomVars(uri, activity.get(), launcher, project, urlCallback)) {
                handled = true
            } else if (onLoadUrlLogout(uri, activity.get(), project, collection, urlCallback)) {
                handled = true
            } else if (onLoadUrlSearchLink(uri, activity.get(), project, urlCallback, launcher)) {
                handled = true
            } else if (onLoadUrlRateApp(uri, activity.get(), urlCallback)) {
                handled = true
            } else if (onLoadUrlMailLink(uri, activity.get(), urlCallback)) {
                handled = true
            } else if (onLoadUrlPaywall(uri, activity.get(), project, collection, urlCallback, launcher)) {
                handled = true
            } else if (onLoadUrlTelephoneLink(uri, activity.get(), urlCallback)) {
                handled = true
            } else if (onLoadUrlShare(uri, itemId, activity.get(), project, urlCallback)) {
                handled = true
            } else if (onLoadUrlNavigateUp(uri, activity.get(), urlCallback)) {
                handled = true
            } else if (onLoadUrlNavigateTpCollection(uri, activity.get(), project, collection, itemId, urlCallback, tpCollectionCallback, extern, launcher)) {
                handled = true
            } else if (onLoadUrlOnLoadUri(uri, project, collection, contentItem, currentPageNumber, activity.get(), launcher, urlCallback)) {
                handled = true
            } else if (onLoadUrlTpPageLink(uri, activity.get(), project, collection, itemId, currentPageNumber, urlCallback, tpCollectionCallback, launcher)) {
                handled = true
            } else if (onLoadUrlTpRestorePurchase(uri, activity.get(), project, urlCallback, forceFullReloadCallback)) {
                handled = true
            } else if (onLoadUrlTpDownloadsUri(uri, activity.get(), launcher, project,  urlCallback)) {
                handled = true
            } else if (onLoadUrlTpLibraryUri(uri, activity.get(), launcher, project,  urlCallback)) {
                handled = true
            } else if (onLoadPageArticle(uri, currentPageNumber, lastPageNumber, tpCollectionCallback)) {
                handled = true
            } else if (onLoadHistoryBack(uri, project, collection, contentItem, activity.get(), currentPageNumber, lastPageNumber, urlCallback, tpCollectionCallback, forceFullReloadCallback, launcher)) { // do not move
                handled = true
            } else if (onLoadDeviceInfo(uri, project, activity.get(), webView)) {
                handled = true
            }
        }
        // This second group still runs when the activity is gone, and only if nothing above took
        // the link. A get-custom-vars link, or any URL containing the share marker, counts as
        // handled even though nothing is done with it here.
        if (handled ||
            onLoadRegisterTestDevice(uri, project, activity.get()) ||
            activity.get()?.let { onLoadWhatsappSend(uri, it) } == true ||
            onLoadCrash(uri) ||
            (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_GET_CUSTOM_VARS, ignoreCase = true)) ||
            uri.toString().contains("whatsapp://send")

        ) {



            // skip
        } else {
            // Nothing is pushed on the back stack for an unhandled link, and the saveHistory and
            // isTpHistoryBack flags keep their values.
            urlCallback?.isNotUrl(uri)
            return false
        }

        // A link is recorded only when it was not reached through tp-history-back and no paging
        // handler turned recording off. Both flags are then reset, so each call to start affects
        // only its own link.
        if (!isTpHistoryBack && saveHistory) {
            onSaveHistoryBack(uri, contentItem, currentPageNumber)
        }
        saveHistory = true
        isTpHistoryBack = false
        return true
    }

    /**
     * Result channel for start. isUrl means a handler took the link, and isNotUrl gets the link
     * that no handler accepted.
     */
    interface UrlCallback {
        fun isUrl()
        fun isNotUrl(uri: Uri)
    }

    /**
     * Lets the current reader screen take a move within the content it already shows, instead of
     * starting a new screen. pageNumber is 0-based.
     */
    interface TpCollectionCallback {
        fun onUrlLoadIsSameContentItem(pageNumber: Int)
        fun onUrlLoadIsSameCollection(contentItem: TWXContentItem?, pageNumber: Int)
    }

    /**
     * Called when a finished action needs the current screen to reload all its data.
     */
    interface FullReloadCallback {
        fun onFullReload()
    }

    companion object {

        /**
         * Public names shared with other classes. The "=1" strings further down are markers
         * searched for anywhere in a URL, not schemes.
         */
        const val WEBLINK = "weblink"
        const val COLLECTION_LINK = "collection-link"
        const val WHATSAPP_SHARE = "whatsapp://send"
        const val TWX_FULL_RESTORE_PURCHASES = "tp-restore-purchases"

        /**
         * Hosts of tp-collection links: "parent" closes the current screen with a result code, and
         * "root" goes to the root collection.
         */
        private const val TWX_HOST_ROOT = "root"
        private const val TWX_HOST_PARENT = "parent"

        const val TWX_SCHEME_CLOSE = "tp-close"
        const val TWX_SCHEME_TP_COLLECTION = "tp-collection"
        const val TWX_SCHEME_TP_PAGELINK = "tp-pagelink"
        const val TWX_SCHEME_NAVIGATE_UP = "tp-navigate-up"
        const val TWX_SCHEME_NAV_TO = "navto"
        const val TWX_SCHEME_NEXT_PAGE = "tp-next-page"
        const val TWX_SCHEME_NEXT_ARTICLE = "tp-next-article"
        const val TWX_SCHEME_PREVIOUS_PAGE = "tp-previous-page"
        const val TWX_SCHEME_PREVIOUS_ARTICLE = "tp-previous-article"
        const val TWX_SCHEME_FIRST_ARTICLE = "tp-first-article"
        const val TWX_SCHEME_LAST_ARTICLE = "tp-last-article"
        const val TWX_SCHEME_ARTICLE_TOP = "tp-article-top"
        const val TWX_SCHEME_ARTICLE_BOTTOM = "tp-article-bottom"
        const val TWX_SCHEME_TOC = "tp-toc"
        const val TWX_SCHEME_SHARE = "tp-share"
        const val TWX_HOST_SHOW = "show"
        const val TWX_HOST_HIDE = "hide"
        const val TWX_HOST_TOGGLE = "toggle"
        const val TWX_SCHEME_GET_CUSTOM_VARS = "tp-get-custom-vars"
        const val TWX_SCHEME_DEVICE_INFO = "tp-device-info"
        const val TWX_SCHEME_ENTITLEMENT_GET_TOKEN = "tp-entitlement-get-token"
        const val TWX_SCHEME_ENTITLEMENT_SET_TOKEN = "tp-entitlement-set-token"
        const val TWX_SCHEME_ENTITLEMENTS_SET_TOKEN = "tp-entitlements-set-token"
        const val TWX_SCHEME_ENTITLEMENTS_GET_TOKEN = "tp-entitlements-get-token"
        const val TWX_SCHEME_ENTITLEMENTS_SIGN_IN = "tp-entitlements-signin"
        const val TWX_SCHEME_ENTITLEMENTS_CLEAR_TOKEN = "tp-entitlements-clear-token"
        const val TWX_SCHEME_ENTITLEMENTS_REGISTER = "tp-entitlements-register"
        const val TWX_SCHEME_OPEN_IN_DEVICE_BROWSER = "tp-open-in-device-browser=1"
        const val TWX_SCHEME_OPEN_IN_WEB_BROWSER = "tp-open-in-web-browser=1"
        const val TWX_SCHEME_TOOLBAR = "tp-toolbar"
        const val TWX_HOST_HAMBURGER_MENU = "hamburger-menu"
        private const val TWX_SCHEME_STORE = "tp-store"
        private const val TWX_SCHEME_LIBRARY = "tp-library"
        private const val TWX_SCHEME_DOWNLOADS = "tp-downloads"
        private const val TWX_SCHEME_HISTORY_BACK = "tp-history-back"
        private const val TWX_SCHEME_GO_TO_FIRST_PAGE = "tp-first-page"
        private const val TWX_SCHEME_GO_TO_LAST_PAGE = "tp-last-page"
        private const val TWX_SCHEME_SEARCH = "tp-search"
        private const val TWX_SCHEME_TP_PAYWALL = "tp-paywall"
        private const val TWX_SCHEME_SUBSCRIPTIONS = "tp-subscriptions"
        private const val TWX_SCHEME_CRASH = "tp-crash"
        private const val TWX_SCHEME_RATE_MY_APP = "tp-appstore-rating"
        private const val TWX_SCHEME_SET_CUSTOM_VARS = "tp-set-custom-vars"
        private const val TWX_REGISTER_TEST_DEVICE = "tp-register-test-device"
        private const val TWX_STARTS_WITH_TELEPHONE_1 = "tel:"
        private const val TWX_STARTS_WITH_TELEPHONE_2 = "callto:"
        private const val TWX_STARTS_WITH_MAIL_TO = "mailto"

        /**
         * Other scheme names accepted with the same meaning as the tp- paging schemes.
         */
        private const val TWX_FULL_NEXT_PAGE = "goto_next_page"
        private const val TWX_FULL_PREVIOUS_PAGE = "goto_previous_page"
        private const val TWX_FULL_GO_TO_FIRST_PAGE = "goto_first_page"
        private const val TWX_FULL_GO_TO_LAST_PAGE = "goto_last_page"

        private const val TWX_PAGE_NUMBER = "page_number"

        /**
         * Suffix added to back entries made for tp-collection links. When such an entry is popped,
         * the screen is closed with onBackPressed instead of the link being run.
         */
        private const val TWX_NEW_PARENT = "NEW_PARENT"


        private var isTpHistoryBack = false // true while a tp-history-back link is being handled

        /**
         * Back stack of link strings, with the newest entry last. It is shared by all navigators
         * in the process; onLoadHistoryBack pops from the end, and the library and downloads
         * handlers look at the last entry.
         */
        internal var historyBackList: MutableList<String> = ArrayList()

        /**
         * Set to false by onLoadPageArticle when a next or previous move would leave the page
         * range, so start skips recording that link. start sets it back to true afterwards.
         */
        private var saveHistory = true
        /**
         * onLoadHistoryBack sets this to false. It is internal, so other classes in the module can
         * read or reset it.
         */
        internal var trackAnalytics = true

        fun onLoadUrlTpRestorePurchase(uri: Uri, context: Activity?, project: TWXProject?, urlCallback: UrlCallback?, fullReloadCallback: FullReloadCallback?): Boolean {
            if (uri.scheme != null && uri.scheme.equals(TWX_FULL_RESTORE_PURCHASES, ignoreCase = true)) {
                // The completion gets the full-reload callback, so the screen can be refreshed
                // once the restore has finished. finish is called right after start() returns,
                // without waiting for that completion.
                val completion = RestorePurchaseCallbackCompletion(context, project, fullReloadCallback )
                TWXRestorePurchaseRepo(completion, project!!, context!!).start()
                finish(urlCallback)
                return true
            }
            return false
        }

        /**
         * Shows the "no previous purchases" alert; the context must not be null.
         */
        private fun displayMessage(context: Context?) {
            TWXAlerter.showMessage(R.string.restore_previous_purchases, R.string.no_previous_purchases, R.string.ok, context!!, null)
        }

        private fun onLoadUrlSetCustomVars(uri: Uri, context: Activity?, launcher: ActivityResultLauncher<Intent>, project: TWXProject, urlCallback: UrlCallback?): Boolean {
            val result: Boolean
            val scheme = uri.scheme
            if (scheme != null && scheme.equals(TWX_SCHEME_SET_CUSTOM_VARS, ignoreCase = true)) {

                // The custom variables are parsed from the link and stored under the project id
                // before the reload, so the reload already sees the new values.
                TWXCustomVars.getInstance().process(context!!, uri, project.id)

                // Only the two collection screens know how to reload themselves with a progress
                // HUD; any other activity just gets the variables stored.
                when (context) {
                        is TWXBrowseCollectionActivity -> context.forceFullReloadWithHUD(
                                launcher
                        )
                        is TWXDetailCollectionActivity -> context.forceFullReloadWithHUD(
                            launcher
                        )
                }

                finish(urlCallback)
                result = true
            } else {
                result = false
            }

            return result
        }

        private fun onLoadUrlLogout(uri: Uri, context: Activity?, project: TWXProject, collection: TWXCollection?, urlCallback: UrlCallback?): Boolean {
            val result: Boolean
            val scheme = uri.scheme
            if (scheme != null && scheme.equals(TWX_SCHEME_ENTITLEMENTS_CLEAR_TOKEN, ignoreCase = true)) {

                // The sign-out steps all run at once: analytics sign-out, web cache clear, logout
                // tracking and session stop. The database cleanup is then queued.
                TWXAnalyticsService.getInstance(context!!)!!.signoutFromProject(project)

                TWXCacheKit.clearWebCache()
                TWXLogger.info("Entitlement LOGOUT succeed")
                TWXNewAnalyticsService.getInstance(context)!!.trackEntitlementLogout(project)
                TWXNewAnalyticsService.getInstance(context)!!.stopSessionForProject()

                // urlCallback is passed to LogoutRoomCallback here instead of finish being called,
                // so isUrl is left to that callback.
                TWXDatabaseHelper.executeTask(context, LogoutRoomCallback(project, collection, context, urlCallback))


                result = true
            } else {
                result = false
            }

            return result
        }

        private fun onLoadUrlSignIn(uri: Uri, project: TWXProject, collection: TWXCollection?, context: Activity?, urlCallback: UrlCallback?, launcher: ActivityResultLauncher<Intent>): Boolean {
            val scheme = uri.scheme
            if (scheme != null && scheme.equals(TWX_SCHEME_ENTITLEMENTS_SIGN_IN, ignoreCase = true)) {
                // A sign-in link is consumed even when the project does not support entitlements;
                // in that case nothing opens.
                if (project.supportsEntitlements()) {
                    TWXNavigator.navigateToEntitlementsForProject(project, collection, null, true, context!!, launcher)
                }
                finish(urlCallback)
                return true
            }
            return false
        }

        /**
         * The single point where handlers report success to the caller's UrlCallback.
         */
        internal fun finish(urlCallback: UrlCallback?) {
            urlCallback?.isUrl()

        }

        /**
         * Replaces the shared back stack with a new empty list and always returns true.
         */
        fun cleanHistoryBack(): Boolean {
            historyBackList = ArrayList()
            return true
        }

        private fun onLoadCrash(uri: Uri): Boolean {
            val result: Boolean
            val scheme = uri.scheme
            if (scheme != null && scheme.equals(TWX_SCHEME_CRASH, ignoreCase = true)) {
                // A deliberate crash raised through TWXCrashKit. start counts the link as handled,
                // but the method returns only if the kit does not end the process.
                TWXCrashKit.generateMSAppCenterCrash()

                result = true
            } else {
                result = false
            }

            return result
        }

        private fun onLoadPageArticle(uri: Uri, pageNumber: Int, lastPageNumber: Int, tpCollectionCallback: TpCollectionCallback?): Boolean {
            var result = false
            // Next/previous page and next/previous article are handled the same way: the current
            // content item moves one page. Example: pageNumber 4 with lastPageNumber 4 makes 5 >
            // 4, so there is no callback and the link is not recorded, but it still counts as
            // handled.
            if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_NEXT_PAGE, ignoreCase = true) || uri.scheme != null && uri.scheme.equals(TWX_FULL_NEXT_PAGE, ignoreCase = true) || uri.scheme != null && uri.scheme.equals(TWX_SCHEME_NEXT_ARTICLE, ignoreCase = true)) {
                result = true
                if (pageNumber + 1 <= lastPageNumber) {
                    tpCollectionCallback?.onUrlLoadIsSameContentItem(pageNumber + 1)
                } else {
                    saveHistory = false
                }
            } else if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_PREVIOUS_PAGE, ignoreCase = true) ||
                    uri.scheme != null && uri.scheme.equals(TWX_FULL_PREVIOUS_PAGE, ignoreCase = true) ||
                    uri.scheme != null && uri.scheme.equals(TWX_SCHEME_PREVIOUS_ARTICLE, ignoreCase = true)) {
                result = true
                // Going back from page 0 gives -1, so there is no callback and history is turned
                // off for this link.
                if (pageNumber - 1 >= 0) {
                    tpCollectionCallback?.onUrlLoadIsSameContentItem(pageNumber - 1)
                } else {
                    saveHistory = false
                }
            } else if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_GO_TO_FIRST_PAGE, ignoreCase = true) || uri.scheme != null && uri.scheme.equals(TWX_FULL_GO_TO_FIRST_PAGE, ignoreCase = true)) {
                result = true
                tpCollectionCallback?.onUrlLoadIsSameContentItem(0)
            } else if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_GO_TO_LAST_PAGE, ignoreCase = true) || uri.scheme != null && uri.scheme.equals(TWX_FULL_GO_TO_LAST_PAGE, ignoreCase = true)) {
                result = true
                // Goes to lastPageNumber as passed to the navigator, with no bounds check.
                tpCollectionCallback?.onUrlLoadIsSameContentItem(lastPageNumber)
            }

            return result
        }



        private fun onLoadHistoryBack(uri: Uri,
                                      project: TWXProject,
                                      collection: TWXCollection?,
                                      contentItem: TWXContentItem?,
                                      context: Activity?,
                                      currentPageNumber: Int,
                                      lastPageNumber: Int,
                                      urlCallback: UrlCallback?,
                                      tpCollectionCallback: TpCollectionCallback?,
                                      forceFullReloadCallback : FullReloadCallback?,
                                      launcher: ActivityResultLauncher<Intent>)
            : Boolean {
            var nextUri: Uri? = null
            val result: Boolean
            val scheme = uri.scheme
            // Sets isTpHistoryBack first, so nothing run from here is pushed back onto the stack.
            // Any start that runs later resets the flag.
            if (scheme != null && uri.scheme.equals(TWX_SCHEME_HISTORY_BACK, ignoreCase = true)) {
                isTpHistoryBack = true
                trackAnalytics = false

                if (historyBackList.size > 0) {
                    nextUri = Uri.parse(historyBackList[historyBackList.size - 1])
                    historyBackList.removeAt(historyBackList.size - 1)
                } else {
                    nextUri = Uri.parse("$TWX_SCHEME_TP_COLLECTION://$TWX_HOST_PARENT")
                }
                // Entries for tp-collection links end with NEW_PARENT, so going back from them
                // closes the screen. The flag is then cleared by the outer start.
                if (nextUri.toString().contains(TWX_NEW_PARENT)) {
                    context!!.onBackPressed()
                    return true
                }
                if (nextUri != null && nextUri.scheme.equals(TWX_PAGE_NUMBER, ignoreCase = true) && tpCollectionCallback != null) {
                    tpCollectionCallback.onUrlLoadIsSameContentItem(nextUri.host!!.toInt())
                } else if (nextUri != null) {
                    // Any other entry is run by a new navigator with the same context and
                    // callbacks, so it goes through the same handler order as a tapped link. The
                    // outer start later sees tp-history-back, which onSaveHistoryBack refuses to
                    // record.
                    TWXUrlNavigator(nextUri.toString(), context, launcher, project, collection, contentItem, null, currentPageNumber, lastPageNumber,false)
                            .start(urlCallback, tpCollectionCallback, forceFullReloadCallback)
                }
                result = true
            } else {
                result = false
            }

            return result
        }

        /**
         * Stores the link that undoes the given one, and skips it when the current navigation came
         * from history back. The NullPointerException catch leaves historyBack null, so nothing is
         * pushed on failure.
         */
        fun onSaveHistoryBack(uri: Uri?, contentItem: TWXContentItem?, currentPageNumber: Int) {
            if (isTpHistoryBack) {
                isTpHistoryBack = false
            } else {
                var historyBack: String? = null
                try {
                    if (uri != null && !TextUtils.isEmpty(uri.scheme) && !uri.scheme.equals(TWX_SCHEME_HISTORY_BACK, ignoreCase = true)) {
                        if (uri.scheme.equals(TWX_SCHEME_NEXT_PAGE, ignoreCase = true) || uri.scheme.equals(TWX_FULL_NEXT_PAGE, ignoreCase = true)) {
                            historyBack = "$TWX_SCHEME_PREVIOUS_PAGE://" // Because we need to go one page before
                        } else if (uri.scheme.equals(TWX_SCHEME_PREVIOUS_PAGE, ignoreCase = true) || uri.scheme.equals(TWX_FULL_PREVIOUS_PAGE, ignoreCase = true)) {
                            historyBack = "$TWX_SCHEME_NEXT_PAGE://" // Because we need to go one page after
                        } else if (uri.scheme.equals(TWX_SCHEME_GO_TO_LAST_PAGE, ignoreCase = true) ||
                                uri.scheme.equals(TWX_FULL_GO_TO_LAST_PAGE, ignoreCase = true)||
                                uri.scheme.equals(TWX_SCHEME_GO_TO_FIRST_PAGE, ignoreCase = true) ||
                                uri.scheme.equals(TWX_FULL_GO_TO_FIRST_PAGE, ignoreCase = true)) {
                            historyBack = "$TWX_PAGE_NUMBER://$currentPageNumber"
                        } else if ((uri.scheme.equals(TWX_SCHEME_NEXT_ARTICLE, ignoreCase = true) ||
                            uri.scheme.equals(TWX_SCHEME_PREVIOUS_ARTICLE, ignoreCase = true)) && contentItem != null
                        ) {
                            historyBack = "$TWX_SCHEME_TP_PAGELINK://" + contentItem.name + "/" + (currentPageNumber + 1)
                        } else if (uri.scheme.equals(TWX_SCHEME_TP_PAGELINK, ignoreCase = true) || uri.scheme.equals(TWX_SCHEME_TP_COLLECTION, ignoreCase = true)) {
                            if (contentItem != null) {
                                // Only the part of the host before any "/" is compared with the
                                // current item's name and id. A link to the same item stores just
                                // the page, and a link to another item stores a page link back.
                                val strings = uri.host!!.split("/".toRegex()).toTypedArray()
                                if (!strings[0].equals(contentItem.name, ignoreCase = true) && !strings[0].equals(contentItem.id, ignoreCase = true)) {
                                    historyBack = "$TWX_SCHEME_TP_PAGELINK://" + contentItem.name + "/" + (currentPageNumber + 1)
                                } else {
                                    historyBack = "$TWX_PAGE_NUMBER://$currentPageNumber"
                                }
                                if (uri.scheme.equals(TWX_SCHEME_TP_COLLECTION, ignoreCase = true)) {
                                    historyBack += TWX_NEW_PARENT
                                }
                            }
                        } else {
                            // Any other link is stored as it is and will simply run again when
                            // popped.
                            historyBack = uri.toString()
                        }
                    } else if (uri == null && contentItem != null) {
                        // A null uri with a known item records a page link back to that item's
                        // current page, 1-based.
                        historyBack = "$TWX_SCHEME_TP_PAGELINK://" + contentItem.name + "/" + (currentPageNumber + 1)
                    }
                } catch (ex: NullPointerException) {
                }


                if (historyBack != null) {
                    historyBackList.add(historyBack)
                }
            }
        }

        /**
         * Moves the given pager directly. It returns null when the link is not a page command, or
         * when a next or previous move would leave the range. Example: pagesCount 5 with
         * currentPage 4 gives 5 <= 4 false for next, so the method returns null and records
         * nothing.
         */
        fun onLoadArticlePageOrLocation(uri: Uri, pagesView: IPageViewHolder?): IPageViewHolder? {
            if (pagesView != null) {
                if ((uri.scheme != null && uri.scheme.equals(TWX_SCHEME_NEXT_PAGE, ignoreCase = true) || uri.toString().equals(TWX_FULL_NEXT_PAGE, ignoreCase = true)) &&
                        pagesView.currentPage + 1 <= pagesView.pagesCount - 1) {
                    pagesView.showNextPage(false)
                } else if ((uri.scheme != null && uri.scheme.equals(TWX_SCHEME_PREVIOUS_PAGE, ignoreCase = true) || uri.toString().equals(TWX_FULL_PREVIOUS_PAGE, ignoreCase = true)) &&
                        pagesView.currentPage - 1 >= 0) {
                    pagesView.showPreviousPage(false)
                } else if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_GO_TO_FIRST_PAGE, ignoreCase = true) || uri.toString().equals(TWX_FULL_GO_TO_FIRST_PAGE, ignoreCase = true)) {
                    // With one page or none there is no earlier page to show, so the pager is
                    // stepped back and reset to its top instead of calling showPage(0).
                    if (pagesView.pagesCount <= 1) {
                        pagesView.showPreviousPage(false)
                        pagesView.onReset(false, null)
                    } else {
                        pagesView.showPage(0, true)
                    }
                } else if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_GO_TO_LAST_PAGE, ignoreCase = true) || uri.toString().equals(TWX_FULL_GO_TO_LAST_PAGE, ignoreCase = true)) {
                    pagesView.showPage(pagesView.pagesCount - 1, true)
                } else if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_ARTICLE_TOP, ignoreCase = true)) {
                    pagesView.onReset(false, null)
                } else if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_ARTICLE_BOTTOM, ignoreCase = true)) {
                    pagesView.goToBottomOfPage(false)
                } else {
                    return null
                }
                // History is recorded after the move, so currentPage is the new page, and with no
                // content item only the page entries apply.
                onSaveHistoryBack(uri, null, pagesView.currentPage)
                return pagesView
            }
            return pagesView
        }


        /**
         * The link is handled even without a web view; the device id, app version, app identifier
         * and entitlement token reach the page only through JavaScript in that web view.
         */
        private fun onLoadDeviceInfo(uri: Uri, project: TWXProject, context: Activity?, webView: TWXWebView?): Boolean {
            val result: Boolean
            val scheme = uri.scheme
            if (scheme != null && scheme.equals(TWX_SCHEME_DEVICE_INFO, ignoreCase = true)) {
                val uniqueID = TWXDeviceKit.getUUID(context!!)
                val appVersion = TWXReaderSettings.appVersion(context)
                val appIdentifier = TWXReaderSettings.appIdentifier(context)
                if (webView != null) {
                    TWXJavaScriptKit.runGetDeviceInfo(uri, webView, uniqueID!!, appVersion, appIdentifier, project.entitlementToken)
                }
                result = true
            } else {
                result = false
            }

            return result
        }

        private fun onLoadWhatsappSend(uri: Uri, context: Activity): Boolean {
            var result = false
            val url = uri.toString()
            // Builds a plain-text ACTION_SEND from the "text" query parameter, aimed at one app
            // package. If starting it throws, for example because no matching activity exists, the
            // method returns false. start still counts the link as handled because of its separate
            // marker check.
            if (url.contains(WHATSAPP_SHARE)) {
                try {
                    val whatsappIntent = Intent()
                    whatsappIntent.action = Intent.ACTION_SEND
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, uri.getQueryParameter("text"))
                    whatsappIntent.type = "text/plain"
                    whatsappIntent.setPackage("com.whatsapp")

                    context.startActivity(whatsappIntent)
                    result = true
                } catch (e: Exception) {
                }

            }
            return result
        }

        private fun onLoadRegisterTestDevice(uri: Uri, project: TWXProject, context: Activity?): Boolean {
            val result: Boolean
            val scheme = uri.scheme
            if (scheme != null && scheme.equals(TWX_REGISTER_TEST_DEVICE, ignoreCase = true)) {
                // Scanned apps cannot register as test devices and only get an alert. Otherwise
                // the device is registered through RegisterCalls with a callback that keeps the
                // context.
                if (!TWXReaderSettings.isScannedApp()) {
                    RegisterCalls.registerTestDevice(context, project, RegisterTestDeviceRetroCallback(context))
                } else {
                    TWXAlerter.showMessage(R.string.settings_register_test_device_title, R.string.settings_unable_to_register_test_device, R.string.ok, context!!, null)
                }
                result = true
            } else {
                result = false
            }

            return result
        }



        fun onLoadUrlMailLink(uri: Uri, activity: Activity?, urlCallback: UrlCallback?): Boolean {
            val result: Boolean
            val scheme = uri.scheme
            if (scheme != null && uri.toString().toLowerCase(Locale.getDefault()).startsWith(TWX_STARTS_WITH_MAIL_TO)) {
                TWXNavigator.navigateToEmailSheet(uri, activity!!)

                result = true
                finish(urlCallback)
            } else {
                result = false
            }

            return result
        }


        fun onLoadUrlTelephoneLink(uri: Uri, activity: Activity?, urlCallback: UrlCallback?): Boolean {
            val result: Boolean
            val scheme = uri.scheme
            // Accepts links that start with "tel:" or "callto:", in any case. The full original
            // string is handed on.
            if (scheme != null && (uri.toString().toLowerCase(Locale.getDefault()).startsWith(TWX_STARTS_WITH_TELEPHONE_1) || uri.toString().toLowerCase(Locale.getDefault()).startsWith(TWX_STARTS_WITH_TELEPHONE_2))) {
                TWXNavigator.navigateToCall(activity!!, uri.toString())

                result = true
                finish(urlCallback)
            } else {
                result = false
            }

            return result
        }

        private fun onLoadUrlOnLoadUri(uri: Uri, project: TWXProject, collection: TWXCollection?, contentItem : TWXContentItem?, contentItemPage: Int, activity: Activity?, launcher: ActivityResultLauncher<Intent>, urlCallback: UrlCallback?): Boolean {
            var result = false
            // Only http, https and file links inside a collection are handled here. With no
            // collection, these links fall through to the later handlers.
            if (collection != null && uri.scheme != null && (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true) || uri.scheme.equals("file", ignoreCase = true))) {
                if (contentItem != null){
                    // The weblink is tracked with a 1-based page: contentItemPage 0 is logged as
                    // page 1.
                    TWXNewAnalyticsService.getInstance(activity!!)?.trackWebLink(project, collection, contentItem, contentItemPage +1, uri.toString())
                }

                // A ".pdf" ending picks a PDF viewer. Local files pass the path only, and remote
                // links have spaces replaced with %20.
                if (uri.toString().endsWith(".pdf")) {
                    if (uri.scheme.equals("file", ignoreCase = true)) {
                        TWXNavigator.navigateToPDFController(uri.path, project, collection, activity!!, launcher, contentItem, project.title,0)
                    } else {
                        TWXNavigator.navigateToExternalPdfController(project, uri.toString().replace(" ", "%20"), collection, contentItem, activity!!)
                    }
                } else {
                    // The device-browser marker anywhere in the URL sends it to the external
                    // browser; everything else opens in the in-app browser.
                    if (uri.toString().contains(TWX_SCHEME_OPEN_IN_DEVICE_BROWSER)) {
                        TWXNavigator.navigateToBrowser(uri.toString(), activity!!)
                    } else {
                        TWXNavigator.navigateToInternalBrowser(uri.toString(), project, collection, contentItem, contentItemPage, activity!!)
                    }

                }
                finish(urlCallback)
                result = true
            }
            return result
        }

        /**
         * String overload for other callers; it parses the string and delegates.
         */
        fun onLoadUrlOnLoadUri(uri: String?, project: TWXProject, collection: TWXCollection?, contentItem : TWXContentItem?, contentItemPage: Int, activity: Activity, launcher: ActivityResultLauncher<Intent>, urlCallback: UrlCallback?): Boolean {
            return onLoadUrlOnLoadUri(Uri.parse(uri), project, collection, contentItem, contentItemPage, activity, launcher,urlCallback)
        }

        private fun onLoadUrlNavigateTpCollection(uri: Uri,
                                          activity: Activity?,
                                          project: TWXProject,
                                          collection: TWXCollection?,
                                          contentItemId: String?, urlCallback: UrlCallback?, tpCollectionCallback: TpCollectionCallback?, extern: Boolean,
                                          launcher: ActivityResultLauncher<Intent>): Boolean {

            when {
                uri.scheme != null && uri.scheme.equals(TWX_SCHEME_TP_COLLECTION, ignoreCase = true) -> {
                    val myHost = uri.host
                    val myContentItemName: String?
                    if (uri.path != null && uri.path!!.isNotEmpty()) {
                        val lowerCasePath = uri.path!!.toLowerCase(Locale.getDefault())
                        val slashRemoved = lowerCasePath.replaceFirst("/", "")

                        myContentItemName = if (slashRemoved.contains("/")) {
                            slashRemoved.split("/")[0]
                        } else {
                            // no slash at all
                            slashRemoved
                        }

                    } else {
                        // no path
                        myContentItemName = null
                    }

                    when {

                        // A tp-collection link with no host is not claimed, so later handlers get
                        // to try it.
                        myHost == null -> return false
                        myHost.equals(TWX_HOST_PARENT, ignoreCase = true) -> {
                            TWXActivityKit.finishWithMessage(Activity.RESULT_FIRST_USER + 1, activity!!)
                            finish(urlCallback)
                        }
                        myHost.equals(TWX_HOST_ROOT, ignoreCase = true) && myContentItemName == null -> {
                            if (collection == null) {
                                // With no current collection the root has to be looked up in Room
                                // first. Inside a collection, the screen finishes with a result
                                // code instead.
                                TWXDatabaseHelper.executeTask(activity, TpCollectionRootRoomCallback(project, activity, launcher, urlCallback))
                            } else {
                                TWXActivityKit.finishWithMessage(Activity.RESULT_FIRST_USER + 4, activity!!)
                                finish(urlCallback)
                            }
                        }
                        // open /collection/item
                        else -> {
                            if (uri.path != null && uri.host != null) {
                                var positionColl = 0
                                try {
                                    // A page number in the fragment wins over one in the path:
                                    // "#5" gives position 4. A missing or non-numeric page leaves
                                    // position 0.
                                    if (uri.fragment != null && !TextUtils.isEmpty(uri.fragment)) {
                                        // 1-based page number given as fragment


                                        positionColl = uri.fragment!!.toInt().minus(1)
                                    } else {
                                        // 1-based page number given as the path segment after the item name


                                        if (uri.path != null && uri.path!!.contains("/"))
                                            positionColl = TWXString.trimStringByString(uri.path!!, "/").split("/")[1].toInt().minus(1)
                                    }

                                } catch (e: Exception) {
                                    // no page position given
                                }
                                // The collection host is lowercased before the lookup. The Room
                                // callback gets the item name, position and extern flag and
                                // finishes the navigation itself.
                                val name = uri.host!!.toLowerCase(Locale.getDefault())
                                TWXDatabaseHelper.executeTask(activity, TpCollectionItemRoomCallback(name, project, myContentItemName, urlCallback, uri, tpCollectionCallback, contentItemId, positionColl,  collection, extern, activity, launcher ))

                            } else {
                                return false
                            }
                        }
                    }
                }
                // Unlike tp-collection, the store scheme and the "show" host are compared
                // case-sensitively. Inside a root collection no branch matches, yet the link still
                // counts as handled.
                uri.scheme == TWX_SCHEME_STORE -> {
                    val myHost = uri.host
                    when {
                        myHost == null -> return false
                        myHost != TWX_HOST_SHOW -> return false
                        collection == null -> TWXDatabaseHelper.executeTask(activity, TpCollectionStoreRoomCallback(project, activity, launcher, urlCallback))
                        !collection.isRoot -> {
                            TWXActivityKit.finishWithMessage(Activity.RESULT_FIRST_USER + 4, activity!!)
                            finish(urlCallback)
                        }
                    }
                }
                else -> {
                    return false
                }
            }
            return true
        }

        private fun onLoadUrlNavigateUp(uri: Uri, activity: Activity?, urlCallback: UrlCallback?): Boolean {
            var result = false
            val scheme = uri.scheme
            if (scheme != null && scheme.equals(TWX_SCHEME_NAVIGATE_UP, ignoreCase = true) && uri.host != null) {
                try {


                    val navigateUp = uri.host!!.toInt()
                    if (navigateUp > 0) {
                        TWXActivityKit.finishWithNavigateUp(activity!!, navigateUp)
                    }
                    result = true
                    finish(urlCallback)
                } catch (e: Exception) {
                    return false
                }

            }
            return result
        }

        private fun onLoadUrlTpPageLink(uri: Uri, activity: Activity?, project: TWXProject, collection: TWXCollection?,
                                contentId: String?, currentPagePosition: Int,
                                urlCallback: UrlCallback?, tpCollectionCallback: TpCollectionCallback?, launcher: ActivityResultLauncher<Intent>): Boolean {

            var result = false
            val scheme = uri.scheme
            if (scheme != null && (scheme.equals(TWX_SCHEME_TP_PAGELINK, ignoreCase = true) || scheme.equals(TWX_SCHEME_NAV_TO, ignoreCase = true))) {
                // Also accepts the navto scheme. Resolving the target item needs the database, so
                // the navigation runs in TpPageLinkRoomCallback, and finish is left to it.
                TWXDatabaseHelper.executeTask(activity, TpPageLinkRoomCallback(contentId, project, collection, uri, currentPagePosition, activity, tpCollectionCallback, launcher, urlCallback))
                result = true
            }
            return result
        }



        private fun onLoadUrlTpLibraryUri(uri: Uri, activity: Activity?, launcher: ActivityResultLauncher<Intent>, project: TWXProject, urlCallback: UrlCallback?): Boolean {
            var result = false
            // Reads the top of the back stack before this link is recorded. If the last recorded
            // link was already a library link, the screen is not opened again, but the link is
            // still consumed and recorded.
            val checkHistoryBackUri = historyBackList.size > 0 && Uri.parse(historyBackList[historyBackList.size - 1]).scheme.equals(TWX_SCHEME_LIBRARY, ignoreCase = true)
            if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_LIBRARY, ignoreCase = true)) {
                if (!checkHistoryBackUri) {
                    TWXNavigator.navigateToLibrary(uri.host, project, activity!!, launcher)
                }
                finish(urlCallback)

                result = true
            }
            return result
        }

        private fun onLoadUrlTpDownloadsUri(uri: Uri, activity: Activity?, launcher: ActivityResultLauncher<Intent>, project: TWXProject, urlCallback: UrlCallback?): Boolean {
            var result = false
            // Same check as for the library, for downloads links.
            val checkHistoryBackUri = historyBackList.size > 0 && Uri.parse(historyBackList[historyBackList.size - 1]).scheme.equals(TWX_SCHEME_DOWNLOADS, ignoreCase = true)
            if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_DOWNLOADS, ignoreCase = true)) {
                if (!checkHistoryBackUri) {
                    TWXNavigator.navigateToDownloads(uri.host, project, activity!!, launcher)
                }
                finish(urlCallback)

                result = true
            }
            return result
        }

        private fun onLoadUrlRateApp(uri: Uri, activity: Activity?, urlCallback: UrlCallback?): Boolean {
            val result: Boolean
            val scheme = uri.scheme
            if (scheme != null && uri.scheme.equals(TWX_SCHEME_RATE_MY_APP, ignoreCase = true)) {

                // Shows the rate dialog right away, with no completion callback.
                TWXAppRater.showRateDialog(activity!!, null)
                result = true
                finish(urlCallback)
            } else {
                result = false
            }

            return result
        }

        private fun onLoadUrlSearchLink(uri: Uri, activity: Activity?, project: TWXProject, urlCallback: UrlCallback?, launcher: ActivityResultLauncher<Intent>): Boolean {
            var result = false
            val scheme = uri.scheme
            if (scheme != null && uri.scheme.equals(TWX_SCHEME_SEARCH, ignoreCase = true)) {
                // The host is passed as the search argument and may be null.
                TWXNavigator.navigateToSearch(uri.host, project, activity!!, launcher)
                result = true
                finish(urlCallback)
            }
            return result
        }

        private fun onLoadUrlPaywall(uri: Uri, activity: Activity?, project: TWXProject, collection: TWXCollection?, urlCallback: UrlCallback?, launcher: ActivityResultLauncher<Intent>): Boolean {
            var result = false
            val scheme = uri.scheme
            if (scheme != null && uri.scheme.equals(TWX_SCHEME_TP_PAYWALL, ignoreCase = true)) {
                // start a normal paywall
                TWXNavigator.navigateToPayWall(0, project, collection, null, true, activity!!, launcher)
                result = true
                finish(urlCallback)
            } else if (scheme != null && uri.scheme.equals(TWX_SCHEME_SUBSCRIPTIONS, ignoreCase = true)) {
                // start the paywall in subscriptions mode
                TWXNavigator.navigateToPayWall(13, project, collection, null, true, activity!!, launcher)
                result = true
                finish(urlCallback)
            }

            return result
        }

        fun onLoadUrlShare(uri: Uri, itemId: String?, activity: Activity?, project: TWXProject?, urlCallback: UrlCallback?): Boolean {
            val result: Boolean
            val scheme = uri.scheme
            if (scheme != null && uri.scheme.equals(TWX_SCHEME_SHARE, ignoreCase = true)) {
                // Sharing needs the item record, so it runs as a Room task with the item id, and
                // finish is left to ShareRoomCallback.
                TWXDatabaseHelper.executeTask(activity, ShareRoomCallback(itemId, project, activity,  urlCallback))

                result = true
            } else {
                result = false
            }

            return result
        }

        /**
         * Public variant that runs completionCallback once the error alert is done.
         */
        fun showUnsupportedLinkView(activity: Activity?, url: String, completionCallback: TWXCallback?) {
            TWXAlerter.showError(TWXTranslationKit.translate(activity!!, R.string.error_unsupported_url) + ": " + url, activity, completionCallback)
        }

        private fun showUnsupportedLinkView(activity: Activity?, url: String) {
            TWXAlerter.showError(TWXTranslationKit.translate(activity!!, R.string.error_unsupported_url) + ": " + url, activity)
        }


        /**
         * Finds the collection a weblink item points to. A tp-collection link is looked up by its
         * lowercased host name. A tp-pagelink link is looked up through the item with that name
         * and then its collectionId. Schemes are compared case-sensitively here, and any other
         * link or a null database gives null.
         */
        fun getCollectionInWeblink( item : TWXContentItem, database: TWXDatabase? ) : TWXCollection? {
            val uri = Uri.parse(item.contentData)
            if (uri.scheme.equals(TWX_SCHEME_TP_COLLECTION,false)){
                val name = uri.host?.toLowerCase(Locale.getDefault())
                if (name != null) {
                    return database?.collectionsDao()?.find(name )
                }
            } else if (uri.scheme.equals(TWX_SCHEME_TP_PAGELINK,false)){
                val name = uri.host?.toLowerCase(Locale.getDefault())
                name?.let {
                    database?.itemDao()?.findByName(it )?.let {
                        return database.collectionsDao()?.getById(it.collectionId )
                    }
                }
            }
            return null
        }


        fun isAnInternalLink(url: String): Boolean {
            return (!url.contains( TWX_SCHEME_OPEN_IN_DEVICE_BROWSER) && !url.contains( TWX_SCHEME_OPEN_IN_WEB_BROWSER) && (url.startsWith("http") || url.startsWith("www") || url.startsWith("file")  ) && !url.endsWith(".pdf") )
        }


    }
}
