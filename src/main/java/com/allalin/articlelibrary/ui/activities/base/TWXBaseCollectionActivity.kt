/*
 * Provides the shared behaviour of collection screens: it restores the project, collection and
 * content item, loads the collection style, drives reloads, paywall checks and offline downloads,
 * and shows download progress. onCreate fills the fields from saved state or intent extras, starts
 * a Room query for the style and then calls the subclass's onStyleLoaded. A reload runs from
 * fullReload to updateProject, then to reloadData, which opens the paywall or goes on to
 * toggleOfflineCollection to start an offline download. Download events arrive through
 * TWXDownloadSubscribe and are forwarded to the TWXDownloadProgressFragment tagged with
 * downloadId, which is the collection id. The companion flag isOnDemand and the progress button
 * text are shared by all instances, and a main-looper handler polls the download state every 6
 * seconds.
 */
package com.allalin.articlelibrary.ui.activities.base

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXCacheKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDateKit
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXDrawableKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.loading.fragment.TWXDownloadProgressFragment
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.pageslibrary.views.webview.TWXWebView
import java.io.Serializable
import java.util.ArrayList
import java.util.ConcurrentModificationException
import java.util.HashMap
import java.util.Locale
import java.util.Timer

/**
 * Subclasses must implement onStyleLoaded. They may override reloadContentItem and reloadData,
 * which this class calls after the offline flag changes and after a reload.
 */
abstract class TWXBaseCollectionActivity : TWXBaseActivity(),
    TWXMenuItemsClickListener,
    TWXWebView.CustomViewListener,
    TWXBaseCollectionAdapter.CollectionAdapterListener,
    TWXDownloadSubscribe.TWXDownloaderSubscriber {

    /**
     * Set to this activity in onCreate. Job-manager calls check it for null first, and
     * onCreateOptionsMenu tests its type to decide which buttons apply.
     */
    var context: Activity? = null
    /**
     * Filled by the style query started in onCreate, so it is null until that query finishes, or
     * when no style matches. It is copied into every progress-fragment bundle.
     */
    internal var style: TWXCollectionStyle? = null

    /**
     * Runs runnable, which calls checkDownloadingState; that method posts runnable again every
     * 6000 ms while the project is downloading. onStop removes any pending post and onResume posts
     * it again.
     */
    protected val refresh = Handler(Looper.getMainLooper())
    private var runnable: Runnable? = null

    /**
     * Set once reloadData has opened the paywall, so later reloads on this instance skip both
     * paywall checks and go straight to toggleOfflineCollection.
     */
    var paywallActivityCalled = false
    internal var clickedContentItem: TWXContentItem? = null

    /**
     * Makes sure appDoesNotExistAnymore deletes the project directory and opens the error view at
     * most once, even if several failures report an invalid app key.
     */
    private var isProjectBeingDeleted: Boolean = false

    internal var isFullReloadNeeded = false
    /**
     * Flipped by toggleDebugOption and passed to installDebugButton, so the rebuilt menu reflects
     * the current state.
     */
    var isShowDebugInfo = false
        private set

    /**
     * Used for the free-space check in retryToggleOfflineOptionCollectionOnline and for the first
     * progress-fragment bundle.
     */
    internal var totalSizeToDownload: Long = 0
    internal var sizeDownloaded: Long = 0

    /**
     * Set when the user presses back, just before the collection download is stopped.
     */
    internal var isDownloadCancelled = false
    internal var isDownloadRemoved = false

    /**
     * Set to the collection id in onCreate. It is the tag of the progress fragment, the key of the
     * saved unfinished-download record, and, with the prefix "offline_", the start of the tags of
     * the download updates this screen accepts.
     */
    var downloadId: String? = null
    /**
     * Set by onTrimMemory when the UI is hidden. The next onResume then runs updateProject once
     * and clears the flag.
     */
    private var isAppInBackground: Boolean = false

    /**
     * Per-key download sizes handed to the progress fragment. reloadFragmentDataIfNeeded may
     * replace them with maps from the job manager's status, which can be null, while
     * onDownloadArticleUpdate needs them non-null.
     */
    internal var offlineZipFiles: MutableMap<String, Long>? = HashMap()
    internal var offlineImages: MutableMap<String, Int>? = HashMap()

    /**
     * Compared without regard to case against collection.openCollectionAs once a download
     * completes. A match opens the first content item instead of reloading the list.
     */
    private val openCollectionAsDetail = "detail"

    /**
     * While true, the offline menu item does nothing and back does not close the screen. It is
     * cleared at the end of onBackPressed and on download completion, so the next back press
     * closes the screen.
     */
    internal var isIconDownloadOnDemand: Boolean = false

    /**
     * Set once by setDownloadCompleted. While it is true, onResume replays
     * onDownloadOfflineComplete.
     */
    private var isDownloadComplete: Boolean = false
    protected var isDownloadFragmentDisplayed = false

    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * as the Activity Result API requires. Every result re-enables the views. A result carrying
     * REQUEST_CODE 7 also closes this screen, so a chain of screens can close one after another.
     */
    internal open val launcher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            menuItemEnableAllViewsAgain()
            val data: Intent? = result.data
            val extras = data?.extras
            // With no extras the safe call yields null, which never equals 7. With extras but no
            // such key, getInt returns 0.
            if (extras?.getInt("REQUEST_CODE") == 7) {
                goBack()
            }
        }

    /**
     * Writes the three parcelables and the page number that onCreate reads back. Any exception is
     * swallowed, so the saved state may be incomplete.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        try {
            super.onSaveInstanceState(outState)
            if (project != null) outState.putParcelable("project", project)
            if (collection != null) {
                outState.putParcelable("collection", collection)
            }
            if (contentItem != null) {
                outState.putParcelable("contentItem", contentItem)
            }
            outState.putInt("page_number", itemPageNumber)
        } catch (ignore: Exception) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        intent.setExtrasClassLoader(TWXCollection::class.java.classLoader)
        intent.setExtrasClassLoader(TWXProject::class.java.classLoader)
        val extras = intent.extras
        if (extras != null) {
            // Saved state is read only when the intent has extras. Values restored from it take
            // priority, and the intent fills only the fields still null.
            if (savedInstanceState != null) {
                project = savedInstanceState.getParcelable("project")
                collection = savedInstanceState.getParcelable("collection")
                contentItem = savedInstanceState.getParcelable("contentItem")
            }

            if (collection == null) collection =
                extras.getParcelable("collection")
            if (project == null) project = extras.getParcelable("project")
            if (contentItem == null) contentItem =
                extras.getParcelable("contentItem")

            // Always read from the intent, and 0 when the extra is absent.
            itemPageNumber = extras.getInt("page_number")
        }

        // An early return leaves downloadId, runnable and style unset and never calls
        // onStyleLoaded. Many later methods assume a non-null project and collection through !!.
        if (collection == null || project == null) {
            return
        }

        downloadId = collection!!.id
        if (contentItem == null) {
            // With no content item passed in, GetContentItemFromCollection looks one up in the
            // database in the background.
            getContentItemFromCollection(project!!, collection!!)
        } else {
            clickedContentItem = contentItem
        }

        // Only a root collection opened without a content item gets the custom transitions.
        // onBackPressed applies the same test on exit.
        if (collection!!.isRoot && contentItem == null) {
            TWXActivityKit.configureTransitions(this)
        }

        // The back button is hidden only when the extra equals "N" exactly; any other value keeps
        // the default.
        if ((intent.hasExtra("show.back.button") &&
                    intent.getStringExtra("show.back.button") == "N")
        ) {
            showBackButton = false
        }

        setOptionActionBar(showBackButton, collection?.title)

        // The query stores the style in the field and returns it. onResult calls onStyleLoaded
        // whatever the result, so subclasses must cope with a null style.
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<TWXCollectionStyle> {
            override fun executeQuery(database: TWXDatabase): TWXCollectionStyle? {
                if (project != null && collection != null) {
                    style = database.collectionStyleDao()!!.getFromCollectionStyleId(
                        project!!.id,
                        collection!!.collectionStyleId
                    )
                }
                return style
            }

            override fun onResult(result: Any?) = onStyleLoaded()

        })

        runnable = Runnable { checkDownloadingState() }

        // Polling starts only for an offline collection whose project already has a download
        // running.
        if (collection!!.isOffline && context != null) {

            if (TWXDownloadManager.getJobManager(context!!)!!.isDownloadingProject(project!!.id)) {
                refresh.postDelayed(runnable!!, 6000)
            }
        }
    }

    /**
     * The offline item is still consumed (it returns true) when isIconDownloadOnDemand blocks it.
     * For Home, the download is stopped before TWXActivityKit handles the item. Items the kit does
     * not handle fall through to super.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {

        return when (menuItem.itemId) {

            TWXActivityKit.ID_OFFLINE -> {
                if (!isIconDownloadOnDemand) toggleOfflineOption(OnOptionsItemSelectedCallback(menuItem, this))
                true
            }

            TWXActivityKit.ID_DEBUG -> {
                toggleDebugOption()
                true
            }

            else -> {
                if (menuItem.itemId == android.R.id.home) {
                    stopDownload()
                }
                TWXActivityKit.onOptionsItemSelected(
                    this, launcher, this, menuItem, project, collection, null
                ) || super.onOptionsItemSelected(menuItem)
            }
        }
    }

    /**
     * Stops this collection's job, drops its unfinished-download record and unsubscribes this
     * activity from download events.
     */
    private fun stopDownload() {

        if (collection != null) {
            TWXDownloadManager.getJobManager(this)!!.stopDownloadingCollections(project!!, arrayOf(collection!!))
        }
        TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber(downloadId)
        TWXDownloadSubscribe.remove(this)
    }

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again, so the debug button is rebuilt
     * with the new state.
     */
    protected open fun toggleDebugOption() {

        isShowDebugInfo = !isShowDebugInfo
        invalidateOptionsMenu()
    }

    /**
     * The download is stopped and the subscription dropped before deciding whether to close. So if
     * the confirmation dialog is cancelled, the screen stays open but the download stays stopped.
     * isOnDemand lives in the companion, so resetting it affects every instance.
     */
    override fun onBackPressed() {
        isDownloadCancelled = true
        stopDownloadingOfflineCollection()
        TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber(downloadId)
        TWXDownloadSubscribe.remove(this)

        if (collection != null && collection!!.isRoot && contentItem == null) {
            TWXActivityKit.configureTransitions(this)
        }

        isOnDemand = false
        invalidateOptionsMenu()

        // In a scanned app, a root collection without a back button asks for confirmation before
        // closing. Everywhere else the screen closes with RESULT_OK and REQUEST_CODE 10, unless a
        // subclass already closed it with its own result.
        if (collection != null && collection!!.isRoot && TWXReaderSettings.isScannedApp()) {
            // The close question is shown in an OK/Cancel alert, and the screen closes only when
            // the completion reports "OK".
            if (!showBackButton) {
                val closeProjectText = resources.getString(R.string.close_project_text)

                val okStr = resources.getString(R.string.ok)
                val cancelStr = resources.getString(R.string.cancel)

                TWXAlerter.showOkCancel("", closeProjectText, context!!, okStr, cancelStr, object : TWXCallbackCompletion {
                    override fun complete(error: String?) {
                        if (error == "OK") {
                            goBack()
                        }
                    }
                })
            } else {
                if (!isIconDownloadOnDemand && !isFinishing) {
                    val intent = Intent()
                    intent.putExtra("REQUEST_CODE", 10)

                    setResult(RESULT_OK, intent)
                    goBack()
                }
            }
        } else {
            if (!isIconDownloadOnDemand && !isFinishing) {
                val intent = Intent()
                intent.putExtra("REQUEST_CODE", 10)

                setResult(RESULT_OK, intent)
                goBack()
            }
        }

        isIconDownloadOnDemand = false
    }

    /**
     * Calls the superclass directly, bypassing the override above. The launcher result and the
     * close dialog therefore close the screen without repeating the download cleanup.
     */
    private fun goBack() {
        super.onBackPressed()
    }

    /**
     * Stops only the collection's job; unlike stopDownload it leaves the subscription and the
     * unfinished record alone.
     */
    private fun stopDownloadingOfflineCollection() {

        if (collection != null) {
            TWXDownloadManager.getJobManager(this)!!
                .stopDownloadingCollections(project!!, arrayOf(collection!!))
        }
    }

    /**
     * Runs on the UI thread, so network callbacks such as onFailure can call it. It slides in a
     * red banner with the error icon and text, then schedules a DisplayErrorTimerTask on a new
     * Timer 5000 ms later with the container.
     */
    fun displayError(errorText: String?) {
        runOnUiThread {
            val infoContainer = findViewById<LinearLayout>(R.id.info_container)
            val imageView = findViewById<ImageView>(R.id.info_image)
            val infoTextView = findViewById<TextView>(R.id.info_text)

            infoContainer.visibility = View.VISIBLE

            infoContainer.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.slide_animation_in
                )
            )

            infoContainer.setBackgroundColor(android.graphics.Color.RED)
            infoTextView.text = errorText

            imageView.setImageResource(R.drawable.ic_error)

            val timer = Timer()
            timer.schedule(
                DisplayErrorTimerTask(
                    this, infoContainer
                ), 5000
            )
        }
    }

    /**
     * Each run posts itself again while the job manager reports the project downloading, and
     * refreshes the menu so the download button matches. Once the download ends, posting stops and
     * the menu is not refreshed by this path.
     */
    protected fun checkDownloadingState() {

        if (collection != null && collection!!.isOffline && context != null) {
            if (TWXDownloadManager.getJobManager(context!!)!!.isDownloadingProject(project!!.id)) {
                if (collection!!.isOffline || TWXDownloadManager.getJobManager(context!!)!!
                        .isDownloadingProject(project!!.id)
                ) {
                    refresh.postDelayed(runnable!!, 6000)
                }
                invalidateOptionsMenu()
            }
        }
    }

    /**
     * Asks TWXNavigator to reload the whole project, with any result delivered to the given
     * launcher.
     */
    override fun forceFullReloadWithHUD(launcher: ActivityResultLauncher<Intent>) {
        isFullReloadNeeded = true
        TWXNavigator.reloadProject(project, false, true, this, launcher)
    }

    /**
     * If the progress fragment is still attached, the download may still be running, so its status
     * is saved for a later instance to resume in reloadFragmentDataIfNeeded. Otherwise the record
     * is cleared. Unsubscribing always happens, because the activity is going away.
     */
    override fun onDestroy() {
        if ((supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?) != null) {
            saveFragmentStatusIfDownloadNotCompleted()
        } else {
            TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber(downloadId)
        }
        TWXDownloadSubscribe.remove(this)
        super.onDestroy()
    }

    protected abstract fun onStyleLoaded()

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // TRIM_MEMORY_UI_HIDDEN is delivered when the app's UI is no longer visible. It is treated
        // as going to the background so the project is refreshed on return.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            isAppInBackground = true
        }
    }

    internal open fun reloadContentItem(contentItem: TWXContentItem?) {}

    /**
     * The network is skipped when nextFullReload is set and either lies in the future or the host
     * is unreachable; then only reloadData runs. Example: nextFullReload later than now leads to
     * reloadData. A null nextFullReload, or checkIfNeedsAReload false, leads to updateProject. The
     * callback is passed only on the update path.
     */
    protected fun fullReload(checkIfNeedsAReload: Boolean, callback: TWXCallback?) {

        isFullReloadNeeded = true

        if (checkIfNeedsAReload && project!!.nextFullReload != null &&
            (TWXDateKit.isDatetimeGreaterThanCurrentDatetime(project!!.nextFullReload!!) || !TWXHttpKit.isReachable(
                context!!
            ))
        ) {
            TWXLogger.info("Collection doesn't need reload, next reload at " + project!!.nextFullReload)
            reloadData(launcher)
        } else {
            updateProject(callback)
        }
    }

    /**
     * Does nothing without internet. An HTTP 200 hands the follow-up to
     * TWXCollectionReloadCallback, passing the one-element flag array and the callback. Any other
     * code or a failure marks the array done and falls back to reloadData.
     */
    private fun updateProject(callback: TWXCallback?) {

        val projectReloadDone = booleanArrayOf(false)

        if (TWXDeviceKit.isInternetAvailable(context!!)) {

            ApplicationCalls.application(
                this, project!!.id, project!!.entitlementToken, true,
                object : TWXRetroCallback<Void?>() {
                    override fun onResponse(code: Int, body: Void?) {
                        if (code == 200) {
                            TWXDatabaseHelper.executeTask(
                                context, TWXCollectionReloadCallback(
                                    this@TWXBaseCollectionActivity, projectReloadDone, callback
                                )
                            )
                        } else {
                            projectReloadDone[0] = true
                            reloadData(launcher)
                        }
                    }

                    override fun onFailure(t: Throwable?) {
                        // An invalid-app-key message is not shown here, because
                        // isInvalidAppKeyException has already started the cleanup as a side
                        // effect.
                        if (t!!.message != null && !isInvalidAppKeyException(t.message)) {
                            displayError(t.message)
                        }
                        projectReloadDone[0] = true
                        reloadData(launcher)
                    }
                })
        }
    }

    /**
     * Matches the phrase anywhere in the message, ignoring case, by upper-casing both sides with
     * the default locale. A match also calls appDoesNotExistAnymore. The message must not be null.
     */
    fun isInvalidAppKeyException(message: String?): Boolean {

        if (message!!.toUpperCase(Locale.getDefault()).contains("Invalid app key".toUpperCase(Locale.getDefault()))) {
            appDoesNotExistAnymore(message)
            return true
        }
        return false
    }

    /**
     * A non-root collection simply finishes with the error. At the root, the project directory is
     * deleted first, then the error view opens and this activity finishes.
     */
    private fun appDoesNotExistAnymore(message: String?) {
        if (collection != null && !collection!!.isRoot) {
            TWXActivityKit.finishWithError(message, this)
        } else {
            if (!isProjectBeingDeleted) {
                isProjectBeingDeleted = true
                TWXCacheKit.cleanupProjectDirectory(context, project!!, object : TWXCallback {
                    override fun callback() {
                        TWXNavigator.navigateToErrorView(
                            context as Activity,
                            message, false, true
                        )
                        this@TWXBaseCollectionActivity.finish()
                    }
                })
            }
        }
    }

    /**
     * Refreshes the action bar, titled after the content item if there is one, otherwise after the
     * collection. It then checks in order: not purchased opens the paywall; otherwise, if
     * entitlements are required, the project has no token and supports them, it opens the paywall;
     * otherwise toggleOfflineCollection runs.
     */
    internal open fun reloadData(launcher: ActivityResultLauncher<Intent>) {

        if (collection == null) {
            return
        }

        configureWithProject(project, showBackButton, actionBarTitle)

        setCloseButton()

        if (contentItem != null) {
            setOptionActionBar(showBackButton, contentItem?.title)
        } else {
            setOptionActionBar(showBackButton, collection?.title)
        }

        if (!paywallActivityCalled && !collection!!.isPurchased(context)) {
            TWXNavigator.navigateToPayWall(
                0,
                project,
                collection,
                contentItem,
                false,
                this, launcher
            )
            paywallActivityCalled = true
        } else if (!paywallActivityCalled && collection!!.requiresEntitlements &&
            !project!!.hasEntitlementToken() && project!!.supportsEntitlements()
        ) {
            TWXNavigator.navigateToPayWall(
                0,
                project,
                collection,
                contentItem,
                false,
                this, launcher
            )

            paywallActivityCalled = true
        } else {
            toggleOfflineCollection()
        }
    }

    /**
     * Runs in order: refresh the project after being in the background, replay a finished
     * download, then schedule polling. An online collection whose project is not downloading only
     * reloads the fragment data, with no polling. An offline collection, or one whose project is
     * downloading, also posts the 6000 ms poll.
     */
    override fun onResume() {
        super.onResume()

        if (isAppInBackground) {
            updateProject(null)
            isAppInBackground = false
        }

        if (isDownloadComplete) {
            onDownloadOfflineComplete(downloadId!!)
        }

        if (collection != null) {
            if (!collection!!.isOffline) {
                if (project == null) {
                    reloadFragmentDataIfNeeded()
                    return
                }
                if (!TWXDownloadManager.getJobManager(context!!)!!.isDownloadingProject(project!!.id)) {
                    reloadFragmentDataIfNeeded()
                    return
                }
            }
            // runnable is null when onCreate stopped early (no project).
            runnable?.let { refresh.postDelayed(it, 6000) }
        }

        reloadFragmentDataIfNeeded()
    }

    /**
     * Removes the pending poll so it does not run while the screen is stopped; onResume posts it
     * again.
     */
    override fun onStop() {
        super.onStop()
        if (runnable != null) {
            refresh.removeCallbacks(runnable!!)
        }
    }

    /**
     * The download button appears only on the browse screen, for a non-root, non-atomic, offline
     * collection whose project is downloading. The offline button shows whether such a collection
     * is currently offline. The debug button appears only in debug mode.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        setOverflowButtonColor()

        configureWithProject(
            project, showBackButton,
            actionBarTitle
        )

        if (context is TWXBrowseCollectionActivity && collection != null &&
            !collection!!.isRoot && !collection!!.isAtomic && collection!!.isOffline) {

            if (project != null && TWXDownloadManager.getJobManager(this)!!.isDownloadingProject(project!!.id)) {
                installDownloadButton(menu, project)
            }
        }
        // A non-root, non-atomic collection of the browse activity can be made available offline (5).
        if (context is TWXBrowseCollectionActivity && collection != null && !collection!!.isRoot && !collection!!.isAtomic) {
            installOfflineButton(menu, project, collection!!.isOffline)
        }
        if (TWXDebugKit.isDebugMode()) {
            installDebugButton(menu, project, isShowDebugInfo)
        }

        setCloseButton()

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only a scanned app's root collection without a back button gets a close icon. It is tinted
     * with the project's navBarTintColor when a project is present, otherwise with the reader
     * settings color. If the drawable cannot be loaded, null is passed, which leaves the theme's
     * default up indicator.
     */
    private fun setCloseButton() {
        if (supportActionBar != null && TWXReaderSettings.isScannedApp() &&
            (collection != null && collection!!.isRoot && !showBackButton)
        ) {
            val close = ContextCompat.getDrawable(
                this,
                com.allalin.pdflibrary.R.drawable.ic_close
            )
            if (close != null) {
                var color = TWXReaderSettings.navBarTintColor()

                if (project != null) {
                    color = TWXColorKit.parseColor(project!!.navBarTintColor!!)
                }
                TWXDrawableKit.setTintColorSrcIn(close, color)
            }
            supportActionBar!!.setHomeAsUpIndicator(close)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Called from every onCreateOptionsMenu. It adds a layout listener that gets the decor view,
     * the overflow button's content description and the observer, which is how it finds the
     * overflow button.
     */
    private fun setOverflowButtonColor() {
        val overflowDescription = getString(R.string.abc_action_menu_overflow_description)
        val decorView = window.decorView as ViewGroup
        val viewTreeObserver = decorView.viewTreeObserver
        viewTreeObserver.addOnGlobalLayoutListener(
            OverflowButtonColorListener(
                decorView,
                overflowDescription,
                this,
                viewTreeObserver
            )
        )
    }

    /**
     * Runs ToggleOfflineOptionCollectionOffline through TWXDatabaseHelper. The menu path passes a
     * null content item.
     */
    internal fun toggleOfflineOptionCollectionOffline(
        project: TWXProject,
        collection: TWXCollection,
        contentItem: TWXContentItem?,
        callback: TWXCallbackWithResult<Boolean>
    ) {
        TWXDatabaseHelper.executeTask(
            this,
            ToggleOfflineOptionCollectionOffline(project, collection, this, contentItem, callback)
        )
    }

    /**
     * A null collection only shows the toast on the UI thread; the callback is not invoked.
     */
    internal fun toggleOfflineOptionCollectionOnlineOnDemandWithDialog(
        project: TWXProject?,
        collection: TWXCollection?,
        callback: TWXCallbackWithResult<Boolean>
    ) {
        if (collection == null) {
            runOnUiThread {
                Toast.makeText(
                    context,
                    "Nothing to download",
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        } else {
            TWXDatabaseHelper.executeTask(
                this,
                ToggleOfflineOptionCollectionOnlineOnDemandWithDialog(
                    project,
                    collection,
                    this,
                    callback
                )
            )
        }
    }

    internal fun toggleOfflineOptionCollectionOnline(
        project: TWXProject,
        collection: TWXCollection?,
        downloadId: String?
    ) {
        // Root collections are never downloaded this way. Subscribing before the task starts lets
        // this activity receive the progress events the download sends.
        if (collection == null || collection.isRoot) {
            return
        } else {
            TWXDownloadSubscribe.subscribe(this) // make sure it's subscribed
        }

        TWXDatabaseHelper.executeTask(
            this,
            ToggleOfflineOptionCollectionOnline(
                project, collection,
                this, downloadId, this
            )
        )
    }

    /**
     * The current job is stopped before any retry. The range 1 until total means 1 ≤ free < total.
     * Example: free 500 with total 800 shows the no-space error on the fragment; free 800 or more,
     * or 0, restarts the download. With no fragment shown, the short-space case does nothing.
     */
    fun retryToggleOfflineOptionCollectionOnline() {

        stopDownloadingOfflineCollection()

        val availableFreeSpace = TWXReaderSettings.maxFreeSpace(context)
        if (availableFreeSpace in 1 until totalSizeToDownload) {
            val downloadProgressFragment: TWXDownloadProgressFragment? =
                supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?
            if (downloadProgressFragment != null) {
                downloadProgressFragment.setNoSpaceLeftError(totalSizeToDownload)
            }
        } else if (context != null && collection != null) {

            TWXDownloadManager.getJobManager(context!!)!!.startDownloadingCollections(
                project!!,
                arrayOf(collection!!)
            )
        }
    }

    /**
     * An offline collection is switched off; anything else goes through the icon on-demand
     * download path. A project is required.
     */
    private fun toggleOfflineOption(callback: TWXCallbackWithResult<Boolean>) {

        if (collection != null && collection!!.isOffline) {
            toggleOfflineOptionCollectionOffline(project!!, collection!!, null, callback)
        } else {
            toggleOfflineOptionCollectionOnlineIconOnDemand(project!!, collection, callback)
        }
    }

    private fun toggleOfflineOptionCollectionOnlineIconOnDemand(
        project: TWXProject,
        collection: TWXCollection?,
        callback: TWXCallbackWithResult<Boolean>
    ) {
        if (collection != null) {
            TWXDatabaseHelper.executeTask(
                this, ToggleOfflineOptionCollectionOnlineIconOnDemand(
                    project,
                    collection, this, callback
                )
            )
        }
    }

    /**
     * Runs the long-press toggle for the given item in the background, with the result passed to
     * the callback.
     */
    protected fun toggleLongPressOfflineCollectionOption(
        item: TWXContentItem,
        callback: TWXCallbackWithResult<Boolean>
    ) {
        TWXDatabaseHelper.executeTask(
            context,
            ToggleLongPressOfflineCollectionOption(item, this, callback)
        )
    }

    /**
     * Same as the long-press variant, but for a tap on the item's download icon.
     */
    protected fun toggleDownloadIconClickedOfflineCollectionOption(
        item: TWXContentItem,
        callback: TWXCallbackWithResult<Boolean>
    ) {
        TWXDatabaseHelper.executeTask(
            context,
            ToggleDownloadIconClickedOfflineCollectionOption(item, this, callback)
        )

    }

    /**
     * Like the dialog variant, a null collection only shows a toast and never calls the callback.
     */
    internal fun toggleOfflineOptionCollectionOnlineOnDemandWithoutDialog(
        project: TWXProject?,
        collection: TWXCollection?,
        callback: TWXCallbackWithResult<Boolean>
    ) {
        if (collection == null) {
            runOnUiThread {
                Toast.makeText(
                    context,
                    "Nothing to download",
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        } else {
            TWXDatabaseHelper.executeTask(
                this,
                ToggleOfflineOptionCollectionOnlineOnDemandWithoutDialog(
                    project,
                    collection,
                    callback,
                    this
                )
            )
        }
    }

    /**
     * Starts an online download only for an atomic or on-demand collection that is not yet
     * offline. It is skipped when a saved unfinished record exists for downloadId, so
     * reloadFragmentDataIfNeeded resumes that download instead of starting a second one.
     */
    private fun toggleOfflineCollection() {
        if (collection != null &&
            (collection!!.isAtomic || isOnDemand) &&
            !collection!!.isOffline &&
            !TWXDownloadSubscribe.subscriberUnfinishedDownloadExists(downloadId) &&
            !TWXDownloadSubscribe.isSubscribed(this)
        ) {//Make sure not already subscribed

            toggleOfflineOptionCollectionOnline(
                project!!,
                collection,
                downloadId
            )
        }
    }

    /**
     * Uses the same first three conditions as toggleOfflineCollection, without the subscription
     * checks.
     */
    protected val isToggleOfflineCollection: Boolean
        get() = collection != null && (collection!!.isAtomic || isOnDemand) && !collection!!.isOffline

    /**
     * Returns 2 when data is null or the extra is missing.
     */
    protected fun getResultMessage(data: Intent?): Int {
        return data?.getIntExtra(TWXActivityKit.EXTRA_MESSAGE, 2) ?: 2
    }

    /**
     * Does nothing when the flag already has the requested value. Otherwise it changes the shared
     * collection object on the database thread and writes it inside a transaction. It then
     * refreshes the menu and calls the reloadContentItem hook.
     */
    internal fun renewCollectionOffline(newOffline: Boolean) {
        if (collection != null && collection!!.isOffline != newOffline) {
            TWXDatabaseHelper.executeTask(context, object : RoomCallback<Any> {
                override fun executeQuery(database: TWXDatabase): Any? {
                    collection!!.isOffline = newOffline
                    database.runInTransaction {
                        database.collectionsDao()!!.insert(collection)
                    }
                    return null
                }

                override fun onResult(result: Any?) {
                    invalidateOptionsMenu()
                    reloadContentItem(contentItem)
                }
            })
        }
    }

    /**
     * The id is compared case-insensitively. Completion is confirmed only when the fragment is
     * shown and not yet at 100; the job manager then checks the files, and on true the bar is
     * completed and setDownloadCompleted runs on the UI thread. The else branch is the replay from
     * onResume: it clears isDownloadComplete and calls itself again, so the first branch runs once
     * more.
     */
    override fun onDownloadOfflineComplete(downloadId: String) {
        if (downloadId.equals(this.downloadId, true) && !isDownloadComplete) {
            val downloadProgressFragment: TWXDownloadProgressFragment? =
                supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?
            if (downloadProgressFragment != null && downloadProgressFragment.valueProgressBar != 100 &&
                context != null && collection != null
            ) {
                TWXDownloadManager.getJobManager(context!!)!!.isOfflineDownloaded(
                    project!!,
                    arrayOf(collection!!),
                    object : TWXCallbackWithResult<Boolean?> {
                        override fun callback(result: Boolean?) {
                            if (result == true) {
                                val activity = this@TWXBaseCollectionActivity
                                activity.runOnUiThread {
                                    downloadProgressFragment.setCompleteProgressBar()
                                    activity.setDownloadCompleted()
                                }
                            }
                        }
                    }
                )
            }
            isOnDemand = false
            isIconDownloadOnDemand = false//on the case it was clicked off and on

            invalidateOptionsMenu()
        } else if (isDownloadComplete && (supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?) != null) {
            isDownloadComplete = false
            isOnDemand = false
            onDownloadOfflineComplete(downloadId)
        }
    }

    /**
     * The flag makes this run once per completion. A PDF content item opens directly and this
     * screen finishes with message 2. Otherwise the loading fragment is removed, and the screen
     * either opens the first item (for "detail") or reloads.
     */
    private fun setDownloadCompleted() {
        if (this.isDownloadComplete) return

        isDownloadComplete = true

        TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber(downloadId)
        TWXDownloadSubscribe.remove(this)

        renewCollectionOffline(true)

        if (contentItem != null && contentItem!!.contentType.equals("pdf", true)) {
            TWXNavigator.navigateToContentItem(
                contentItem,
                collection,
                project!!,
                itemPageNumber, this, launcher
            )
            TWXActivityKit.finishWithMessage(2, this, collection, contentItem)
        } else {
            removeLoadingFragment(downloadId)

            if (collection!!.openCollectionAs.equals(openCollectionAsDetail, true)) {
                navigateToFirstContentItem(project!!, collection)
            } else {
                reloadData(launcher)
            }
        }
    }

    override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {
        // Only updates whose tag starts with "offline_" plus downloadId are handled. The first
        // update seeds the fragment's per-file progress with default sizes, and every update
        // forwards its stage, item id, tag and progress with both size maps.
        if (update.tag.startsWith("offline_$downloadId")) {
            val downloadProgressFragment =
                supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?
            if (downloadProgressFragment != null) {
                if (downloadProgressFragment.offlineProgressZipFiles!!.isEmpty()) {
                    downloadProgressFragment.setDefaultOfflineFileSizeProgress(offlineZipFiles!!)
                }
                downloadProgressFragment.onArticleDownloadedUpdateProgress(
                    update.stage,
                    update.item.id,
                    update.tag, update.progress, offlineZipFiles!!,
                    offlineImages!!
                )
            }
        }
    }

    /**
     * Each failed item raises the fragment's error count; nothing happens if no progress fragment
     * is shown.
     */
    override fun onDownloadFailed(update: TWXArticleUpdate) {
        if (update.tag.startsWith("offline_$downloadId")) {
            val downloadProgressFragment =
                supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?
            downloadProgressFragment?.increaseDownloadError()
        }
    }

    /**
     * Maps an action name to a screen action; null or unknown names do nothing.
     */
    fun actionLauncher(type: String?) {

        when(type) {
            "settings" -> {
                TWXNavigator.navigateToSettingsForProject(
                    project,
                    collection,
                    null,
                    this,
                    launcher)
            }

            "debug" -> {
                toggleDebugOption()
            }

            "reload" -> {
                forceFullReloadWithHUD(launcher)
            }
        }

    }

    /**
     * The fragment is kept off the back stack. Committing after state is saved throws
     * IllegalStateException; it is swallowed, and isDownloadFragmentDisplayed then stays as it
     * was.
     */
    internal fun addLoadingFragment(containerViewId: Int, fragment: Fragment, tag: String?) {
        try {
            supportFragmentManager.beginTransaction()
                .add(containerViewId, fragment, tag)
                .disallowAddToBackStack()
                .commit()
            isDownloadFragmentDisplayed = true
        } catch (ignore: IllegalStateException) {
        }
    }

    /**
     * Removes a fragment only when one is attached under downloadId; callers pass downloadId as
     * the tag. IllegalStateException from a commit after state is saved is swallowed.
     */
    internal fun removeLoadingFragment(tag: String?) {
        try {
            if (supportFragmentManager.findFragmentByTag(downloadId) != null) {
                val ft = supportFragmentManager.beginTransaction()
                val fragment = supportFragmentManager.findFragmentByTag(tag)
                ft.remove(fragment!!).commit()
            }
        } catch (ignore: IllegalStateException) {
        }
    }

    /**
     * A record is saved only for a collection not yet offline and still subscribed, that is, a
     * download presumably in progress.
     */
    private fun saveFragmentStatusIfDownloadNotCompleted() {

        if (collection != null && !collection!!.isOffline && TWXDownloadSubscribe.isSubscribed(
                this
            )
        ) {
            TWXDownloadSubscribe.saveUnfinishedDownloadSubscriber(downloadId)
        }
    }

    /**
     * Acts only when a progress fragment exists, the collection is not offline, and an unfinished
     * record exists. It replaces the size maps with the job manager's status, rebuilds the
     * fragment's data from the database, then subscribes again and clears the record. Those last
     * two steps run at once, before the query returns.
     */
    private fun reloadFragmentDataIfNeeded() {
        val downloadProgressFragment =
            supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?
        if (downloadProgressFragment != null) {
            if (collection != null && !collection!!.isOffline &&
                TWXDownloadSubscribe.subscriberUnfinishedDownloadExists(downloadId) && context != null
            ) {

                val backgroundValues =
                    TWXDownloadManager.getJobManager(context!!)!!.getDownloadStatus(downloadId)
                if (backgroundValues != null) {
                    offlineImages =
                        backgroundValues["offlineImagesSize"] as MutableMap<String, Int>?
                    offlineZipFiles =
                        backgroundValues["offlineZipFilesSize"] as MutableMap<String, Long>?
                }

                TWXDatabaseHelper.executeTask(context, object : RoomCallback<TWXContentItem> {
                    override fun executeQuery(database: TWXDatabase): TWXContentItem? {
                        val contentItems =
                            database.itemDao()!!.getAllFromCollectionId(project!!.id, collection!!.id) as ArrayList<TWXContentItem?>

                        // Takes the first item after sorting with ReloadFragmentDataComparator, so
                        // the collection is expected to hold at least one item.
                        return contentItems.sortedWith(ReloadFragmentDataComparator())[0]
                    }

                    override fun onResult(result: Any?) {
                        val item = result as? TWXContentItem

                        val b = Bundle()
                        b.putString("title", collection!!.title)
                        b.putParcelable("fisrtContentItem", item)
                        b.putParcelable("style", style)
                        b.putSerializable("offlineImagesSize", offlineImages as Serializable?)
                        b.putSerializable("offlineZipFilesSize", offlineZipFiles as Serializable?)
                        b.putString("buttonText", progressFragmentButton)

                        if (backgroundValues != null) {
                            // Each finished file counts its full size; a partial one counts size /
                            // 100 × progress in whole numbers. Example: size 2050 at 40 gives 2050
                            // / 100 = 20, then 20 × 40 = 800. A ConcurrentModificationException
                            // keeps whatever was summed so far.
                            var sizeDownloaded = 0L
                            val value = backgroundValues["offlineProgressZipFiles"] as Map<String, Number>?
                            if (value != null) {
                                try {
                                    if (offlineZipFiles != null) {
                                        for (entry in value.entries) {
                                            val key = entry.key
                                            val progress = entry.value.toInt()
                                            val valueSizeDownloaded: Long =
                                                if (progress == 100) (offlineZipFiles as HashMap<String, Long?>)[key]!! else
                                                    ((offlineZipFiles as HashMap<String, Long?>)[key]!! / 100) * progress
                                            sizeDownloaded += valueSizeDownloaded
                                        }
                                    }
                                } catch (e: ConcurrentModificationException) {
                                }
                            }

                            // The status map must contain totalSizeToDownload when it is non-null.
                            val totalSizeToDownload = backgroundValues["totalSizeToDownload"] as Long?

                            b.putLong("totalSizeToDownload", totalSizeToDownload!!)
                            b.putLong("sizedownloaded", sizeDownloaded)
                        }

                        downloadProgressFragment.setData(b)
                    }
                })

                TWXDownloadSubscribe.subscribe(this)
                TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber(downloadId)
            }
        }
    }

    /**
     * Runs SetDownloadProgressFragmentFirstTime through TWXDatabaseHelper for the given project,
     * collection and downloadId.
     */
    internal fun setDownloadProgressFragmentFirstTime(
        project: TWXProject,
        collection: TWXCollection,
        downloadId: String?
    ) {
        TWXDatabaseHelper.executeTask(
            context, SetDownloadProgressFragmentFirstTime(
                project, collection, this, downloadId
            )
        )
    }

    /**
     * Builds the first bundle for the progress fragment from this activity's fields. It uses the
     * same keys as reloadFragmentDataIfNeeded but without the size maps or button text. The
     * collection must not be null.
     */
    internal fun firstBundleProgressFragment(
        collection: TWXCollection?,
        contentItem: TWXContentItem?
    ): Bundle {
        val b = Bundle()
        b.putString("title", collection!!.title)
        b.putParcelable("fisrtContentItem", contentItem)
        b.putParcelable("style", style)
        b.putLong("totalSizeToDownload", totalSizeToDownload)
        b.putLong("sizedownloaded", sizeDownloaded)

        return b
    }

    /**
     * Runs NavigateToFirstContentItem through TWXDatabaseHelper for the given project and
     * collection.
     */
    private fun navigateToFirstContentItem(project: TWXProject, collection: TWXCollection?) {
        TWXDatabaseHelper.executeTask(
            context,
            NavigateToFirstContentItem(project, collection, this)
        )
    }

    /**
     * The item's contentData is parsed as a URI. On a root collection a tp-navigate-up link is
     * ignored, since there is no higher level; every other link goes to TWXUrlNavigator. Errors
     * are logged and shown in an alert.
     */
    internal fun navigateToWebLink(contentItem: TWXContentItem) {
        try {
            val uri = Uri.parse(contentItem.contentData)
            if (!collection!!.isRoot ||
                !uri.scheme.equals("tp-navigate-up", ignoreCase = true)
            ) {
                TWXUrlNavigator(uri.toString(), this, launcher, project!!, collection).start()
            }
        } catch (e: Exception) {
            TWXLogger.error(e)
            TWXAlerter.showError(e.toString(), context!!)
        }
    }

    /**
     * Runs GetContentItemFromCollection through TWXDatabaseHelper for the given project and
     * collection.
     */
    private fun getContentItemFromCollection(project: TWXProject, collection: TWXCollection) {
        TWXDatabaseHelper.executeTask(context, GetContentItemFromCollection(project, collection, this))
    }

    /**
     * Stored in the companion, so the text is shared by all instances. reloadFragmentDataIfNeeded
     * puts it into the bundle as "buttonText".
     */
    fun setButtonText(text: String?) {
        progressFragmentButton = text
    }

    /**
     * isOnDemand is read by toggleOfflineCollection and isToggleOfflineCollection, and reset on
     * back press and on download completion, in every instance at once.
     */
    companion object {
        internal var isOnDemand = false
        private var progressFragmentButton: String? = null
    }
}
