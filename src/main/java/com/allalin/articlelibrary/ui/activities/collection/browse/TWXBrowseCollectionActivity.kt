/*
 * Shows one collection of content items in a collection view inside a pull-to-refresh layout, with
 * an optional side drawer menu built from the project settings. onCreate builds the views, and
 * onStyleLoaded, onResume and reloadRecyclerView all go through reloadData to configure the menu
 * and the collection. Taps on items either navigate to the item or, for weblinks, are routed by
 * URI scheme. Results from launched screens come back through the launcher, which re-reads the
 * project, collection and item from the database and then acts on the result code. Fullscreen web
 * video is shown by hiding the web view and placing its custom view in an overlay container until
 * it is hidden again.
 */
package com.allalin.articlelibrary.ui.activities.collection.browse

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.text.TextUtilsCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.dao.TWXCollectionsDao
import com.allalin.articlelibrary.data.room.dao.TWXContentItemDao
import com.allalin.articlelibrary.data.room.dao.TWXProjectsDao
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.databinding.ActivityBrowseBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXCrashKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.collection.TWXCollectionView
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.menu.TWXMenuView
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.pageslibrary.views.webview.TWXWebView
import java.util.ArrayList
import java.util.Locale

/**
 * Serves as the web view's custom-view listener for fullscreen video and as the adapter listener
 * for the item clicks, long clicks, download-icon clicks and size updates of both the collection
 * and the menu.
 */
class TWXBrowseCollectionActivity : TWXBaseCollectionActivity(), TWXWebView.CustomViewListener,
    TWXBaseCollectionAdapter.CollectionAdapterListener {

    /**
     * Assigned in onCreate, so any access before that throws UninitializedPropertyAccessException.
     */
    private lateinit var activityBrowseBinding: ActivityBrowseBinding

    /**
     * Created in onCreate and dereferenced with !! elsewhere, so those methods expect onCreate to
     * have run.
     */
    private var collectionView: TWXCollectionView? = null
    /**
     * Built by reloadData only when the project uses a hamburger menu and a collection is set, and
     * stays null otherwise; onNewSize with the "menu" tag dereferences it with !!.
     */
    private var twxMenuView: TWXMenuView? = null
    /**
     * Collections reported back by launched screens. A returned list replaces it rather than
     * merging, and goBack hands it to the caller.
     */
    private var collectionListDownloaded: MutableList<TWXCollection> = ArrayList()
    /**
     * Set by onStyleLoaded. Together with style, it decides whether reloadData configures the
     * collection or only reports an empty size.
     */
    private var isStyleLoaded: Boolean = false

    // support fullscreen video
    private var mCustomView: View? = null
    /**
     * Overlay added to contentFrame after the collection view; fullscreen video views are placed
     * into it.
     */
    private var mCustomViewContainer: RelativeLayout? = null
    /**
     * onHideCustomView calls it to tell the web view that its custom view is gone.
     */
    private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * The web view hidden while its custom view is shown, and made visible again on hide.
     */
    private var mCustomWebview: WebView? = null
    /**
     * True between showing and hiding a custom view; the back handling reads it to leave
     * fullscreen before going back.
     */
    private var fullScreenWebview = false
    /**
     * Records whether the action bar was visible before fullscreen, so hiding the custom view
     * brings it back only in that case.
     */
    private var actionBarShowing = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityBrowseBinding = ActivityBrowseBinding.inflate(layoutInflater)
        setContentView(activityBrowseBinding.root)

        // Pull-to-refresh triggers a full reload; reloadData turns the refreshing indicator off
        // again when it finishes.
        activityBrowseBinding.swipeRefreshLayout.setOnRefreshListener { fullReload(false, null) }

        // Both analytics services record the view under the "browse" tag; getInstance results are
        // asserted non-null.
        TWXAnalyticsService.getInstance(this)!!
            .trackCollectionIdView(collection, project, "browse")
        TWXNewAnalyticsService.getInstance(this)!!
            .trackCollectionIdView(collection, project, "browse")

        activityBrowseBinding.menuDrawerLayout.addDrawerListener(this)

        activityBrowseBinding.hamburgerContainer.setBackgroundColor(Color.WHITE)

        // The "browse" tag is the one onNewSize checks to route size updates to this view, and the
        // retry callback forces a full reload with HUD.
        collectionView = TWXCollectionView(
            "browse",
            this,
            launcher,
            R.string.empty,
            R.string.error_view_nothing_here,
            R.string.retry_button,
            object : TWXCallback {
                override fun callback() {
                    forceFullReloadWithHUD(launcher)
                }
            }
        )
        collectionView!!.setBackgroundColor(Color.WHITE)

        mCustomViewContainer = RelativeLayout(this)

        activityBrowseBinding.contentFrame.addView(
            collectionView,
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // Added after the collection view, into the same frame.
        activityBrowseBinding.contentFrame.addView(mCustomViewContainer)

        // Collections toggled for offline use start with the list hidden;
        // onDownloadOfflineComplete makes it visible again.
        if (super.isToggleOfflineCollection)
            collectionView!!.visibility = View.GONE
    }


    override fun onResume() {
        super.onResume()
        // The flag is static on the base activity and is cleared after the reload, so one request
        // causes one reload.
        if (TWXBaseActivity.isReloadData){
            reloadData(launcher)
            TWXBaseActivity.isReloadData = false
        }
    }

    override fun onDownloadOfflineComplete(downloadId: String) {
        super.onDownloadOfflineComplete(downloadId)
        // Views may only be touched on the UI thread, so the visibility change is posted there.
        runOnUiThread {
            collectionView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Once the style is loaded, reloadData configures the collection instead of only reporting
     * size 0.
     */
    override fun onStyleLoaded() {
        isStyleLoaded = true
        reloadData(launcher)
    }

    /**
     * Re-reads the project, collection and current content item by their ids in a database task,
     * then forces a full reload with HUD from onResult.
     */
    fun logoutDone() {
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<Any?> {

            override fun executeQuery(database: TWXDatabase): Any? {
                val projectDao: TWXProjectsDao = database.projectsDao()!!
                project = projectDao.getProjectById(project?.id)

                val collectionDao: TWXCollectionsDao = database.collectionsDao()!!
                collection = collectionDao.getById(collection?.id)

                // The content item is only re-read when one is set, while project and collection
                // are always looked up.
                if (contentItem != null) {
                    val contentItemDao: TWXContentItemDao = database.itemDao()!!
                    contentItem = contentItemDao.getById(contentItem?.id)
                }
                return null
            }

            override fun onResult(result: Any?) {
                forceFullReloadWithHUD()
            }
        })
    }

    /**
     * The position saved under "currentPosition" is read back in onRestoreInstanceState, with 0 as
     * the default.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (collectionView != null) {
            outState.putInt("currentPosition", collectionView!!.currentItem)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val currentItem = savedInstanceState.getInt("currentPosition", 0)
        collectionView!!.currentItem = currentItem
    }

    /**
     * Without a project only the base items remain. With the hamburger menu, a loading button
     * shows during background loading and a menu button otherwise. Without it, the drawer is
     * locked closed, the reload button is left out for preview publications, and settings appear
     * only on a root collection.
     */
    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        if (project == null) {
            return true
        }

        if (project?.useHamburgerMenu == true) {

            if (isLoadingBackground) {
                installLoadingButton(menu)
            } else {
                installMenuButton(menu, project)
            }

        } else {
            activityBrowseBinding.menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

            if (isLoadingBackground) {
                installLoadingButton(menu)
            } else {
                if (!TWXPreferences.isTwixlPreviewPublication(this)) {
                    installReloadButton(menu, project)
                }
            }

            if (collection != null && collection!!.isRoot) {
                installSettingsButton(menu, project)
            }
        }
        return true
    }

    /**
     * Closing the drawer re-enables every menu item that opening it had disabled.
     */
    override fun onPreDrawerClosed() {
        menuItemEnableAllViewsAgain()
    }

    /**
     * While the drawer is open, navigation tools are shown and only the menu item stays enabled.
     */
    override fun onPreDrawerOpen() {
        showNavigationTools()
        menuItemEnableOnlyOne(TWXActivityKit.ID_MENU)
    }

    /**
     * Both adapters are notified so their rows redraw with the changed debug state.
     */
    override fun toggleDebugOption() {
        super.toggleDebugOption()
        if (collectionView!!.adapter != null) {
            collectionView!!.adapter!!.notifyDataSetChanged()
        }
        if (twxMenuView != null) {
            if (twxMenuView!!.adapter != null) {
                twxMenuView!!.adapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The menu item toggles the drawer and consumes the event; other items go to the base
        // class.
        if (menuItem.itemId == TWXActivityKit.ID_MENU) {
            if (isDrawerOpen) {
                activityBrowseBinding.menuDrawerLayout.closeDrawers()
            } else {
                try {
                    // The drawer opens from the right edge in left-to-right locales and from the
                    // left otherwise. DrawerLayout.openDrawer throws IllegalArgumentException when
                    // no drawer has that gravity, which is logged.
                    if (TextUtilsCompat.getLayoutDirectionFromLocale(
                            Locale.getDefault()
                        ) == View.LAYOUT_DIRECTION_LTR
                    ) { // detect RTL
                        activityBrowseBinding.menuDrawerLayout.openDrawer(Gravity.RIGHT)
                    } else {
                        activityBrowseBinding.menuDrawerLayout.openDrawer(Gravity.LEFT)
                    }
                } catch (e: IllegalArgumentException) {
                    TWXLogger.error(e)
                }
            }
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Builds the menu view once and reconfigures it on each call. Its width is hamburgerMenuWidth
     * times density, e.g. 280 × 2.0 gives 560 px. Without a loaded style only an empty size is
     * reported; otherwise the collection is configured. The refresh indicator is always turned off
     * at the end.
     */
    override fun reloadData(launcher: ActivityResultLauncher<Intent>) {
        super.reloadData(launcher)

        if (project != null && project!!.useHamburgerMenu) {
            if (collection != null) {
                if (twxMenuView == null) {
                    twxMenuView = TWXMenuView(this, launcher, "browse", project!!, twxWebviewListener)
                    val params = RelativeLayout.LayoutParams(
                        (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt(),
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    activityBrowseBinding.hamburgerContainer.addView(twxMenuView, params)

                    // The container's drawer params get the same pixel width, so the drawer is as
                    // wide as the menu inside it.
                    val drawerParams =
                        activityBrowseBinding.hamburgerContainer.layoutParams as DrawerLayout.LayoutParams
                    drawerParams.width =
                        (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()
                }
                twxMenuView!!.configureMenuView(this, project, this)
            }
        }

        if (!isStyleLoaded && style == null) {
            collectionView!!.onSizeResize(0, true)
        } else {
            // Pull-to-refresh is disabled for a horizontally scrolling style and enabled for any
            // other direction. It is left unchanged when there is no direction.
            if (style != null && style!!.scrollDirection != null) {
                activityBrowseBinding.swipeRefreshLayout.isEnabled =
                    !style!!.scrollDirection.equals("horizontal", ignoreCase = true)
            }

            collectionView!!.configureWithCollection(
                this, project, collection, style, this, twxWebviewListener, isFullReloadNeeded
            )
        }

        activityBrowseBinding.swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Refreshes one item in place in the collection view, after the base class has handled it.
     */
    override fun reloadContentItem(contentItem: TWXContentItem?) {
        super.reloadContentItem(contentItem)
        collectionView!!.updateContentItemInCollection(
            this,
            project,
            contentItem,
            style,
            this,
            twxWebviewListener
        )
    }

    /**
     * The drawer is closed first so the launched action is not covered by the menu.
     */
    fun launchAction(type: String?) {
        activityBrowseBinding.menuDrawerLayout.closeDrawers()
        super.actionLauncher(type)
    }

    private fun goBack() {
        // A root collection in a scanned app without a back button uses the default back
        // behaviour. Otherwise the downloaded collections are returned to the caller, with
        // REQUEST_CODE 10 as the default behaviour gives.
        if (collection != null && collection!!.isRoot && TWXReaderSettings.isScannedApp() && !showBackButton) {
            super.onBackPressed()
            return
        }
        // Carries the downloaded collections back to the launcher of this screen, which reads
        // COLLECTION_LIST and REQUEST_CODE 10.
        val i = Intent()
        i.putParcelableArrayListExtra(
            COLLECTION_LIST,
            collectionListDownloaded as? ArrayList<TWXCollection>
        )
        i.putExtra("REQUEST_CODE", 10)
        setResult(Activity.RESULT_OK, i)
        finish()
    }

    override fun onBackPressed() {
        // Full screen is left and the result set before the default behaviour cancels the
        // download and closes the screen.
        goBackContainer.goBack(this)
        super.onBackPressed()
    }

    /**
     * Remembers the tapped item for the launcher result. Items that are not highlightable are
     * ignored. Non-weblink items open unless their id equals the current content item's id,
     * ignoring case. Weblinks are parsed and routed by scheme. An exception with the message "This
     * is a test crash" triggers the crash kit; others are logged.
     */
    override fun onContentItemClicked(item: TWXContentItem?) {
        contentItemClicked = item
        if (item == null) {
            TWXAlerter.showError("Content item is null", this)
            return
        }
        try {
            if (!item.isHighlightable) {
                return
            }
            // The tapped item is refreshed in the list before any navigation.
            reloadContentItem(item)
            if (isDrawerOpen) {
                activityBrowseBinding.menuDrawerLayout.closeDrawers()
            }
            if ("weblink" != item.contentType) {
                if (contentItem == null) {
                    TWXNavigator.navigateToContentItem(
                        item,
                        collection,
                        project!!,
                        0,
                        this,
                        launcher
                    )
                } else if (!contentItem!!.id.equals(item.id, ignoreCase = true)) {
                    TWXNavigator.navigateToContentItem(
                        item,
                        collection,
                        project!!,
                        0,
                        this,
                        launcher
                    )
                }
                return
            }
            try {
                val uri = Uri.parse(item.contentData)
                if (uri.scheme != null && uri.host != null &&
                    uri.scheme.equals(
                        "tp-collection",
                        ignoreCase = true
                    ) && uri.host.equals("hamburger-menu", ignoreCase = true)
                ) {
                    if (activityBrowseBinding.menuDrawerLayout.isDrawerOpen(activityBrowseBinding.hamburgerContainer)) {
                        activityBrowseBinding.menuDrawerLayout.closeDrawer(activityBrowseBinding.hamburgerContainer)
                    } else {
                        activityBrowseBinding.menuDrawerLayout.openDrawer(activityBrowseBinding.hamburgerContainer)
                    }
                    return
                }
                if (uri.scheme != null && uri.scheme.equals(
                        "tp-restore-purchases",
                        ignoreCase = true
                    )
                ) {
                    TWXUrlNavigator.onLoadUrlTpRestorePurchase(uri, this, project, null,
                        object : TWXUrlNavigator.FullReloadCallback {
                            override fun onFullReload() {
                                forceFullReloadWithHUD()
                            }
                        })
                    return
                }
                // On a root collection there is no level to go up to, so "tp-navigate-up" is
                // ignored. The nullable equals returns false when the scheme is null.
                if (collection != null && collection!!.isRoot && uri.scheme.equals(
                        "tp-navigate-up",
                        ignoreCase = true
                    )
                ) {
                    return
                }
                // Any other link goes to the URL navigator and is then tracked as an item view.
                TWXUrlNavigator(
                    uri.toString(), this, launcher, project!!, collection, item
                ).start()

                TWXAnalyticsService.getInstance(this)!!
                    .trackContentItemIdView(
                        project!!, collection, item,
                        0
                    )
            } catch (e: Exception) {
                // Errors from the link handling are also shown to the user, unlike the outer
                // handler, which only logs.
                if (e.message == "This is a test crash") {
                    TWXCrashKit.generateMSAppCenterCrash()
                } else {
                    TWXLogger.error(e)
                    TWXAlerter.showError(e.toString(), this)
                }
            }
        } catch (e: Exception) {
            if (e.message == "This is a test crash") {
                TWXCrashKit.generateMSAppCenterCrash()
            } else {
                TWXLogger.error(e)
            }
        }
    }

    override fun onContentItemLongClicked(item: TWXContentItem?) {
        if (item == null) {
            TWXAlerter.showError("Content item is null", this)
            return
        }
        reloadContentItem(item)
        // When the offline option callback reports true, the long press is handled as a normal
        // tap.
        super.toggleLongPressOfflineCollectionOption(item, object : TWXCallbackWithResult<Boolean?> {
            override fun callback(result: Boolean?) {
                if (result == true) {
                    onContentItemClicked(item)
                }
            }
        })
    }

    override fun onContentItemDownloadIconClicked(item: TWXContentItem?) {
        if (item == null) {
            TWXAlerter.showError("Content item is null", this)
            return
        }
        reloadContentItem(item)
        // As with a long press, a true result continues as a normal tap on the item.
        super.toggleDownloadIconClickedOfflineCollectionOption(item, object : TWXCallbackWithResult<Boolean?> {
            override fun callback(result: Boolean?) {
                if (result == true) {
                    onContentItemClicked(item)
                }
            }
        })
    }

    /**
     * Size updates are routed by the tag given at construction: "browse" for the collection,
     * "menu" for the drawer menu. Any other tag is ignored.
     */
    override fun onNewSize(count: Int, listLoaded: Boolean, tag: String?) {
        if (tag == "browse") {
            collectionView!!.onSizeResize(count, listLoaded)
        } else if (tag == "menu") {
            twxMenuView!!.onSizeResize(count, listLoaded)
        }
    }

    override fun reloadRecyclerView() {
        // Reloads are skipped while the download fragment or a paywall screen is showing.
        if (!isDownloadFragmentDisplayed && !paywallActivityCalled) {
            reloadData(launcher)
        }
    }

    override fun onDatabaseError(e: Exception?) {
        displayError(e!!.message)
    }

    // supports use of fullscreen videos for android
    override fun onShowCustomView(
        view: View?, callback: WebChromeClient.CustomViewCallback?,
        webView: WebView?
    ) {
        // A custom view is already showing: the new one is dismissed at once and the existing one,
        // with its web view and action-bar state, is kept.
        if (mCustomView != null) {
            callback!!.onCustomViewHidden()
            return
        }
        // Orientation is unlocked so the video can rotate. The status bar is hidden through the
        // insets controller on API 30 and later, and through the fullscreen flag before that.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowInsetsController: WindowInsetsController? = window.insetsController
            windowInsetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        // The action bar is hidden only if it was visible, and that is recorded so hide can
        // restore exactly that state.
        if (supportActionBar != null) {
            if (supportActionBar!!.isShowing) {
                actionBarShowing = true
                TWXActivityKit.hideNavigationTools(this)
            } else {
                actionBarShowing = false
            }
        } else {
            actionBarShowing = false
        }
        mCustomWebview = webView
        mCustomView = view
        // The web view is hidden and its custom view fills the overlay container in its place.
        webView!!.visibility = View.GONE
        mCustomViewContainer!!.addView(
            view, RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        mCustomViewCallback = callback
        fullScreenWebview = true
    }

    /**
     * The status bar and action bar are restored before the null check, so they are restored even
     * when no custom view is showing. The rest undoes onShowCustomView and clears mCustomView so
     * the next show is accepted.
     */
    override fun onHideCustomView(webView: WebView?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowInsetsController: WindowInsetsController? = window.insetsController
            windowInsetsController?.show(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        if (actionBarShowing) {
            TWXActivityKit.showNavigationTools(this)
        }
        if (mCustomView == null) {
            return
        }
        mCustomWebview!!.visibility = View.VISIBLE
        mCustomView!!.visibility = View.GONE
        mCustomViewContainer!!.removeView(mCustomView)
        mCustomViewCallback!!.onCustomViewHidden()
        mCustomView = null
        fullScreenWebview = false
    }

    /**
     * Leaves fullscreen video first, then runs goBack, so the video view is removed before the
     * screen finishes.
     */
    private val goBackContainer = TWXActivityKit.GoBackContainer(object : TWXCallback {
        override fun callback() {
            if (fullScreenWebview) {
                onHideCustomView(mCustomWebview)
            }
            goBack()
        }
    })

    /**
     * Shorthand that passes this activity's launcher.
     */
    private fun reloadData() {
        reloadData(launcher)
    }

    private fun forceFullReloadWithHUD() {
        forceFullReloadWithHUD(launcher)
    }

    /**
     * Loads every item whose target is the given collection in a database task and refreshes each
     * one in the list.
     */
    private fun reloadContentItemsFromCollection(project: TWXProject, collection: TWXCollection) {
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<List<TWXContentItem?>?> {

            override fun executeQuery(database: TWXDatabase): List<TWXContentItem?>? {
                val contentItemDao = database.itemDao()!!
                return contentItemDao.getByTargetCollectionId(project.id, collection.id)
            }

            override fun onResult(result: Any?) {
                for (item in (result as List<*>)) {
                    reloadContentItem(item as TWXContentItem)
                }
            }
        })
    }

    /**
     * Left empty; this screen has no table of contents.
     */
    override fun onDetailPageHideTOC() {
    }

    override fun onDetailPageToggleTOC() {
    }

    /**
     * Set on every tap, including null, and read by the launcher callback to refresh the tapped
     * item after a launched screen returns.
     */
    private var contentItemClicked: TWXContentItem? = null
    /**
     * Handles every screen started through this launcher. It first applies request-code side
     * effects and refreshes items from downloaded collections. It finishes at once on result code
     * 6; otherwise it re-reads state from the database and branches on the result code.
     */
    override val launcher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->

            val requestCode = result.data?.extras?.getInt("REQUEST_CODE")
            val collectionList = result.data?.extras?.getParcelableArrayList<TWXCollection>(COLLECTION_LIST)

            if (collectionList != null) {
                collectionListDownloaded = collectionList
            }

            // && binds tighter than ||, so this reads (non-null and 8) or (non-null and 7); either
            // request clears the paywall flag.
            if (requestCode != null && requestCode == 8 || requestCode != null && requestCode == 7) {
                paywallActivityCalled = false
            }

            // Request 10 is the one goBack sets when returning from a child collection.
            if (requestCode != null && requestCode == 10) {
                TWXUrlNavigator.cleanHistoryBack()
            }

            if (contentItemClicked != null) {
                reloadContentItem(contentItemClicked)
                val downloadedCollection: TWXCollection? =
                    result.data?.extras?.getParcelable(TWXActivityKit.EXTRA_COLLECTION)
                if (downloadedCollection != null)
                    collectionListDownloaded.add(downloadedCollection)
                // Items that target any downloaded collection are refreshed, so their state
                // reflects the download.
                for (itemCollection in collectionListDownloaded) {
                    reloadContentItemsFromCollection(
                        project!!,
                        itemCollection
                    )
                }
            }

            val resultCode = getResultMessage(result.data)

            if (resultCode == 6) {
                TWXActivityKit.finishWithMessage(6, this)
                return@registerForActivityResult
            }

            // Captured here because the inner onResult parameter shadows the outer result.
            val resultData = result.data
            TWXDatabaseHelper.executeTask(this,
                object : RoomCallback<Any?> {
                    override fun executeQuery(db: TWXDatabase): Any? {
                        if (project != null) {
                            project = db.projectsDao()!!.getProjectById(project?.id)
                        }

                        collection = db.collectionsDao()!!.getById(collection?.id)

                        if (contentItem != null) {
                            contentItem = db.itemDao()!!.getById(contentItem?.id)
                        }
                        return null
                    }

                    override fun onResult(result: Any?) {

                        // If the collection no longer exists in the database, the screen finishes
                        // with message 2.
                        if (collection == null) {
                            TWXActivityKit.finishWithMessage(2, this@TWXBrowseCollectionActivity)
                            return
                        }

                        setOptionActionBar(showBackButton, collection?.title)

                        // An error extra stops all further handling; errors for an invalid app key
                        // are not displayed.
                        if (resultData != null) {
                            val error: String? = resultData.getStringExtra("error")
                            if (error != null) {
                                if (!isInvalidAppKeyException(error)) displayError(error)
                                return
                            }
                        }

                        // Code 1 re-enables pull-to-refresh and fully reloads. Code 3 finishes,
                        // except after paywall request 7 or 8 when the project has an entitlement
                        // token and the paid collection is now purchased.
                        if (resultCode == 1) {
                            activityBrowseBinding.swipeRefreshLayout.isEnabled = true

                            forceFullReloadWithHUD()
                        } else if (resultCode == 3) {
                            if (requestCode == 8 || requestCode == 7) {
                                if (project!!.hasEntitlementToken() && !collection?.isFree!! && collection!!.isPurchased(
                                        this@TWXBrowseCollectionActivity
                                    )
                                ) return
                            }
                            finish()
                        } else if (resultCode == 5) {
                            // Code 5 finishes a nested collection with the same message for its
                            // parent, while a root collection reloads.
                            if (!collection!!.isRoot) {
                                TWXActivityKit.finishWithMessage(5, this@TWXBrowseCollectionActivity)
                            } else {
                                reloadData()
                            }
                        } else if (resultCode == 9) {
                            reloadData()
                        } else if (resultCode == 8) {
                            if (resultData != null) {
                                val numberOfBack =
                                    resultData.getIntExtra(TWXActivityKit.EXTRA_NUMBERS_OF_BACK, -1)
                                // This screen takes one of the levels to go back. For example, 3
                                // on a non-root collection finishes with 2 left for the parents.
                                // The default -1, or 1, does nothing.
                                if (numberOfBack > 1 && collection != null && !collection!!.isRoot) {
                                    TWXActivityKit.finishWithNavigateUp(this@TWXBrowseCollectionActivity, numberOfBack - 1)
                                }
                            }
                        } else {
                            reloadData()
                        }
                    }
                })
        }

    companion object {
        /**
         * Extra key shared by goBack, which writes the list, and the launcher, which reads it.
         */
        private const val COLLECTION_LIST = "COLLECTION_LIST"
    }
}
