/*
 * Shows a loading screen with a cover image, a title and a progress bar while a PDF article is
 * downloaded, then opens the PDF viewer. The lifecycle onCreate reads the item, project and
 * collection from the intent extras and subscribes to download updates. It then styles the screen
 * from a collection style loaded in a database task and calls reloadData. reloadData sends items
 * that are unpurchased or not free to the paywall through launcher; otherwise it checks the
 * download state on an IO coroutine and either starts the download or opens the viewer. Download
 * updates arrive in onDownloadArticleUpdate, which moves the progress bar and opens the viewer at
 * stage 4, with isStarted making sure the viewer is opened at most once.
 */
package com.allalin.articlelibrary.ui.activities.pdf

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.squareup.picasso.Picasso
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.databinding.LayoutLoadingCollectionBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import com.allalin.articlelibrary.ui.activities.base.TWXMenuItemsClickListener
import com.allalin.articlelibrary.util.categories.TWXString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * As a download subscriber, it must be removed from TWXDownloadSubscribe, which happens in
 * onDestroy and again when a stage 4, 5 or 112 update for this item arrives.
 */
class TWXPDFDownloadProgressActivity : TWXBaseActivity(), TWXMenuItemsClickListener, TWXDownloadSubscribe.TWXDownloaderSubscriber {
    private lateinit var layoutLoadingCollectionBinding: LayoutLoadingCollectionBinding

    /**
     * Written by reloadData from the IO coroutine.
     */
    var isDownloaded = false
    private var coverThumbnail: String? = null
    /**
     * True from onCreate until a stage 4, 5 or 112 update for this item; while false, all download
     * updates are ignored.
     */
    private var isSubscribed = false
    /**
     * Set by the cancel button so that updates arriving after it no longer move the bar or open
     * the viewer.
     */
    private var isCanceled = false
    /**
     * Both reloadData and the stage 4 update can open the viewer; only the first caller that finds
     * this false does so.
     */
    var isStarted = false
    private var itemStyle: TWXItemStyle? = null
    /**
     * Comes from the "page_number" extra, 0 when absent, and is passed to the viewer.
     */
    var pageNumber = 0
    /**
     * Receives the results of every screen this activity starts: paywall, project reload and
     * viewer. It is registered as a property initializer, so registration happens before the
     * activity starts, as the activity result API requires.
     */
    var launcher: ActivityResultLauncher<Intent> = registerForActivityResult<Intent, ActivityResult>(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK && result.data?.extras?.getInt("REQUEST_CODE") == 7) {
            val data = result.data
            data?.let {
                // A missing EXTRA_MESSAGE reads as 2. Message 1 refreshes the entities and reloads
                // the project; any other value finishes with that message.
                val message = it.getIntExtra(TWXActivityKit.EXTRA_MESSAGE, 2)
                if (message == 1) {
                    TWXDatabaseHelper.executeTask(this, object : RoomCallback<Void?> {
                        override fun executeQuery(database: TWXDatabase): Void? {
                            project = database.projectsDao()!!.getProjectById(project?.id)
                            collection = database.collectionsDao()!!.getById(collection?.id)
                            // Unlike the else branch, this assumes contentItem is non-null.
                            contentItem = database.itemDao()!!.getById(contentItem!!.id)
                            return null
                        }

                        override fun onResult(result: Any?) {
                            reloadProject()
                            TWXBaseActivity.isReloadData = true
                        }
                    })
                } else {
                    TWXActivityKit.finishWithMessage(message, this, collection, contentItem)
                }
            }
        } else {
            // If the result carries data, the entities are refreshed and the screen either
            // finishes with the "error" extra or reruns reloadData, so the purchase gates are
            // checked again. With no data, it finishes with message 2.
            val data = result.data
            data?.let {
                TWXDatabaseHelper.executeTask(this, object : RoomCallback<Void?> {
                    override fun executeQuery(database: TWXDatabase): Void? {
                        project = database.projectsDao()!!.getProjectById(project?.id)
                        collection = database.collectionsDao()!!.getById(collection?.id)
                        if (contentItem != null) {
                            contentItem = database.itemDao()!!.getById(contentItem!!.id)
                        }
                        return null
                    }

                    override fun onResult(result: Any?) {
                        val error = it.getStringExtra("error")
                        if (error != null) {
                            TWXActivityKit.finishWithError(error, this@TWXPDFDownloadProgressActivity)
                            return
                        }
                        reloadData()
                    }
                })
            } ?: run {
                TWXActivityKit.finishWithMessage(2, this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The subscription starts before reloadData can start a download at the end of onCreate,
        // so no update for it is missed.
        isSubscribed = true
        TWXDownloadSubscribe.subscribe(this)
        val extras = intent.extras
        // extras!! throws if the activity was started without extras; the item, project and
        // collection may each still be null.
        contentItem = extras!!.getParcelable("contentItem")
        project = extras.getParcelable("project")
        collection = extras.getParcelable("collection")
        pageNumber = intent.getIntExtra("page_number", 0)
        coverThumbnail = intent.getStringExtra("cover.thumbnail")
        // The toolbar title is set only after the item-style query finishes, so it arrives after
        // setContentView.
        getTitleText(object : TWXCallbackWithResult<String> {
            override fun callback(result: String) {
                configureWithProject(project, true, result)
            }
        })
        layoutLoadingCollectionBinding = LayoutLoadingCollectionBinding.inflate(layoutInflater)
        setContentView(layoutLoadingCollectionBinding.root)
        // Without a project, a collection or a stored style, the screen falls back to a white
        // background and gray text.
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<Any?> {
            private var style: TWXCollectionStyle? = null

            override fun executeQuery(database: TWXDatabase): Any? {
                if (project != null && collection != null) {
                    style = database.collectionStyleDao()!!.getFromCollectionStyleId(project!!.id, collection!!.collectionStyleId)
                }
                return null
            }

            override fun onResult(result: Any?) {
                var background = Color.WHITE
                var foreground = Color.GRAY
                if (style != null) {
                    background = TWXColorKit.parseColor(style?.backgroundColor)
                    foreground = TWXColorKit.parseColor(style?.textColor)
                }
                // Calls the private two-argument overload, not the lifecycle method.
                onCreate(background, foreground)
            }
        })
        // Runs at once, possibly before the style and title tasks have finished.
        reloadData()
    }

    fun reloadProject() {
        TWXNavigator.reloadProject(project, false, false, this, launcher)
    }

    private fun onCreate(backgroundColor: Int, foregroundColor: Int) {
        // Posting waits for layout, so the image view's width and height have been measured.
        layoutLoadingCollectionBinding.imageView.post {
            if (coverThumbnail != null) {
                val width: Int
                // The larger side is sent as the size; for example, a 400 by 600 view requests
                // size=600.
                width = if (layoutLoadingCollectionBinding.imageView.width > layoutLoadingCollectionBinding.imageView.height) {
                    layoutLoadingCollectionBinding.imageView.width
                } else {
                    layoutLoadingCollectionBinding.imageView.height
                }
                try {
                    val builder = Uri.parse(coverThumbnail).buildUpon()
                    builder.appendQueryParameter("size", width.toString())
                    // If either side is still zero, fit() is used instead, which lets Picasso wait
                    // for the view's size.
                    if (layoutLoadingCollectionBinding.imageView.width > 0 && layoutLoadingCollectionBinding.imageView.height > 0) {
                        layoutLoadingCollectionBinding.imageView.post {
                            Picasso.get().load(builder.build().toString())
                                    .resize(layoutLoadingCollectionBinding.imageView.width, layoutLoadingCollectionBinding.imageView.height)
                                    .centerCrop(Gravity.TOP)
                                    .into(layoutLoadingCollectionBinding.imageView)
                        }
                    } else {
                        layoutLoadingCollectionBinding.imageView.post {
                            Picasso.get().load(builder.build().toString())
                                    .fit().centerCrop(Gravity.TOP)
                                    .into(layoutLoadingCollectionBinding.imageView)
                        }
                    }
                } catch (ex: IllegalArgumentException) {
                    TWXLogger.error(ex)
                }
            }
        }
        layoutLoadingCollectionBinding.container.setBackgroundColor(backgroundColor)
        layoutLoadingCollectionBinding.imageView.setBackgroundColor(TWXColorKit.parseColor(R.color.dark_gray, 0.05))
        layoutLoadingCollectionBinding.txtTitle.setTextColor(foregroundColor)
        // The on-screen title is the item's plain title, unlike the toolbar title, which may come
        // from the item style.
        layoutLoadingCollectionBinding.txtTitle.text = contentItem?.title
        layoutLoadingCollectionBinding.progressBar.setBarTintColor(foregroundColor)
        // Stays indeterminate until the first stage 2 update.
        layoutLoadingCollectionBinding.progressBar.setIndeterminate(true)
        layoutLoadingCollectionBinding.cancelButton.setText(resources.getString(R.string.cancel))
        layoutLoadingCollectionBinding.cancelButton.setTextColor(foregroundColor)
        layoutLoadingCollectionBinding.cancelButton.setStrokeColor(ColorStateList.valueOf(foregroundColor))
        layoutLoadingCollectionBinding.cancelButton.setBackgroundColor(backgroundColor)
        // Back navigation runs first; the flag then blocks any download updates that still arrive.
        layoutLoadingCollectionBinding.cancelButton.setOnClickListener {
            onBackPressed()
            isCanceled = true
        }
    }

    /**
     * Delivers the title through the callback after the database task, not as a return value.
     */
    private fun getTitleText(titleCallback: TWXCallbackWithResult<String>) {
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<TWXItemStyle?> {
            override fun executeQuery(database: TWXDatabase): TWXItemStyle? {
                var itemStyle: TWXItemStyle? = null
                if (contentItem != null) {
                    itemStyle = database.itemStyleDao()!!.getById(project?.id, contentItem!!.cellStyleId)
                }
                return itemStyle
            }

            override fun onResult(result: Any?) {
                itemStyle = result as TWXItemStyle?
                var title = ""
                // With an item style that has a tocStyle, the title is tocTitleText remapped
                // against the item's textLibrary and then transformed. tocTitleTextTransform!!
                // throws if it is null. Otherwise the title is the item's title, or an empty
                // string when there is no item.
                if (itemStyle != null && itemStyle!!.tocStyle != null && contentItem != null) {
                    title = itemStyle!!.transformString(TWXString.remapString(itemStyle!!.tocStyle!!.tocTitleText, contentItem!!.textLibrary), itemStyle!!.tocStyle!!.tocTitleTextTransform!!)
                    titleCallback.callback(title)
                    return
                } else if (contentItem != null) {
                    title = contentItem!!.title
                }
                titleCallback.callback(title)
            }
        })
    }

    /**
     * Four gates run in order, and each sends the user to the paywall with the same arguments and
     * returns. The item and the collection must each be purchased, and also free unless
     * isScannedApp is true. For example, a purchased but non-free item in an app that is not
     * scanned still goes to the paywall.
     */
    fun reloadData() {
        if (contentItem != null && !contentItem!!.isPurchased(this)) {
            TWXNavigator.navigateToPayWall(1, project, collection, contentItem, false, this, launcher)
            return
        }
        if (contentItem != null && !contentItem!!.isFree && !TWXReaderSettings.isScannedApp()) {
            TWXNavigator.navigateToPayWall(1, project, collection, contentItem, false, this, launcher)
            return
        }
        if (collection != null && !collection!!.isPurchased(this)) {
            TWXNavigator.navigateToPayWall(1, project, collection, contentItem, false, this, launcher)
            return
        }
        if (collection != null && !collection!!.isFree!! && !TWXReaderSettings.isScannedApp()) {
            TWXNavigator.navigateToPayWall(1, project, collection, contentItem, false, this, launcher)
            return
        }
        // With no contentItem, nothing further happens.
        if (contentItem != null) {
            val activity = this
            // Check the download state off the main thread, then start the download or open the PDF
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    isDownloaded = contentItem!!.isDownloaded(activity)
                    val isJob = TWXDownloadManager.getJobManager(activity)!!.isDownloadingArticle(contentItem!!.id)
                    withContext(Dispatchers.Main) {
                        // A download starts only when the item is neither downloaded nor already
                        // being downloaded, and its progress then arrives through
                        // onDownloadArticleUpdate. Otherwise the viewer opens, including while a
                        // job is still running.
                        if (!isDownloaded && !isJob) {
                            // project and collection are force-unwrapped here, so both must be
                            // non-null.
                            TWXDownloadManager.getJobManager(activity)!!.downloadArticle(contentItem!!.id, project!!, collection!!, contentItem!!, false)
                        } else if (!isStarted) {
                            isStarted = true
                            TWXNavigator.navigateToPDFControllerForContentItem(project!!, collection, contentItem, pageNumber, activity, launcher)
                            activity.finish()
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    withContext(Dispatchers.Main) { activity.finish() }
                }
            }
        }
    }

    override fun onDestroy() {
        // Removal may also have happened earlier at a final stage update, so this can be a second
        // removal.
        TWXDownloadSubscribe.remove(this)
        super.onDestroy()
    }

    /**
     * Same as reloadProject but with the third flag true; it also marks data for reload.
     */
    override fun forceFullReloadWithHUD(launcher: ActivityResultLauncher<Intent>) {
        TWXNavigator.reloadProject(project, false, true, this, launcher)
        TWXBaseActivity.isReloadData = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return TWXActivityKit.onOptionsItemSelected(this, launcher, this, item, null, collection, contentItem)
    }

    /**
     * e!! throws if the error is null.
     */
    override fun onDatabaseError(e: Exception?) {
        TWXAlerter.showError(e!!.message, this)
    }

    override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {
        // Only updates for this item count, while subscribed and not canceled; contentItem!!
        // throws if there is no item.
        if (isSubscribed && !isCanceled && update.item.id == contentItem!!.id) {
            // Stage 2 makes the bar determinate and shows update.progress.
            if (update.stage == 2) {
                layoutLoadingCollectionBinding.progressBar.setIndeterminate(false)
                layoutLoadingCollectionBinding.progressBar.setVisibility(View.VISIBLE)
                layoutLoadingCollectionBinding.progressBar.setProgress(update.progress)
            } else if (update.stage == 4) {
                isSubscribed = false
                TWXDownloadSubscribe.remove(this)
                if (!isStarted) {
                    isStarted = true
                    TWXNavigator.navigateToPDFControllerForContentItem(project!!, collection, contentItem, pageNumber, this, launcher)
                    finish()
                }
            } else if (update.stage == 112 || update.stage == 5) {
                isSubscribed = false
                TWXDownloadSubscribe.remove(this)
                try {
                    if (update.throwable?.message != null) {
                        TWXLogger.error(update.item.id + "ERROR", update.throwable)
                        finish()
                    }
                } catch (e: Exception) {
                    TWXLogger.error(e)
                }
            }
        }
    }

    /**
     * These callbacks are required by the interfaces and do nothing here.
     */
    override fun onDownloadOfflineComplete(downloadId: String) {}
    override fun onDownloadFailed(update: TWXArticleUpdate) {}
    override fun onDetailPageToggleTOC() {}
    override fun onDetailPageHideTOC() {}
}
