/*
 * Runs a search screen: a search box above a collection view inside the content frame, plus an
 * optional drawer menu. On create it builds that layout, loads the project's search collection
 * style and cell style from the database, then themes the screen and runs a first search from the
 * intent's query. Typed text goes through search(), which stores the query and starts a debounce
 * chain in shouldExecuteQuery() that only searches once the query has stayed the same across a 500
 * ms wait. canSearch, searchQuery, previousSearch and isLoopCall are the state those two methods
 * share, and both run on the main thread.
 */
package com.allalin.articlelibrary.ui.activities.collection.search

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.RelativeLayout.LayoutParams
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.databinding.ActivityBrowseBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.base.TWXSearchView
import com.allalin.articlelibrary.ui.collection.TWXCollectionView
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.menu.TWXMenuView
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.pageslibrary.views.webview.TWXWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TWXSearchActivity : TWXBaseCollectionActivity(), TWXBaseCollectionAdapter.CollectionAdapterListener, TWXWebView.CustomViewListener {

    private lateinit var activityBrowseBinding: ActivityBrowseBinding
    private lateinit var searchView: TWXSearchView
    /**
     * False while the trimmed query is shorter than two characters; it ends a pending debounce
     * chain and makes onNewSize report zero results.
     */
    private var canSearch = true

    private var cellStyle: TWXIStyle? = null

    private var twxMenuView: TWXMenuView? = null
    internal lateinit var collectionView: TWXCollectionView
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Latest query that had at least two characters after trimming.
     */
    private var searchQuery: String? = null
    /**
     * Query seen at the previous debounce tick; null when no chain is running.
     */
    private var previousSearch: String? = null
    /**
     * True while a debounce chain is pending, so new text only updates searchQuery instead of
     * starting a second chain.
     */
    private var isLoopCall = false

    /**
     * The result callback does nothing; the launcher is passed on to the collection view, the menu
     * view and reloadData.
     */
    override var launcher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult? -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Later code dereferences project with !!, so the intent is expected to carry this extra.
        this.project = intent.getParcelableExtra("project")

        this.activityBrowseBinding = ActivityBrowseBinding.inflate(layoutInflater)
        setContentView(activityBrowseBinding.root)

        activityBrowseBinding.swipeRefreshLayout.setOnRefreshListener(OnRefreshListener { reloadData(launcher) })
        setOptionActionBar(true, getString(R.string.action_search))

        val context = this
        val contentView = this.activityBrowseBinding.contentFrame

        // stub a relative layout to put stuff on top of the content
        val relativeLayout = RelativeLayout(context)

        // search box
        searchView = TWXSearchView(context)
        searchView.setOnTextChangedListener(object : TWXSearchView.OnTextChangedListener {
            override fun onTextChanged(searchView: TWXSearchView?, s: CharSequence?) {
                search(s.toString())
            }
        })

        searchView.setBackgroundColor(Color.GRAY)
        searchView.setForegroundColor(Color.WHITE)

        // ... put it into the layout, full width, whatever the natural height is
        val searchParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // The id is needed so the collection view can be placed BELOW the search box.
        searchView.id = R.id.my_search_view
        relativeLayout.addView(searchView, searchParams)

        // stub the collection view
        collectionView = TWXCollectionView("search", this, launcher,
            R.string.empty, R.string.empty, R.string.reload_button,
            object : TWXCallback {
                override fun callback() {
                    // The reload button searches with an empty query, which clears the results
                    // because it is shorter than two characters.
                    search("")
                }
            }
        )

        // put that into the layout, under the search box, full height
        val collectionViewParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        collectionViewParams.addRule(RelativeLayout.BELOW, R.id.my_search_view)
        relativeLayout.addView(collectionView, collectionViewParams)

        // put the stub on top of the content
        val contentParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        contentView.addView(relativeLayout, contentParams)

        // listen for menu changes
        activityBrowseBinding.menuDrawerLayout.addDrawerListener(this)

        // This runs before the styles load, so style can still be null and the pull-to-refresh
        // check is skipped here; onResume calls reloadData again right after.
        reloadData(launcher)

        // executeQuery fetches both styles into fields, then onResult uses them to theme the
        // screen.
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<Void?> {
            override fun executeQuery(appDatabase: TWXDatabase): Void? {
                style = appDatabase.collectionStyleDao()!!.getFromCollectionStyleId(project?.id, project?.searchCollectionStyleId)
                cellStyle = appDatabase.itemStyleDao()!!.getById(project?.id, project?.searchCellStyleId)
                return null
            }

            override fun onResult(result: Any?) {
                // Both styles are required; without either one the activity finishes with an
                // error.
                if (style != null && cellStyle != null) {
                    val backgroundColor = TWXColorKit.parseColor(style!!.backgroundColor)
                    activityBrowseBinding.contentFrame.setBackgroundColor(backgroundColor)
                    collectionView.setUpEmptyView(project, style)
                    collectionView.configureWithError(
                        R.string.empty,
                        R.string.empty,
                        R.string.empty
                    )
                    // A light background gets a light gray box and a dark one a white box; the
                    // text is black in both cases.
                    if (TWXColorKit.colorIsLight(backgroundColor)) {
                        searchView.setForegroundColor(Color.BLACK)
                        searchView.setBackgroundColor(Color.LTGRAY)
                    } else {
                        searchView.setForegroundColor(Color.BLACK)
                        searchView.setBackgroundColor(Color.WHITE)
                    }
                    val query = intent.getStringExtra("searchQuery") ?: ""

                    // With no query the keyboard opens for typing; otherwise the box is prefilled.
                    // The search runs either way, and an empty query just leaves the results
                    // empty.
                    if (query.isEmpty()) {
                        TWXActivityKit.showKeyboard(this@TWXSearchActivity)
                    } else {
                        searchView.setEditText(query)
                    }
                    search(query)
                } else {
                    TWXActivityKit.finishWithError("No search style defined!", this@TWXSearchActivity)
                }
            }
        })
    }

    private fun search(q: String) {
        runOnUiThread {
            // Offline with no local search available: show the network error, report zero results
            // and stop.
            if (!TWXHttpKit.isReachable(this@TWXSearchActivity) && !TWXDatabaseHelper.canSearch(this@TWXSearchActivity, project!!)) {
                collectionView.configureWithError(R.string.error_no_network_connection, R.string.empty, R.string.empty)
                collectionView.onSizeResize(0, true)
                return@runOnUiThread
            }
            // @todo, do something to indicate a loading is going on
            if (q.trim { it <= ' ' }.length < 2) {
                handler.postDelayed(
                    { collectionView.configureWithError(R.string.empty, R.string.empty, R.string.empty) },
                    500
                )
            }
            // "ab" trims to length 2 and is searchable; anything shorter sets canSearch to false
            // and zeroes the results.
            if (q.trim { it <= ' ' }.length > 1) {
                canSearch = true
                searchQuery = q
                // If a chain is already waiting, only searchQuery changes and the pending tick
                // picks up the new text.
                if (!isLoopCall) {
                    shouldExecuteQuery()
                }
            } else {
                canSearch = false
                collectionView.onSizeResize(0, true)
            }
        }
    }

    /**
     * Debounce trace: typing "cat" calls this with previousSearch null, so "cat" is stored and the
     * check repeats in 500 ms. If the text is still "cat", the search runs. If it became "cats",
     * that is stored and the wait starts again. A search therefore fires only after the query
     * stays the same across a full tick.
     */
    private fun shouldExecuteQuery() {
        // A query cut below two characters meanwhile ends the chain without searching.
        if (!canSearch) {
            isLoopCall = false
            previousSearch = null
            return
        }
        isLoopCall = true
        if (previousSearch == searchQuery) {
            // Analytics are tracked only when a search actually runs, not on every keystroke.
            TWXNewAnalyticsService.getInstance(this@TWXSearchActivity)!!.trackSearch(project!!, searchQuery!!)
            collectionView.search(
                this@TWXSearchActivity, style, project, cellStyle, searchQuery,
                this, twxWebviewListener, object : TWXCallback {
                    override fun callback() {
                        // The nothing-found message is launched on the main dispatcher before it
                        // touches the view.
                        CoroutineScope(Dispatchers.Main).launch { collectionView.configureWithErrorTopMessage(R.string.contentitems_nothing_found) }
                    }
                }
            )
            // Resetting both fields lets the next typed text start a fresh chain.
            isLoopCall = false
            previousSearch = null
        } else {
            previousSearch = searchQuery
            handler.postDelayed({ shouldExecuteQuery() }, 500)
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the first one right after onCreate.
        reloadData(launcher)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            onBackPressed()
        } else if (menuItem.itemId == TWXActivityKit.ID_MENU) {
            // The menu item is consumed here; the home item falls through to super after
            // onBackPressed.
            toggleMenu()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onContentItemClicked(item: TWXContentItem?) {
        if (isDrawerOpen) {
            activityBrowseBinding.menuDrawerLayout.closeDrawers()
        }
        // Any open drawer is closed before the clicked item is handled through the database task.
        TWXDatabaseHelper.executeTask(this, OnContentItemClickedCallback(item, this))
    }

    override fun onContentItemLongClicked(item: TWXContentItem?) {}
    override fun onNewSize(count: Int, listLoaded: Boolean, tag: String?) {
        // "search" is the tag this activity gives its collection view; other tags go to the menu
        // view.
        if (tag == "search") {
            // listen if the search returns anything
            if (canSearch) {
                collectionView.onSizeResize(count, listLoaded)
            } else {
                // With canSearch false, a late search result still reports zero, so stale results
                // are not shown for a short query.
                collectionView.onSizeResize(0, listLoaded)
            }
        } else if (tag == "menu") {
            twxMenuView!!.onSizeResize(count, listLoaded)
        }
    }

    override fun onContentItemDownloadIconClicked(item: TWXContentItem?) {}
    override fun reloadRecyclerView() {
        reloadData(launcher)
    }

    override fun onDatabaseError(e: Exception?) {
        // The exception is dereferenced with !!, so a null one throws here.
        TWXAlerter.showError(e!!.localizedMessage, this)
    }

    // region lifecycle
    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val project = project
        // With the drawer menu in use, the menu button is shown, or a loading button while
        // background loading runs. Otherwise the drawer is locked closed, and a reload button is
        // added unless this is a preview publication.
        if (project != null && project.useHamburgerMenu) {
            if (isLoadingBackground) {
                installLoadingButton(menu)
            } else {
                installMenuButton(menu, project)
            }
        } else {
            // lock the menu
            activityBrowseBinding.menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            if (isLoadingBackground) {
                installLoadingButton(menu)
            } else if (!TWXPreferences.isTwixlPreviewPublication(this)) {
                installReloadButton(menu, project)
            }
        }
        return true
    }

    // endregion
    // region menu interactions
    override fun reloadData(launcher: ActivityResultLauncher<Intent>) {
        super.reloadData(launcher)
        val project = project
        if (project != null && project.useHamburgerMenu) {
            // init the menu View
            if (twxMenuView == null) {
                // create the menuView
                twxMenuView = TWXMenuView(this, launcher, "browse", project, twxWebviewListener)

                // add the menu view to the hamburgerContainer layout
                val width = (project.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()
                val containerParams = LayoutParams(width, LayoutParams.MATCH_PARENT)
                activityBrowseBinding.hamburgerContainer.addView(twxMenuView, containerParams)
                // The container's drawer layout params get the same width, so the drawer matches
                // the menu view.
                val layoutParams = activityBrowseBinding.hamburgerContainer.layoutParams as DrawerLayout.LayoutParams
                layoutParams.width = (project.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()
            }
            twxMenuView!!.configureMenuView(this, project, this)
        }
        // pull to refresh only when the scroll direction is not horizontal
        style?.let {
            // Refresh is turned off only when scrollDirection equals "horizontal", ignoring case;
            // a null direction leaves the current state unchanged.
            if (it.scrollDirection != null) {
                activityBrowseBinding.swipeRefreshLayout.isEnabled =
                    !it.scrollDirection!!.equals("horizontal", ignoreCase = true)
            }
        }
        // Stops the spinner whether the reload came from a swipe or elsewhere.
        activityBrowseBinding.swipeRefreshLayout.isRefreshing = false
    }

    override fun onStyleLoaded() {}

    // endregion
    // region hamburger menu
    fun launchAction(type: String?) {
        // The drawer is closed before the action starts.
        closeMenu()
        actionLauncher(type)
    }

    private fun openMenu() {
        // add the menu view to the hamburgerContainer layout
        if (twxMenuView != null) {
            // Removing all children first makes the menu view the container's only child, which
            // toggleMenu checks through getChildAt(0).
            activityBrowseBinding.hamburgerContainer.removeAllViews()
            val params = activityBrowseBinding.hamburgerContainer.layoutParams as DrawerLayout.LayoutParams
            params.width = (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()

            activityBrowseBinding.hamburgerContainer.addView(twxMenuView)
            // openDrawer is posted to the container's queue, so it runs after the re-added view is
            // attached.
            activityBrowseBinding.hamburgerContainer.post { activityBrowseBinding.menuDrawerLayout.openDrawer(Gravity.END) }
        }
    }

    private fun closeMenu() {
        activityBrowseBinding.menuDrawerLayout.closeDrawers()
    }

    private fun toggleMenu() {
        // Visible with the menu view showing: close it. Visible with other content: swap the menu
        // in and call onPreDrawerOpen. Hidden: open it.
        if (activityBrowseBinding.menuDrawerLayout.isDrawerVisible(activityBrowseBinding.hamburgerContainer)) {
            if (activityBrowseBinding.hamburgerContainer.getChildAt(0) == twxMenuView) {
                closeMenu()
            } else {
                openMenu()
                onPreDrawerOpen()
            }
        } else {
            openMenu()
        }
    }

    // endregion
    // region custom view
    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?, webView: WebView?) {
    }

    override fun onHideCustomView(webView: WebView?) {
    }

    override fun onDetailPageToggleTOC() {}
    override fun onDetailPageHideTOC() {}

    // endregion
}
