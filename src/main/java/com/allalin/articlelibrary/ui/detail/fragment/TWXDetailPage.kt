/*
 * Shows one content item as a page of a detail pager. onCreateView stores the context and calls
 * init, which reads the page's arguments and, if no item was set, loads it from Room. onLoad and
 * init's Room path each pick one of three cases: a downloaded item goes to onContentItemCompleted,
 * a running download is joined by subscribing, and otherwise a download starts if the page is
 * visible. The last two cases show the loading view. Updates then arrive through
 * onDownloadArticleUpdate, which routes each stage to progress, completion or error handling.
 */
package com.allalin.articlelibrary.ui.detail.fragment

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXCustomVars
import com.allalin.articlelibrary.databinding.LayoutLoadingCollectionBinding
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.detail.TWXDetailPageDelegate
import com.allalin.articlelibrary.ui.detail.TWXDetailViewPager
import com.allalin.articlelibrary.ui.error.TWXErrorWithButtonView
import com.allalin.articlelibrary.util.categories.TWXString
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The page subscribes to TWXDownloadSubscribe so that download updates reach it. The subscription
 * is added while a download is pending or running, and removed on completion, on a mapped error
 * and in onDestroy.
 */
abstract class TWXDetailPage : Fragment(), TWXDownloadSubscribe.TWXDownloaderSubscriber {

    // Result of the launched activity is not used
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    /**
     * This binding is inflated at the end of onCreateView, after init has been called. Any code
     * that reaches it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var layoutLoadingCollectionBinding: LayoutLoadingCollectionBinding
    /**
     * Holds the collection style's text colour, or gray when there is no style; it tints the
     * progress bar and the cancel button.
     */
    private var foregroundColor: Int = 0
    private var inflater: LayoutInflater? = null

    /**
     * Set only in init's database query, and only when activityContext is not null.
     */
    var contentItemLocalFolder: String? = null
        private set
    /**
     * When this is already set before the view is created, init skips the database lookup and
     * calls onLoad directly.
     */
    var contentItem: TWXContentItem? = null
    private var contentItemId: String? = null
    var collection: TWXCollection? = null
    private var collectionStyle: TWXCollectionStyle? = null
    /**
     * init copies contentItemId into this, so download jobs are looked up, started and paused by
     * the item id.
     */
    internal var downloadTag: String? = null
    var mainLayout: RelativeLayout? = null
    var pageNumber: Int = 0
    private var pageDelegate: TWXDetailPageDelegate? = null
    /**
     * Read from the "position" argument with -1 as the default; init treats -1 as a missing
     * position.
     */
    var position: Int = 0
        private set
    var errorLayout: TWXErrorWithButtonView? = null
    var project: TWXProject? = null
    var itemStyle: TWXItemStyle? = null
    /**
     * Non-null once the loading view has been added; onCreateLoadView builds the view only while
     * this is null.
     */
    var loadingLayout: ConstraintLayout? = null
    var detailViewPager: TWXDetailViewPager? = null
    /**
     * Taken from context in both onCreateView and onStart; most download calls check it for null
     * first.
     */
    var activityContext: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this fragment instance and its fields across configuration changes, so only the
        // view is rebuilt.
        retainInstance = true
    }

    /**
     * Checks on an IO thread whether the item is downloaded and whether a job is running under
     * downloadTag, then decides on the main thread. If the item is neither downloaded nor
     * downloading, the page shows the loading view and subscribes; only if the pager reports it
     * visible does it lock the orientation and start the download. A downloaded, idle item goes to
     * completion, and a running job is joined by subscribing. Nothing happens when contentItem or
     * activityContext is null.
     */
    open fun onLoad() {
        CoroutineScope(Dispatchers.IO).launch {
            if (contentItem != null && activityContext != null) {
                val contentItemIsDownloaded =
                    contentItem!!.isDownloaded(activityContext!!)

                val isDownloadingArticle =
                    TWXDownloadManager.getJobManager(activityContext!!)!!
                        .isDownloadingArticle(downloadTag!!)

                withContext(Dispatchers.Main) {
                    if (!contentItemIsDownloaded && !isDownloadingArticle) {
                        onCreateLoadView()
                        TWXDownloadSubscribe.subscribe(this@TWXDetailPage)
                        if (detailViewPager!!.isFragmentVisible(this@TWXDetailPage) && activityContext != null) {
                            // Keeps the current portrait or landscape orientation while
                            // downloading; onContentItemCompleted releases it.
                            orientationManager(true)
                            TWXDownloadManager.getJobManager(activityContext!!)!!.downloadArticle(
                                downloadTag!!,
                                project!!,
                                collection!!,
                                contentItem!!,
                                false
                            )
                        }
                    } else if (!isDownloadingArticle) {
                        onContentItemCompleted()
                    } else {
                        TWXDownloadSubscribe.subscribe(this@TWXDetailPage)
                        onCreateLoadView()
                    }
                }
            }
        }
    }

    /**
     * Pauses the job for this page's tag, which relies on init having set downloadTag.
     */
    open fun onUnload() {
        if (activityContext != null) {
            TWXDownloadManager.getJobManager(activityContext!!)!!.pauseArticle(downloadTag!!)
        }
    }

    /**
     * Runs on every view creation, after activityContext is set, because the pager setup below
     * casts it to Activity and the Room task receives it.
     */
    private fun init() {
        val bundle = arguments
        if (bundle != null) {
            project = bundle.getParcelable("project")
            collection = bundle.getParcelable("collection")
            collectionStyle = bundle.getParcelable("style")
            contentItemId = bundle.getString("contentItemId")
            position = bundle.getInt("position", -1)
            pageNumber = bundle.getInt("page_number", 0)
        }

        if (activity != null) {
            // Built only while attached to an activity; the Room callback and onLoad dereference
            // detailViewPager with !!.
            detailViewPager = TWXDetailViewPager(context, contentItem)
            // activityContext must be an Activity here, or the cast throws.
            detailViewPager!!.pageViewer2 = (activityContext as Activity).findViewById(R.id.my_viewpager)
            // collectionStyle is dereferenced with !! here, so the "style" argument is required
            // whenever an activity is attached.
            detailViewPager!!.setDefaultPagingEnabled(collectionStyle!!.allowSwipingInDetailView)
        }

        downloadTag = contentItemId

        if (activity is TWXDetailPageDelegate) {
            pageDelegate = activity as TWXDetailPageDelegate
        }

        // A missing position is shown as an error only in debug mode, and only inside a
        // TWXDetailCollectionActivity.
        if (position == -1
            && activity is TWXDetailCollectionActivity
            && TWXDebugKit.isDebugMode()
        ) {
            (activity as TWXDetailCollectionActivity).displayError("PLEASE GIVE POSITION IN ARGUMENTS")
        }

        foregroundColor = if (collectionStyle != null) TWXColorKit.parseColor(collectionStyle!!.textColor) else Color.GRAY

        // No item was supplied, so the query loads it by id and sets lastVisit to now. It fetches
        // the item style if none was given and records the download state and local folder. The
        // returned flag says whether the item is already downloaded.
        if (contentItem == null) {
            TWXDatabaseHelper.executeTask(
                activityContext,
                object : RoomCallback<Boolean> {

                    // Set in executeQuery and read in onResult, carrying the download state
                    // between the two callbacks.
                    private var isDownloading = false

                    override fun executeQuery(database: TWXDatabase): Boolean {
                        contentItem = database.itemDao()!!.getById(contentItemId)
                        contentItem!!.lastVisit = Date()
                        database.itemDao()!!.insert(contentItem)

                        if (itemStyle == null) {
                            itemStyle = database.itemStyleDao()!!.getById(
                                project!!.id,
                                contentItem!!.cellStyleId
                            )
                        }

                        if (activityContext != null) {
                            isDownloading = TWXDownloadManager.getJobManager(activityContext!!)!!
                                .isDownloadingArticle(downloadTag!!)
                            contentItemLocalFolder = contentItem!!.localFolder(
                                activityContext!!
                            )
                        }
                        return contentItem!!.isDownloaded(activityContext!!)
                    }

                    // Chooses the navigation tools first, but only when the page is visible:
                    // "indesign-article" and "image" hide them, compared without case, so "Image"
                    // also hides them. It then makes the same three-way choice as onLoad. Unlike
                    // onLoad, it does not lock the orientation before starting the download.
                    override fun onResult(result: Any?) {
                        val contentItemIsDownloaded = result as Boolean

                        if (contentItem != null) {
                            if (detailViewPager!!.isFragmentVisible(this@TWXDetailPage)) {
                                if (contentItem?.contentType.equals("indesign-article", true) || contentItem!!.contentType.equals("image", true)) {
                                    onDetailPageHideNavigationTools()
                                } else {
                                    onDetailPageShowNavigationTools()
                                }
                            }

                            if (!contentItemIsDownloaded && !isDownloading) {
                                onCreateLoadView()
                                layoutLoadingCollectionBinding.progressBar.isIndeterminate = true
                                TWXDownloadSubscribe.subscribe(this@TWXDetailPage)

                                if (detailViewPager!!.isFragmentVisible(this@TWXDetailPage) && activityContext != null) {
                                    TWXDownloadManager.getJobManager(activityContext!!)!!
                                        .downloadArticle(
                                            downloadTag!!,
                                            project!!,
                                            collection!!,
                                            contentItem!!,
                                            false
                                        )
                                }
                            } else if (!isDownloading) {
                                onContentItemCompleted()
                            } else {
                                TWXDownloadSubscribe.subscribe(this@TWXDetailPage)
                                onCreateLoadView()
                            }
                        } else {
                            onContentItemError("content item is null")
                        }
                    }
                }
            )
        } else {
            // The item was supplied by the caller, so only the download state still needs
            // checking.
            onLoad()
        }
    }

    /**
     * When a TOC style and an item exist, the title template is remapped with the item's text
     * library and then transformed with tocTitleTextTransform. Otherwise the item's title is used,
     * or an empty string when there is no item or the title is empty. Used as the error view's
     * heading.
     */
    private fun getTitleText(): String {
        if (itemStyle?.tocStyle != null) {
            if (contentItem != null) {
                return itemStyle!!.transformString(
                    TWXString.remapString(
                        itemStyle!!.tocStyle!!.tocTitleText,
                        contentItem!!.textLibrary
                    ),
                    itemStyle!!.tocStyle!!.tocTitleTextTransform!!
                )
            }
        }
        return if (contentItem != null && !TextUtils.isEmpty(contentItem!!.title)) {
            contentItem!!.title
        } else ""
    }


    /**
     * Builds the loading view only once per view, while loadingLayout is null, replacing
     * everything in mainLayout. Later calls only clear the errorLayout reference and keep the
     * existing view.
     */
    open fun onCreateLoadView() {
        errorLayout = null

        if (loadingLayout == null) {
            mainLayout!!.removeAllViews()

            loadingLayout = layoutLoadingCollectionBinding.root
            // Tapping anywhere on the loading view toggles the navigation tools through the
            // delegate.
            layoutLoadingCollectionBinding.root.setOnClickListener { onDetailPageToggleNavigationTools() }

            mainLayout!!.addView(layoutLoadingCollectionBinding.root)

            // Before layout the image view can still measure 0 by 0, so this call only decides
            // whether a cover exists. The post below asks again with the measured size.
            val coverImageUrl =
                contentItem!!.getCoverImageUrl(
                    !project!!.offlineMode,
                    layoutLoadingCollectionBinding.imageView.width, layoutLoadingCollectionBinding.imageView.height
                )

            if (coverImageUrl != null) {
                // Load the cover once the image view has been laid out
                layoutLoadingCollectionBinding.imageView.post {
                    // Skips the cover when the view still has no size after the post.
                    if (layoutLoadingCollectionBinding.imageView.width > 0 && layoutLoadingCollectionBinding.imageView.height > 0) {

                        Picasso.get()
                            .load(
                                contentItem!!.getCoverImageUrl(
                                    !project!!.offlineMode,
                                    layoutLoadingCollectionBinding.imageView.width,
                                    layoutLoadingCollectionBinding.imageView.height
                                )
                            )
                            .into(layoutLoadingCollectionBinding.imageView)
                    }
                }
            }

            layoutLoadingCollectionBinding.progressBar.setBarTintColor(foregroundColor)
            layoutLoadingCollectionBinding.progressBar.isIndeterminate = true
            layoutLoadingCollectionBinding.cancelButton.setTextColor(foregroundColor)
            layoutLoadingCollectionBinding.cancelButton.text =
                activityContext!!.resources.getString(R.string.cancel)
            layoutLoadingCollectionBinding.cancelButton.strokeColor =
                ColorStateList.valueOf(foregroundColor)
            if (collectionStyle != null) {
                layoutLoadingCollectionBinding.cancelButton.setBackgroundColor(
                    TWXColorKit.parseColor(
                        collectionStyle!!.backgroundColor
                    )
                )
            }

            // The cancel button's label decides the action. While it matches the cancel string,
            // ignoring case, a tap leaves the page by a back press and stops the item's download.
            // Any other label restarts the download and sets the label back to cancel.
            layoutLoadingCollectionBinding.cancelButton.setOnClickListener {
                if (layoutLoadingCollectionBinding.cancelButton.text.toString().equals(
                        activityContext!!.resources.getString(R.string.cancel), true
                    )
                ) {
                    activity!!.onBackPressed()
                    if (activityContext != null) {
                        TWXDownloadManager.getJobManager(activityContext!!)!!.stopArticle(contentItem!!)
                    }
                } else {
                    if (activityContext != null) {
                        TWXDownloadManager.getJobManager(activityContext!!)!!.downloadArticle(
                            downloadTag!!,
                            project!!,
                            collection!!,
                            contentItem!!,
                            false
                        )
                    }
                    layoutLoadingCollectionBinding.cancelButton.setText(R.string.cancel)
                }
            }
        }
    }

    /**
     * lock=true pins the orientation to the sensor variant of the current one: landscape becomes
     * SENSOR_LANDSCAPE and anything else SENSOR_PORTRAIT. The device can still turn 180 degrees
     * but cannot switch between portrait and landscape. lock=false restores UNSPECIFIED, and a
     * detached page does nothing.
     */
    internal fun orientationManager(lock: Boolean) {
        if (context != null) {
            val currentOrientation = requireContext().resources.configuration.orientation
            if (lock) {
                if (currentOrientation == ORIENTATION_LANDSCAPE) {
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                } else {
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
            } else {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }

    /**
     * The base version only shows a full progress bar at 100; subclasses override this to show the
     * content.
     */
    open fun onCreateContentCompleteView() {
        layoutLoadingCollectionBinding.progressBar.visibility = View.VISIBLE
        layoutLoadingCollectionBinding.progressBar.isIndeterminate = false
        layoutLoadingCollectionBinding.progressBar.progress = 100
    }

    override fun onStart() {
        // With a retained instance the host activity can change, so the context is taken again on
        // every start.
        this.activityContext = context
        super.onStart()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mainLayout = inflater.inflate(
            R.layout.layout_detail_page,
            container,
            false
        ) as RelativeLayout

        activityContext = context
        this.inflater = inflater
        // A retained page gets a new view after a configuration change, so its loading view is
        // built again inside it.
        loadingLayout = null

        // Called on every view creation, so the arguments are read again and the download check
        // repeats each time the view is rebuilt.
        init()

        try {
            // A ClassCastException here is caught and ignored, which leaves the binding
            // uninitialised.
            layoutLoadingCollectionBinding = LayoutLoadingCollectionBinding.inflate(layoutInflater, mainLayout , false)
        }catch (ignored: ClassCastException){}

        return mainLayout
    }

    abstract fun onBackPressed(): Boolean

    /**
     * Uses activityContext with !!, so this only works after onCreateView or onStart has set it.
     */
    fun translate(messageId: Int): String {
        return TWXTranslationKit.translate(activityContext!!, messageId)
    }

    /**
     * These forwarders call the host activity only when it implements TWXDetailPageDelegate;
     * otherwise they do nothing.
     */
    fun onDetailPageShowNavigationTools() {
        if (pageDelegate != null) {
            pageDelegate!!.onDetailPageShowNavigationTools()
        }
    }

    fun onDetailPageHideNavigationTools() {
        if (pageDelegate != null) {
            pageDelegate!!.onDetailPageHideNavigationTools()
        }
    }

    fun onDetailPageToggleNavigationTools() {
        if (pageDelegate != null) {
            pageDelegate!!.onDetailPageToggleNavigationTools()
        }
    }

    /**
     * Passes the current item along and returns the delegate's answer, or false when there is no
     * delegate.
     */
    open fun onLoadURL(
        url: String, extern: Boolean
    ): Boolean {
        var res = false
        if (pageDelegate != null) {
            res = pageDelegate!!.onLoadURL(url, contentItem, extern)
        }
        return res
    }

    fun onResetSwiping() {
        if (pageDelegate != null) {
            pageDelegate!!.onResetSwiping()
        }
    }

    /**
     * Releases the orientation lock, then asks the job manager in a Room task whether the
     * collection is fully downloaded for offline use. A true answer marks the collection offline
     * and saves it; a null or false answer leaves it unchanged. The item is then reloaded by id.
     */
    internal fun onContentItemCompleted() {
        orientationManager(false)

        val page = this

        TWXDatabaseHelper.executeTask(
            activityContext,
            object : RoomCallback<TWXContentItem> {
                override fun executeQuery(database: TWXDatabase): TWXContentItem? {
                    val jobManager = TWXDownloadManager.getJobManager(activityContext!!)
                    jobManager?.isOfflineDownloaded(
                        project!!,
                        arrayOf(collection!!),
                        object : TWXCallbackWithResult<Boolean?> {
                            override fun callback(result: Boolean?) {
                                if (result == true) {
                                    collection!!.isOffline = true
                                    database.collectionsDao()!!.insert(collection)
                                }
                            }
                        })
                    return database.itemDao()!!.getById(contentItem!!.id)
                }

                override fun onResult(result: Any?) {
                    // The as? cast turns any non-item result into null, and a null item leaves the
                    // subscription and the view as they are.
                    contentItem = result as? TWXContentItem
                    if (contentItem != null) {
                        TWXDownloadSubscribe.remove(page)
                        onCreateContentCompleteView()
                    }
                }
            })
    }

    /**
     * Switches the bar to determinate mode and shows update.progress; API 24 and later animate the
     * change.
     */
    private fun onContentItemProgress(update: TWXArticleUpdate) {
        layoutLoadingCollectionBinding.progressBar.visibility = View.VISIBLE
        layoutLoadingCollectionBinding.progressBar.isIndeterminate = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            layoutLoadingCollectionBinding.progressBar.setProgress(
                update.progress,
                true
            )
        } else {
            layoutLoadingCollectionBinding.progressBar.progress = update.progress
        }
    }

    /**
     * Turns known error codes in the throwable's message into user-facing text. A missing
     * connection gives a translated network error, and the other three codes give the "could not
     * open" string with "url" as its argument. Any other message, including null, is shown as it
     * is. The page unsubscribes first, so no more updates arrive.
     */
    private fun onContentItemError(update: TWXArticleUpdate) {
        val errorMessage = update.throwable!!.message
        TWXDownloadSubscribe.remove(this)
        if (context != null) {
            if (errorMessage != null) {
                when (errorMessage) {
                    "ERROR_NO_CONNECTION" -> {
                        onContentItemError(
                            translate(R.string.error_no_network_connection)
                        )
                        return
                    }
                    "CONTENT_ITEM_FAILED" -> {
                        onContentItemError(
                            getString(R.string.error_could_not_open, "url")
                        )
                        return
                    }
                    "FAILED_NO_DOWNLOAD_URI" -> {
                        onContentItemError(
                            getString(
                                R.string.error_could_not_open,
                                "url"
                            )
                        )
                        return
                    }
                    "FAILED_TO_CREATE_FILE" -> {
                        onContentItemError(
                            getString(
                                R.string.error_could_not_open,
                                "url"
                            )
                        )
                        return
                    }
                }
            }
            onContentItemError(errorMessage)
        }
    }

    /**
     * Logs the message, then toggles the error view. If one is already present, it is removed and
     * nothing new is shown. Otherwise a new one is added with the title from getTitleText and a
     * report button that opens the report-a-problem flow through launcher. Nothing happens while
     * detached.
     */
    fun onContentItemError(errorMessage: String?) {
        if (context != null) {
            TWXLogger.error(errorMessage)
            if (errorLayout != null) {
                mainLayout!!.removeView(errorLayout)
                errorLayout = null
            } else {
                errorLayout = TWXErrorWithButtonView(
                    activityContext,
                    getTitleText(),
                    errorMessage, activityContext!!.getString(R.string.report_a_problem_report_button_title),
                    object : TWXCallback {
                        override fun callback() {
                            TWXNavigator.navigateToReportAProblemForProject(
                                project,
                                collection,
                                contentItem,
                                activity!!,
                                launcher
                            )
                        }
                    })

                errorLayout!!.configureWithCollection(project, collectionStyle)
                errorLayout!!.setButtonVisibility(View.VISIBLE)
                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                // Places the error view below the sibling with id action_overview inside
                // mainLayout, filling the rest.
                params.addRule(RelativeLayout.BELOW, R.id.action_overview)

                mainLayout!!.addView(errorLayout, params)
            }
        }
    }

    private fun onContentItemAdded() {
        // Stage 1 updates land here; the loading view is built only if it does not exist yet.
        onCreateLoadView()
    }

    override fun onDestroy() {
        // Unsubscribing here keeps the download registry from calling back into a destroyed page.
        TWXDownloadSubscribe.remove(this)
        super.onDestroy()
    }

    /**
     * Handles updates for this page's item only, matched by id. Stage 1 builds the loading view
     * and stage 2 shows progress. Stage 4 shows the final progress and then completes. Stage 5
     * shows the throwable's message, or "Job was cancelled" when there is none. Stage 112 goes to
     * the code-mapping handler only inside a TWXBaseCollectionActivity, with a throwable present,
     * and when the activity does not treat the message as an invalid app key. Any exception,
     * including a null contentItem, is logged rather than rethrown.
     */
    override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {
        try {
            if (activity != null
                && update.item.id == contentItem!!.id
            ) {
                if (update.stage == 1) {
                    onContentItemAdded()
                } else if (update.stage == 2) {
                    onContentItemProgress(update)
                } else if (update.stage == 4) {
                    onContentItemProgress(update)
                    onContentItemCompleted()
                } else if (update.stage == 5) {
                    if (update.throwable == null) {
                        onContentItemError("Job was cancelled")
                    } else {
                        onContentItemError(update.throwable!!.message)
                    }
                } else if (update.stage == 112) {
                    if (activity is TWXBaseCollectionActivity
                        && update.throwable != null 
                        && !(activity as TWXBaseCollectionActivity).isInvalidAppKeyException(
                            update.throwable!!.message
                        )
                    ) {
                        onContentItemError(update)
                    }
                }
            }
        } catch (exception: Exception) {
            TWXLogger.error(exception)
        }
    }

    /**
     * Left empty; the page reacts only through onDownloadArticleUpdate.
     */
    override fun onDownloadFailed(update: TWXArticleUpdate) {}

    override fun onDownloadOfflineComplete(downloadId: String) {

    }

    /**
     * Handles custom-variable requests from a web page for the current project. A get request runs
     * the JavaScript kit against the given web view. A set request stores the variables parsed
     * from the URL and then reloads the project. Exceptions from the get and the store are
     * swallowed.
     */
    val twxWebViewListener = object : TWXWebViewListener {
        override fun onGetCustomVars(
            url: String,
            view: WebView
        ) {
            try {
                TWXJavaScriptKit.runGetCustomVars(
                    requireContext(),
                    Uri.parse(url),
                    view,
                    project!!
                )
            } catch (ignored: Exception) {
            }
        }

        override fun onSetCustomVars(url: String) {
            try {
                TWXCustomVars.getInstance().process(
                    requireContext(),
                    Uri.parse(url),
                    project!!.id
                )
            } catch (ignored: Exception) {
            }

            // This call sits outside the try, so the project reloads even when storing the
            // variables failed, and it throws if the page is detached.
            TWXNavigator.reloadProject(
                project,
                false,
                true,
                requireActivity(),
                launcher
            )
        }
    }
}
