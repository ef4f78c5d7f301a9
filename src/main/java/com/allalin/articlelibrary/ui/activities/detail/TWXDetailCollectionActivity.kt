/*
 * Shows the content items of one collection in a swipeable pager, with a right-side drawer that
 * holds either the table-of-contents list or the hamburger menu view, and acts on the custom URL
 * schemes that pages pass to onLoadURL. onCreate checks the collection and project, restores the
 * starting item id and page number, and builds the pager and TOC list. Once the style loads,
 * reloadData reads the collection's items through TWXDatabaseHelper and hands them to the pager,
 * or shows an empty view. Page changes arrive in onNewPage, which updates the current item, title,
 * analytics, back history and purchase check. Back presses run through goBackContainer in a fixed
 * order: custom view, then TOC, then the current page, then leaving the screen.
 */
package com.allalin.articlelibrary.ui.activities.detail

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.ArrayMap
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.databinding.ActivityDetailBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.kits.TWXTimerKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.detail.TWXDetailPageDelegate
import com.allalin.articlelibrary.ui.detail.TWXDetailViewPager
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageArticle
import com.allalin.articlelibrary.ui.detail.toc.TWXTOCMenuAdapter
import com.allalin.articlelibrary.ui.error.TWXErrorWithButtonView
import com.allalin.articlelibrary.ui.menu.TWXMenuView
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.pageslibrary.views.viewpager.TWXViewPager
import com.allalin.pageslibrary.views.webview.TWXWebView

/**
 * The Detail Page
 */
class TWXDetailCollectionActivity : TWXBaseCollectionActivity(), TWXTOCMenuAdapter.MenuItemSelectedListener,
    TWXDetailPageDelegate, TWXDetailPageArticle.PageListener,
    TWXBaseCollectionAdapter.CollectionAdapterListener, TWXUrlNavigator.TpCollectionCallback, TWXViewPager.OnNewPageListener {

    /* Binding */
    private lateinit var activityDetailBinding: ActivityDetailBinding

    /* The activity itself, set on create */

    /* No Content View */
    private var emptyView: TWXErrorWithButtonView? = null

    /* Web browsing */
    private var mCustomWebview: WebView? = null
    /**
     * Records whether the action bar was showing when onShowCustomView ran, so onHideCustomView
     * can put the toolbar back the way it was.
     */
    private var whenIsOnCustomViewWasToolbarShown = false
    /**
     * Callback for the custom view now in the overlay. onHideCustomView calls it to tell the web
     * view the view is gone, so it must be set by onShowCustomView first.
     */
    private var mCustomCallback: WebChromeClient.CustomViewCallback? = null

    /* Remember if we are in background */
    private var isInBackground = false

    /* Hamburger menu */
    private var twxMenuView: TWXMenuView? = null

    //region Item Pager

    private var menuDrawerId: Int = TWXActivityKit.ID_MENU
    /**
     * Created in onCreate after the collection and project check. The many `!!` uses below rely on
     * onCreate having got that far.
     */
    private var itemsPager: TWXDetailViewPager? = null

    //endregion Item Pager

    //region Content Item Id

    /* The content item id and page number to start on */
    private var startContentItemId: String? = null
    /**
     * Page number inside an article, used when pages are rebuilt. It comes from saved state or the
     * "page_number" intent extra, and defaults to 0.
     */
    private var startupPageNumber: Int = 0

    /* Remember the content item we received */
    private var contentItemReceived: TWXContentItem? = null

    /**
     * Prefers the id of the pager's current item. Before the pager has one, for example before
     * data has loaded, it falls back to startContentItemId, so saving state early still keeps the
     * item the screen started on.
     */
    private fun getCurrentPageContentItemId(): String? {
        return when {
            itemsPager?.currentContentItem != null -> {
                itemsPager!!.currentContentItem!!.id
            }
            else -> {
                startContentItemId
            }
        }
    }

    //endregion Content Item Id

    //region Page Number

    /**
     * Get the page number of the current active page
     */
    private fun getCurrentPageNumber(): Int {
        // Only article pages track an inner page number. For any other page, or none, this returns
        // startupPageNumber, so a restored page number is still reported until an article page
        // takes over. It needs itemsPager, so it may only run after onCreate has built it.
        return when {
            itemsPager!!.currentDetailPage is TWXDetailPageArticle -> {
                (itemsPager!!.currentDetailPage as TWXDetailPageArticle).getCurrentPageNumber()
            }
            else -> {
                startupPageNumber
            }
        }
    }

    /**
     * Get the page number count of the current active page
     */
    private fun getPageNumberCount(): Int {
        // Non-article pages report a count of 0. The count is passed to TWXUrlNavigator together
        // with the current page number.
        return when {
            itemsPager!!.currentDetailPage is TWXDetailPageArticle -> {
                (itemsPager!!.currentDetailPage as TWXDetailPageArticle).pageNumberCount
            }
            else -> {
                0
            }
        }
    }

    //endregion Page Number

    //region TOC

    private var menuTocListview: RecyclerView? = null
    /**
     * Fills menuTocListview from the project and collection. It is filled in onCreate and
     * refreshed on every reloadData.
     */
    private var tocMenuAdapter: TWXTOCMenuAdapter? = null

    //endregion TOC

    //region Saving State

    override fun onSaveInstanceState(outState: Bundle) {
        // The base class saves its state first; the two keys from the companion object are added
        // after it.
        super.onSaveInstanceState(outState)

        /* Save the currentContentItem id */
        if(getCurrentPageContentItemId() != null) {
            // The id is written only when there is one. Otherwise onCreate falls back to the
            // received content item's id on restore.
            outState.putString(TWX_SAVE_STATE_CONTENT_ITEM_ID, getCurrentPageContentItemId())
        }

        /* Save the startup page number */
        if(getCurrentContentItem() != null) {
            // The page number is saved only when the pager has an item at its current position
            // (see getCurrentContentItem).
            outState.putInt(TWX_SAVE_STATE_PAGE_NUMBER, getCurrentPageNumber())
        }
    }

    //endregion Saving State

    //region Lifecycle Events

    public override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature is requested before super.onCreate and setContentView, because
        // Android accepts window features only before content is added. Overlay mode lays the
        // action bar over the content instead of pushing it down.
        this.context = this
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY)

        super.onCreate(savedInstanceState)

        // Without a collection and project there is nothing to load, so the activity finishes and
        // returns before the binding is inflated. That is why goBackContainer checks whether
        // activityDetailBinding is initialized.
        if(collection != null && project != null) {
            TWXTimerKit.startTimer()
        } else {
            /* Without a collection shows no point to continue */
            finish()
            TWXLogger.error("COLLECTION  OR PROJECT WAS NULL")
            return
        }

        /* Set the content view */
        activityDetailBinding = ActivityDetailBinding.inflate(layoutInflater)
        setContentView(activityDetailBinding.root)

        /* Register the new page view for analytics */
        val mTWXAnalyticsService = TWXAnalyticsService.getInstance(this)!!
        // Both analytics services get the same view event, tagged "detail".
        mTWXAnalyticsService.trackCollectionIdView(collection, project, "detail")
        val twxNewAnalyticsService = TWXNewAnalyticsService.getInstance(this)!!
        twxNewAnalyticsService.trackCollectionIdView(collection, project, "detail")

        /* Remember the content item we received */
        contentItemReceived = contentItem

        /* Restore state of the content item id */
        if (savedInstanceState != null) {
            // A saved id wins over the received item. If none was saved, the received item's id is
            // used, or null. Example: opened on item A, swiped to B, then recreated: the screen
            // starts on B again.
            startContentItemId = if(contentItem != null) {
                savedInstanceState.getString(TWX_SAVE_STATE_CONTENT_ITEM_ID, contentItem?.id)
            } else {
                savedInstanceState.getString(TWX_SAVE_STATE_CONTENT_ITEM_ID, null)
            }

            /* Restore state of the page number */
            startupPageNumber = savedInstanceState.getInt(TWX_SAVE_STATE_PAGE_NUMBER, intent.getIntExtra("page_number", 0))

        } else {
            // On a fresh start the screen begins on the received item, and on the page from the
            // "page_number" extra (default 0).
            startContentItemId = if(contentItem != null) {
                contentItem?.id
            } else {
                null
            }

            /* Keep the startup page number */
            startupPageNumber = intent.getIntExtra("page_number", 0)
        }

        //region Drawer and Pager

        /* Listen to drawer events */
        activityDetailBinding.menuDrawerLayout.addDrawerListener(this)

        /* Setup the ViewPager */
        itemsPager = TWXDetailViewPager(context, contentItemReceived)
        // The activity receives page changes in onNewPage. The pager view gets a fixed id, because
        // Android saves and restores view state only for views that have an id.
        itemsPager!!.setNewPageListener(this)
        itemsPager!!.pageViewer2!!.id = R.id.my_viewpager
        itemsPager!!.pageViewer2!!.isVerticalScrollBarEnabled = false
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        itemsPager!!.pageViewer2!!.layoutParams = params
        // The pager fills contentFrame. reloadData adds emptyView to the same frame, on top of the
        // pager, when there are no items.
        activityDetailBinding.contentFrame.addView(itemsPager!!.pageViewer2)

        /* TOC setup */
        menuTocListview = RecyclerView(this)
        // The TOC list is built here, but it is placed in the drawer only when onDetailPageShowTOC
        // runs. Selections in it come back through menuItemSelected.
        menuTocListview!!.layoutManager = LinearLayoutManager(this)
        menuTocListview!!.itemAnimator = DefaultItemAnimator()

        tocMenuAdapter = TWXTOCMenuAdapter(this, this, project)
        tocMenuAdapter!!.updateCollection(this, project!!, collection!!)
        menuTocListview!!.adapter = tocMenuAdapter
        menuTocListview!!.setBackgroundColor(Color.WHITE)

        //endregion Drawer and Pager

        //region Display Spinning Indicators

        /* When the downloading indicator should be displayed */
        TWXTimerKit.printElapsed("Detail collection view startup")
        // Only when the collection is offline and the download manager still reports the project
        // as downloading, checkDownloadingState runs once more after 6000 ms.
        val runnable = Runnable { checkDownloadingState() }
        if (collection != null && collection!!.isOffline && context != null) {
            val manager = TWXDownloadManager.getJobManager(this)!!
            if (manager.isDownloadingProject(project!!.id)) {
                /* Check the downloading state again after a delay */
                refresh.postDelayed(runnable, 6000)
            }
        }

        //endregion Display Spinning Indicators

        //region Check Purchase
        if (contentItem != null) {
            // The received item is checked for a purchase target at once. Items reached later by
            // swiping are checked in onNewPage.
            checkIfItemIsPurchase(contentItem!!)
        }

        //endregion Check Purchase
    }

    //endregion Lifecycle Events

    //region Content View



    override fun onStyleLoaded() {
        // The pager's background, swiping and scrollbars follow the loaded style. Without a style
        // these settings stay as they are, but the reload below runs either way.
        if (style != null) {
            itemsPager!!.pageViewer2!!.setBackgroundColor(TWXColorKit.parseColor(style!!.backgroundColor))
            
            if (style!!.allowSwipingInDetailView) {
                // onResetSwiping repeats this same enable/disable choice after onDisableSwiping
                // has switched swiping off for a while.
                itemsPager!!.enable()
            } else {
                itemsPager!!.disable()
            }

            itemsPager!!.setDefaultPagingEnabled(style!!.allowSwipingInDetailView)

            itemsPager!!.pageViewer2!!.isHorizontalScrollBarEnabled = style!!.showScrollbars
        }

        /* Do reload */
        reloadData(launcher)
    }

    /**
     * Does nothing until reloadData has created twxMenuView, which happens only when the project
     * uses the hamburger menu. It marks the drawer as holding the menu, swaps the container's
     * content for the menu view and opens the drawer.
     */
    private fun openMenu() {
        if (twxMenuView != null) {
            onDetailPageShowNavigationTools()
            menuDrawerId = TWXActivityKit.ID_MENU
            activityDetailBinding.hamburgerContainer.removeAllViews()
            val hamburgerLayoutParams: DrawerLayout.LayoutParams = activityDetailBinding.hamburgerContainer.layoutParams as (DrawerLayout.LayoutParams)
            // Width is hamburgerMenuWidth scaled by the screen density. Example: 300 × 2.0 gives
            // 600 px.
            hamburgerLayoutParams.width = (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()
            activityDetailBinding.hamburgerContainer.addView(twxMenuView)


            // Opening is posted to the container's message queue, so it runs after the current
            // work, with the new child and width already in place.
            activityDetailBinding.hamburgerContainer.post(Runnable {
                activityDetailBinding.menuDrawerLayout.openDrawer(Gravity.END)
            })
        }
    }


    /**
     * closeDrawers closes the drawer whichever content it holds, TOC or menu.
     */
    private fun closeMenu() {
        activityDetailBinding.menuDrawerLayout.closeDrawers()
    }


    /**
     * If the drawer is open on the menu, it closes. If it is open on the TOC, the menu replaces
     * the TOC and onPreDrawerOpen is called directly, because the drawer stays open. If it is
     * closed, the menu opens.
     */
    private fun toggleMenu() {
        if (activityDetailBinding.menuDrawerLayout.isDrawerVisible(activityDetailBinding.hamburgerContainer)) {
            if (activityDetailBinding.hamburgerContainer.getChildAt(0) == twxMenuView) {
                closeMenu()
            } else {
                openMenu()
                onPreDrawerOpen()
            }
        } else {
            openMenu()
        }
    }


    //endregion Content View

    //region OnOptionMenu

    override fun onDetailPageShowTOC() {
        // The TOC is 380 scaled pixels wide, or full width on phones. It has a top margin of the
        // action bar height, so the list starts below the toolbar. The drawer is unlocked because
        // onCreateOptionsMenu locks it closed when no hamburger menu is used.
        onDetailPageShowNavigationTools()
        menuDrawerId = TWXActivityKit.ID_TOC
        activityDetailBinding.menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        val width = TWXPixelKit.scaledPixel(380f, context!!)
        val layoutParams = RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT)
        if (TWXDeviceKit.isPhone(context!!)) {
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
        }
        (activityDetailBinding.hamburgerContainer.layoutParams as (DrawerLayout.LayoutParams)).width = layoutParams.width
        // params is the same object as layoutParams, so the margins set here apply to the
        // layoutParams passed to addView below.
        val params: ViewGroup.MarginLayoutParams = layoutParams
        TWXPixelKit.setScaledMargins(params, 0f, TWXDeviceKit.getActionBarHeight(context!!), 0f, 0f, context!!)
        activityDetailBinding.hamburgerContainer.removeAllViews()
        activityDetailBinding.hamburgerContainer.addView(menuTocListview, layoutParams)
        activityDetailBinding.hamburgerContainer.post(Runnable {
            activityDetailBinding.menuDrawerLayout.openDrawer(
                Gravity.END
            )
        })
    }

    /**
     * Works like toggleMenu, but for the TOC: close if the TOC is showing, otherwise show it. When
     * the drawer was already open on the menu, onPreDrawerOpen is called by hand.
     */
    override fun onDetailPageToggleTOC() {
        if (activityDetailBinding.menuDrawerLayout.isDrawerVisible(activityDetailBinding.hamburgerContainer)) {
            if (activityDetailBinding.hamburgerContainer.getChildAt(0) == menuTocListview) {
                onDetailPageHideTOC()
            } else {
                onDetailPageShowTOC()
                onPreDrawerOpen()
            }
        } else {
            onDetailPageShowTOC()
        }
    }

    override fun onDetailPageHideTOC() {
        activityDetailBinding.menuDrawerLayout.closeDrawers()
    }

    //endregion OnOptionMenu

    //region Drawer Events

    override fun onPreDrawerClosed() {
        /* Make all items again visible */
        menuItemEnableAllViewsAgain()
    }

    /**
     * menuDrawerId was set by the last openMenu or onDetailPageShowTOC. It decides which toolbar
     * item stays enabled while the drawer is open.
     */
    override fun onPreDrawerOpen() {
        showNavigationTools()

        /* Our drawer is opened, set disabled state */
        menuItemEnableOnlyOne(menuDrawerId)
    }

    //endregion Drawer Events

    //region App Events

    override fun onPause() {
        isInBackground = true

        super.onPause()
    }

    override fun onResume() {
        isInBackground = false

        super.onResume()
        // The toolbar items are rebuilt on return. The share button depends on the current item,
        // and the loading/reload choice depends on isLoadingBackground.
        invalidateOptionsMenu()
    }

    //endregion App Events

    //region Action Bar Buttons and Menu

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The share button appears only when the current item has an article URL and the project
        // allows sharing. The TOC button is always added. After that comes either the hamburger
        // menu button or, in its place, a locked drawer plus loading/reload and settings buttons.
        super.onCreateOptionsMenu(menu)

        /* Share button */
        if (getCurrentContentItem() != null && !TextUtils.isEmpty(getCurrentContentItem()!!.articleUrl) && project != null && project!!.allowSocialSharing) {
            installShareButton(menu, project!!)
        }

        /* TOC button */
        installTocButton(menu, collection!!, project!!)

        if (project != null && project!!.useHamburgerMenu) {
            installMenuButton(menu, project)
        } else {
            // Without a hamburger menu the drawer cannot be swiped open. Only onDetailPageShowTOC
            // unlocks it again.
            activityDetailBinding.menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            if (isLoadingBackground) {
                installLoadingButton(menu)
            } else if (!TWXPreferences.isTwixlPreviewPublication(context!!)) {
                installReloadButton(menu, project)
            }

            // The settings button appears only on a root collection whose openCollectionAs is
            // "detail", compared ignoring case.
            if (collection != null && collection!!.isRoot && collection?.openCollectionAs.equals("detail", true)) {
                /* Setting button */
                installSettingsButton(menu, project)
            }
        }

        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The menu item toggles the drawer. Share leaves only the share item enabled, opens
        // sharing for the current item and closes the TOC. Every other item goes to the base
        // class.
        if (menuItem.itemId == TWXActivityKit.ID_MENU) {
            toggleMenu()
            return true
        }
        if (menuItem.itemId == TWXActivityKit.ID_SHARE) {
            menuItemEnableOnlyOne(TWXActivityKit.ID_SHARE)
            TWXNavigator.navigateToShare(project!!, collection!!, getCurrentContentItem()!!, this)
            onDetailPageHideTOC()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    //endregion Action Bar Buttons and Menu

    //region Loading

    override fun reloadData(launcher: ActivityResultLauncher<Intent>) {
        // After the base reload, this method builds a fresh hamburger menu if one is used,
        // refreshes the toolbar, reads the items again from the database, updates the TOC and then
        // runs any pending refresh callbacks.
        super.reloadData(launcher)

        /* Debug */
        TWXLogger.info("Reloading details page: " + collection?.id)

        // The menu view is recreated on every reload with the current project and launcher, at the
        // same density-scaled width as in openMenu.
        if (project!= null && project!!.useHamburgerMenu) {

           val activity: AppCompatActivity = this
            twxMenuView = TWXMenuView(activity, launcher, "detail", project!!, super.twxWebviewListener)
            twxMenuView!!.configureMenuView(activity, project, this)
            val menuParams = RelativeLayout.LayoutParams((project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt(), RelativeLayout.LayoutParams.MATCH_PARENT)
            val hamburgerLayoutParams = activityDetailBinding.hamburgerContainer.layoutParams as (DrawerLayout.LayoutParams)
            hamburgerLayoutParams.width = (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()
            activityDetailBinding.hamburgerContainer.layoutParams = hamburgerLayoutParams
            activityDetailBinding.hamburgerContainer.removeAllViews()
            activityDetailBinding.hamburgerContainer.addView(twxMenuView, menuParams)
        }
        
        invalidateOptionsMenu()


        // The database pass is skipped while the base class reports isToggleOfflineCollection.
        if (!super.isToggleOfflineCollection) {
            // The lifecycle is read here, on the calling thread, for the pager reload in onResult.
            val lifecycle = this.lifecycle
            TWXDatabaseHelper.executeTask(context, object : RoomCallback<List<Map<String, String>>?> {

                // Turns the collection's items into small maps that hold only "id" and
                // "contentType", which is all the pager receives.
                override fun executeQuery(database: TWXDatabase): List<Map<String, String>>? {
                    val cacheItems = ArrayList<Map<String, String>>()
                    try {
                        // sortedBy puts items whose sortOrder is null before all others.
                        val contentItems = (database.itemDao()!!
                            .getAllFromCollectionId(collection?.projectId, collection?.id) as ArrayList<TWXContentItem?>)
                            .sortedBy { it?.sortOrder }

                        for (item in contentItems) {
                            // When the first sorted item is not a pdf, every pdf item is dropped.
                            // When the first item is a pdf, all items are kept. Example: [article,
                            // pdf, article] gives two entries, and [pdf, article] gives both. An
                            // empty list never reaches contentItems[0].
                            if (!(contentItems[0]?.contentType != "pdf" && item?.contentType == "pdf")) {
                                // Null items, and items without content, are left out.
                                if (item != null && item.hasContent) {
                                    val contentItemValues: MutableMap<String, String> = ArrayMap()
                                    contentItemValues["id"] = item.id
                                    contentItemValues["contentType"] = item.contentType
                                    cacheItems.add(contentItemValues)
                                }
                            }
                        }
                    } catch (error: Exception) {
                        // After an error, the maps built so far are still returned, and the error
                        // is shown through runOnUiThread.
                        runOnUiThread { onDatabaseError(error) }
                    }
                    return cacheItems
                }

                // The result arrives untyped and is checked here before use.
                override fun onResult(result: Any?) {
                    /* Keep the result only when all items are maps */
                    val list = result as List<*>?
                    var items: List<Map<String, String>?>? = list?.filterIsInstance<Map<String, String>?>()
                    // Because of type erasure, filterIsInstance checks only that each element is a
                    // Map or null. If any element fails, items becomes null and the empty view is
                    // shown instead.
                    if (items?.size != list?.size) {
                        items = null
                    }

                    // With items, any old empty view is removed. The pager then rebuilds from
                    // startContentItemId and the current page number, and finally jumps to
                    // contentItem if one is set.
                    if (items != null && items.isNotEmpty()) {
                        /* Remove previous empty view */
                        if (emptyView != null) {
                            activityDetailBinding.contentFrame.removeView(emptyView)
                            emptyView = null
                        }

                        /* Prepare the detail page */
                        if (project != null && collection != null && style != null) {
                            (itemsPager!!).reloadData(supportFragmentManager, lifecycle, project!!, collection!!, style!!, items, startContentItemId,getCurrentPageNumber())
                        }

                        /* Check if we got a content item to navigate to */
                        if (contentItem != null) {
                            itemsPager!!.goToItem(contentItem!!.id, getCurrentPageNumber(), false)
                        }
                    } else if (emptyView == null) {
                        /* Show no content view */
                        emptyView = TWXErrorWithButtonView(context, translate(R.string.error_view_nothing_here), "", translate(R.string.reload_button), object : TWXCallback {
                            // The reload button reruns the whole of reloadData, this query
                            // included.
                            override fun callback() {
                                /* Reload the content items */
                                reloadData()
                            }
                        })
                        // The toolbar is shown together with the empty view.
                        onDetailPageShowNavigationTools()
                        emptyView!!.configureWithCollection(project, style)
                        activityDetailBinding.contentFrame.addView(emptyView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT))
                    }
                }
            })
        }

        /* Reload the toc layer list*/
        if (tocMenuAdapter != null   && collection != null   ) {
            // The TOC list is refreshed on every reload, also when the database pass was skipped.
            tocMenuAdapter!!.updateCollection(this, project!!, collection!!)
        }

        /* Callback refresh */
        var index = refreshCallBack.size -1
        // Callbacks stored by refresh() run from last to first and are removed as they run, so
        // each runs once. Example: [a, b] runs b, then a, and leaves the list empty.
        while (index >= 0) {
            val callback = refreshCallBack[index]
            callback!!.callback()
            refreshCallBack.removeAt(index)
            index -= 1
        }
    }

    /**
     * The current item and page are stored as the start values before the reload, so the rebuilt
     * pager opens where the user was.
     */
    override fun toggleDebugOption() {
        super.toggleDebugOption()

        /* Refresh the menu */
        if(twxMenuView != null && twxMenuView!!.adapter != null) {
            twxMenuView!!.refresh()
        }

        /* Stay on current page we browse */
        startupPageNumber = getCurrentPageNumber()
        startContentItemId = getCurrentPageContentItemId()
        reloadData()
    }

    /**
     * These overloads pass the launcher field, so callbacks and URL handlers can reload without
     * holding it.
     */
    fun reloadData() {
        reloadData(launcher)
    }

    fun forceFullReloadWithHUD() {
        forceFullReloadWithHUD(launcher)
    }

    //endregion Loading

    //region Page Swipes

    private fun getCurrentContentItem(): TWXContentItem? {
        // Returns the item at the pager's current position, or null when there is no pager.
        return itemsPager?.getContentItem(itemsPager!!.pageViewer2!!.currentItem)
    }

    /**
     * A page change refreshes the toolbar, makes the new item current, sets the title, tracks the
     * view, saves back history and checks for a purchase target. If no item is found at newPage,
     * everything after the toolbar refresh is skipped.
     */
    override fun onNewPage(newPage: Int, lastPage: Int, isScrolledPage: Boolean) {

        /* Update the actionbar button because our current content item may have changed */
        invalidateOptionsMenu()

        /* Update our current content item */
        val newContentItem = itemsPager!!.getContentItem(newPage) ?: return
        // Updating the contentItem field means later reloads jump back to this item.
        contentItem = newContentItem
        itemsPager?.setNewCurrentContentItem(contentItem!!)

        /* Update actionbar title */
        setOptionActionBar(showBackButton, newContentItem.title)

        /* Track the page view */
        val mTWXAnalyticsService = TWXAnalyticsService.getInstance(context!!)!!
        mTWXAnalyticsService.trackContentItemIdView(project!!, collection, newContentItem, 1)

        val twxNewAnalyticsService = TWXNewAnalyticsService.getInstance(context!!)!!
        twxNewAnalyticsService.trackContentItemIdView(project!!, collection, newContentItem, 1,"")

        /* Save the last visited detail page for back navigation */
        if (isScrolledPage && lastPage != -1) {
            // History is saved only for swipes, and only when there was a previous page; lastPage
            // of -1 means there was none.
            TWXUrlNavigator.onSaveHistoryBack(null, itemsPager!!.getContentItem(lastPage), 0)
        }

        /* Check purchase */
        if (contentItem != null) {
            checkIfItemIsPurchase(contentItem!!)
        }
    }

    //endregion Page Swipes

    //region In-app Purchase

    private fun checkIfItemIsPurchase(item: TWXContentItem) {
        /* Only when the item points to a target content item */
        if (!item.targetContentItemId.isNullOrEmpty()) {

            // The target id is looked up. If that item exists, moveToContentItem shows it in the
            // pager when it belongs to this collection, and otherwise navigates to it.
            TWXDatabaseHelper.executeTask(context, object : RoomCallback<TWXContentItem?> {
                override fun executeQuery(database: TWXDatabase): TWXContentItem? {
                    /* Look up the target content item */
                    return database.itemDao()!!.getById(item.targetContentItemId)
                }

                override fun onResult(result: Any?) {
                    val targetContentItem = result as TWXContentItem?
                    if (targetContentItem != null) {
                        moveToContentItem(targetContentItem, 0, true)
                    }
                }
            })
        }
    }

    //endregion In-app Purchase

    //region Activity Results

    override var launcher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        val data = result.data
        // requestCode is read from the result's "REQUEST_CODE" extra and is null when the result
        // carries no data.
        val requestCode = result.data?.extras?.getInt("REQUEST_CODE")
        val returnMessage = getResultMessage(data)

        /** For 'Finish this app and go to project with message "x"'  */
        if (returnMessage == 6) {
            TWXActivityKit.finishWithMessage(returnMessage, this)
            return@registerForActivityResult
        }

        /* Returning from the paywall */
        if (requestCode != null && requestCode == 8 ||
            requestCode != null && requestCode == 7) {
            paywallActivityCalled = false
        }
        // After any other result project, collection and item are read again from the database and
        // the returned message is acted on, so changes made in the launched screen are picked up.
        TWXDatabaseHelper.executeTask(context, TWXDetailCollectionLaunchCallback(this, data, returnMessage, requestCode))
    }

    //endregion Activity Results

    //region Navigation

    /**
     * Moves to a ContentItem in the pager.
     * If it is not found there and shouldNavigate is set, it navigates to the item.
     */
    private fun moveToContentItem(contentItem: TWXContentItem?, page: Int, shouldNavigate: Boolean) {
        // goToItem returns false when the item is not in the pager. Only then, and only with
        // shouldNavigate, does the method open the item through TWXNavigator. An item from another
        // collection is opened only with shouldNavigate. A null item throws at the first check and
        // is only logged.
        try {
            if (collection?.id == contentItem!!.collectionId) {
                /* Check if the specified content item is part of current collection */
                if (!itemsPager!!.goToItem(contentItem.id, page, false)) {
                    /* On failure, and if should navigate, go to the specified item */
                    if (shouldNavigate) {
                        TWXNavigator.navigateToContentItem(contentItem, collection, project!!, page, context!!, launcher)
                    }
                }
            } else {
                if (shouldNavigate) {
                    TWXNavigator.navigateToContentItem(contentItem, collection, project!!, page, context!!, launcher)
                }
            }
        } catch (exception: Exception) {
            TWXLogger.error(exception)
        }
    }

    /**
     * Shows the navigation tools on top of screen
     */
    override fun onDetailPageShowNavigationTools() {
        // Also called before the drawer opens and with the empty view, so the toolbar is visible
        // in those states.
        showNavigationTools()
    }

    /**
     * Hides the navigation tools on top of screen
     */
    override fun onDetailPageHideNavigationTools() {
        // The TOC is closed together with the toolbar.
        if (menuTocListview != null) {
            onDetailPageHideTOC()
        }
        hideNavigationTools()
    }

    /**
     * Toggle the toolbar/navigation tools
     */
    override fun onDetailPageToggleNavigationTools() {
        // Without a support action bar, toggling does nothing.
        if (supportActionBar != null) {
            if (getSupportActionBar()?.isShowing()!!) {
                onDetailPageHideNavigationTools()
            } else {
                onDetailPageShowNavigationTools()
            }
        }
    }

    /**
     * Shows the share view
     */
    override fun onDetailPageShowShare(item: TWXContentItem?) {
        onDetailPageHideTOC()
        TWXNavigator.navigateToShare(project!!, collection!!, item!!, this)
    }

    /**
     * Temporary disable swiping
     */
    override fun onDisableSwiping() {
        // Swiping stays off until onResetSwiping or onStyleLoaded sets it again.
        itemsPager!!.disable()
    }

    /**
     * Resets the swipe state
     */
    override fun onResetSwiping() {
        // Returns swiping to what the style allows. Without a style, the current state is kept.
        if (style != null) {
            if (style!!.allowSwipingInDetailView) {
                itemsPager!!.enable()
            } else {
                itemsPager!!.disable()
            }
        }
    }

    //endregion Navigation

    //region LOADING URLS

    /**
     * Navigation based on the url.
     *
     * @param url     URL to load
     * @param item    Current ContentItem
     */
    override fun onLoadURL(url: String?, item: TWXContentItem?, extern: Boolean): Boolean {

        // Trim the url
        var leftPos = 0
        var rightPos: Int = url!!.length - 1
        var gotLeft = false
        while (leftPos <= rightPos) {
            val check: Char = if (!gotLeft) url[leftPos] else url[rightPos]
            if (check.code <= ' '.code) {
                if (!gotLeft) {
                    leftPos++
                } else {
                    rightPos--
                }
            } else if (!gotLeft) {
                gotLeft = true
            } else {
                break
            }
        }
        val trimmedUrl = url.subSequence(startIndex = leftPos, endIndex = rightPos + 1).toString()
        val urlUri = Uri.parse(trimmedUrl)

        // In app purchase
        if (urlUri.scheme != null && urlUri.scheme.equals("tp-restore-purchases", ignoreCase = true)) {
            TWXUrlNavigator.onLoadUrlTpRestorePurchase(urlUri, this, project, null, object : TWXUrlNavigator.FullReloadCallback {
                override fun onFullReload() {
                    forceFullReloadWithHUD()
                }
            })
            return true
        }
        if (urlUri.scheme != null && urlUri.scheme.equals("tp-toolbar", ignoreCase = true)) {
            // tp-toolbar accepts the hosts toggle, show and hide. Any other host falls through to
            // the checks below.
            if (urlUri.host != null && urlUri.host.equals("toggle", ignoreCase = true)) {
                onDetailPageToggleNavigationTools()
                return true
            }
            if (urlUri.host != null && urlUri.host.equals("show", ignoreCase = true)) {
                onDetailPageShowNavigationTools()
                return true
            }
            if (urlUri.host != null && urlUri.host.equals("hide", ignoreCase = true)) {
                onDetailPageHideNavigationTools()
                return true
            }
        }
        if (urlUri.scheme != null && urlUri.scheme.equals("tp-toc", ignoreCase = true)) {
            onDetailPageShowTOC()
            return true
        }
        if (urlUri.scheme != null && urlUri.scheme.equals("tp-share", ignoreCase = true)) {
            onDetailPageShowShare(item)
            return true
        }
        if (urlUri.scheme != null && urlUri.scheme.equals("tp-previous-article", ignoreCase = true)) {
            // Back history is saved with the current item and page before the pager moves one item
            // back or forward.
            TWXUrlNavigator.onSaveHistoryBack(urlUri, itemsPager!!.currentContentItem, getCurrentPageNumber())
            itemsPager!!.setCurrentItem(itemsPager!!.pageViewer2!!.currentItem - 1, false)
            return true
        }
        if (urlUri.scheme != null && urlUri.scheme.equals("tp-next-article", ignoreCase = true)) {
            TWXUrlNavigator.onSaveHistoryBack(urlUri, itemsPager!!.currentContentItem, getCurrentPageNumber())
            itemsPager!!.setCurrentItem(itemsPager!!.pageViewer2!!.currentItem + 1, false)
            return true
        }
        if (urlUri.scheme != null && urlUri.scheme.equals("tp-first-article", ignoreCase = true)) {
            TWXUrlNavigator.onSaveHistoryBack(urlUri, itemsPager!!.currentContentItem, getCurrentPageNumber())
            itemsPager!!.pageViewer2!!.setCurrentItem(0, true)
            return true
        }
        if (urlUri.scheme != null && urlUri.scheme.equals("tp-last-article", ignoreCase = true)) {
            TWXUrlNavigator.onSaveHistoryBack(urlUri, itemsPager!!.currentContentItem, getCurrentPageNumber())
            if (itemsPager!!.pageViewer2!!.adapter != null) {
                // Goes to the last item by the adapter's count. Without an adapter it goes to item
                // 0.
                itemsPager!!.pageViewer2!!.setCurrentItem(itemsPager!!.pageViewer2!!.adapter!!.itemCount - 1, true)
            } else {
                itemsPager!!.pageViewer2!!.setCurrentItem(0, true)
            }
            return true
        }
        // When TWXUrlNavigator takes the url as a share link for the current item, the TOC is
        // closed and false is returned.
        if (item != null && TWXUrlNavigator.onLoadUrlShare(urlUri, item.id, this, project, null)) {
            onDetailPageHideTOC()
            return false
        }
        if (urlUri.host != null && urlUri.scheme != null && urlUri.scheme.equals("tp-collection", ignoreCase = true)) {
            // Only the host hamburger-menu is handled here. Other tp-collection hosts go to the
            // general navigator below.
            if (urlUri.host.equals("hamburger-menu", ignoreCase = true)) {
                toggleMenu()
                return true
            }
        }

        /* Start navigation based on URL */
        val activity: Activity = this
        // The general navigator needs the pager's current item and returns false without one. The
        // web view passed in is the one from the last custom view, which may be null.
        return if (itemsPager!!.currentContentItem != null) {
            TWXUrlNavigator(url, activity, launcher, project!!, collection, itemsPager!!.currentContentItem,
                mCustomWebview as TWXWebView?, getCurrentPageNumber(), getPageNumberCount(),
                extern).start(this)
        } else {
            false
        }
    }


    /**
     * Project, collection and item are read again from the database, then a full reload with the
     * HUD runs in onResult.
     */
    fun logoutDone() {
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<Any?> {
            override fun executeQuery(database: TWXDatabase): Any? {
                /* Get new project and collection instances */
                project = database.projectsDao()!!.getProjectById(project?.id)

                collection = database.collectionsDao()!!.getById(collection?.id)
                if (contentItem != null) {
                    contentItem = database.itemDao()!!.getById(contentItem?.id)
                }
                return null
            }

            override fun onResult(result: Any?) {
                forceFullReloadWithHUD()
            }
        })
    }

    //region Navigation

    /**
     * Single tap on ContentItem to open DetailViewController
     *
     * @param item which got a tap
     */
    override fun onContentItemClicked(item: TWXContentItem?) {
        // Only highlightable items react. Weblinks go through onLoadURL with the item's
        // contentData. Other items open through TWXNavigator at page 0, unless the item has the
        // same id (ignoring case) as the item this screen was opened with. Errors, a null item
        // included, are only logged.
        try {
            if (item!!.isHighlightable) {
                /* Close the drawer */
                if (isDrawerOpen) {
                    activityDetailBinding.menuDrawerLayout.closeDrawers()
                }

                if (item.contentType == "weblink") {
                    onLoadURL(item.contentData, item, false)
                } else {
                    val contentItemReceived = this.contentItemReceived
                    if (contentItemReceived != null) {
                        if (contentItemReceived.id.equals(item.id, ignoreCase = true)) {
                            /* We are already viewing this item, so don't reload the page */
                            return
                        }
                    }
                    /* Load the page */
                    TWXNavigator.navigateToContentItem(item, collection, project!!, 0, context!!, launcher)
                }
            }
        } catch (exception: Exception) {
            TWXLogger.error(exception)
        }
    }

    /**
     * Long tap on ContentItem, not used here
     *
     * @param item which is being tapped
     */
    override fun onContentItemLongClicked(item: TWXContentItem?) {
        // Empty
    }

    /**
     * Tapping on the download icon
     *
     * @param item where we should download
     */
    override fun onContentItemDownloadIconClicked(item: TWXContentItem?) {
        // Empty
    }

    /**
     * Found a new size
     *
     * @param count that was found
     */
    override fun onNewSize(count: Int, listLoaded: Boolean, tag: String?) {
        // Only size reports tagged "menu" are passed on, to twxMenuView.
        if(tag == "menu") {
            twxMenuView!!.onSizeResize(count, listLoaded)
        }
    }

    /**
     * Reload the details
     */
    override fun reloadRecyclerView() {
        reloadData(launcher)
    }

    //endregion Navigation

    //region TOC

    override fun menuItemSelected(contentItem: TWXContentItem?) {
        // A TOC choice moves within the pager, or opens the item elsewhere, at page 0, and then
        // closes the TOC.
        moveToContentItem(contentItem, 0, true)
        onDetailPageHideTOC()
    }

    /**
     * A null exception throws here, since the message is read with `!!`.
     */
    override fun onDatabaseError(e: Exception?) {
        /* Display errors */
        displayError(e!!.message)
    }

    /**
     * The callback waits in refreshCallBack until the next reloadData runs it.
     */
    override fun refresh(endRefreshing: TWXCallback?) {
        refreshCallBack.add(endRefreshing)
        fullReload(true, null)
    }

    /**
     * Non-pdf items move within the pager without navigating. Pdf items always open through
     * TWXNavigator. A null item opens the collection's own view at pageNumber.
     */
    override fun onUrlLoadIsSameCollection(contentItem: TWXContentItem?, pageNumber: Int) {
        if (contentItem != null) {
            if (contentItem.contentType != "pdf") {
                moveToContentItem(contentItem, pageNumber, false)
            } else {
                TWXNavigator.navigateToContentItem(contentItem, collection, project!!, pageNumber, this, launcher)
            }
        } else {
            TWXNavigator.navigateToViewControllerForCollection(collection, null, project!!, this, true, pageNumber, launcher)
        }
    }

    override fun onUrlLoadIsSameContentItem(pageNumber: Int) {
        // Stays on the current item and changes only the page.
        moveToContentItem(itemsPager!!.currentContentItem, pageNumber, false)
    }

    //endregion TOC

    //region WebView

    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?, webView: WebView?) {
        // Only one custom view is shown at a time. A second request is refused at once through its
        // own callback, and the shown one keeps its callback, web view and toolbar state.
        if (activityDetailBinding.webviewOverlay.childCount >= 1) {
            callback!!.onCustomViewHidden()
            return
        }
        // Kept for onHideCustomView and for URL navigation.
        mCustomCallback = callback
        mCustomWebview = webView
        if (supportActionBar != null) {
            // Stored only when an action bar exists. Otherwise the value from the last custom view
            // remains.
            whenIsOnCustomViewWasToolbarShown = supportActionBar?.isShowing!!
        }
        if (supportActionBar != null && supportActionBar?.isShowing!!) {
            TWXActivityKit.hideNavigationTools(this)
        }
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT)
        // The overlay covers the whole screen with the view the web view supplied.
        activityDetailBinding.webviewOverlay.addView(view, params)
        activityDetailBinding.webviewOverlay.visibility = View.VISIBLE
    }

    /**
     * Restores the toolbar to its state before the custom view, empties the overlay, then tells
     * the web view.
     */
    override fun onHideCustomView(webView: WebView?) {
        if (whenIsOnCustomViewWasToolbarShown) {
            showNavigationTools()
        } else {
            hideNavigationTools()
        }
        activityDetailBinding.webviewOverlay.removeAllViews()
        activityDetailBinding.webviewOverlay.visibility = View.GONE
        mCustomCallback!!.onCustomViewHidden()
    }

    //endregion WebView

    //region Go Back

    private fun goBack() {
        // Only the new analytics service records this "browse" view before the default back
        // action.
        val mTWXAnalyticsService = TWXNewAnalyticsService.getInstance(this)!!
        mTWXAnalyticsService.trackCollectionIdView(collection, project, "browse")
        super.onBackPressed()
    }

    override fun onBackPressed() {
        // Every back press goes through goBackContainer.
        goBackContainer.goBack(this)
    }

    /**
     * Each check that consumes the press returns at once, so one press does only one of these:
     * hide the custom view, hide the TOC, let the page handle it, or leave.
     */
    private val goBackContainer = TWXActivityKit.GoBackContainer(object : TWXCallback {
        override fun callback() {
            /* When a custom view is showing, hide it (no binding when onCreate backed out) */
            if (::activityDetailBinding.isInitialized && activityDetailBinding.webviewOverlay.visibility == View.VISIBLE) {
                onHideCustomView(mCustomWebview)
                return
            }

            /* When the TOC is showing, hide it */
            if (menuTocListview != null) {
                if (activityDetailBinding.menuDrawerLayout.isDrawerVisible(activityDetailBinding.hamburgerContainer)) {
                    if (activityDetailBinding.hamburgerContainer.getChildAt(0) == menuTocListview) {
                        onDetailPageHideTOC()
                        return
                    }
                }
            }

            /* Let the detail page handle the back press, otherwise navigate back */
            if (itemsPager != null && itemsPager!!.currentDetailPage != null) {
                // A page that returns false has not used the press, so the screen is left. A page
                // that returns true keeps the screen, since the check below needs a null page
                // before it leaves.
                if (!itemsPager!!.currentDetailPage!!.onBackPressed()) {
                    goBack()
                    return
                }
            }

            /* Navigate back */
            if (itemsPager != null) {
                if (itemsPager!!.currentDetailPage == null) {
                    goBack()
                }
            } else {
                goBack()
            }
        }
    })

    //endregion Go Back

    /**
     * Closes the menu and launches the given action
     *
     * @param type Action to launch
     */
    fun launchAction(type : String?){
        // The drawer closes first, then the base class runs the action.
        closeMenu()
        super.actionLauncher(type)
    }

    /**
     * Filled by refresh() and emptied from the end by reloadData.
     */
    private val refreshCallBack = ArrayList<TWXCallback?>()

    /**
     * These keys link onSaveInstanceState to the restore in onCreate.
     */
    companion object    {

        //region Saving State ID

        /**
         * Content item id navigation
         */
        private const val TWX_SAVE_STATE_CONTENT_ITEM_ID = "contentItemId"

        /**
         * The page to be opened
         */
        private const val TWX_SAVE_STATE_PAGE_NUMBER = "pageNumber"

        //endregion Saving State ID
    }

}
