/*
 * Screen navigation built on a few helpers. screen builds an Intent with the project, collection,
 * item and page extras. dialog adds a screen name for the single dialog activity. launch starts
 * the Intent on the UI thread, through the caller's launcher when one is given.
 * navigateToContentItem is the main dispatcher: it picks the target by contentType and may first
 * read the needed collection through withCollection. External intents such as mail, dial and
 * browser go through open, which only logs when no app can handle them.
 */
package com.allalin.articlelibrary.ui

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.collection.search.TWXSearchActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.activities.dialog.TWXDialogActivity
import com.allalin.articlelibrary.ui.activities.loading.TWXStartActivity
import com.allalin.articlelibrary.ui.activities.pdf.TWXExternalPDFDownloadProgressActivity
import com.allalin.articlelibrary.ui.activities.pdf.TWXPDFDownloadProgressActivity
import com.allalin.articlelibrary.ui.activities.webbrowser.TWXWebBrowserViewController
import com.allalin.pdflibrary.TWXPdfViewerActivity
import java.io.File

/**
 * Starts the screens of the app. Screens that report back are launched through the caller's
 * launcher; launches are posted to the main thread, so workers may call in.
 */
object TWXNavigator {

    /**
     * The keys project, collection, contentItem and page_number must stay in step with what the
     * target activities read. Null values are stored as null extras, and page defaults to 0.
     */
    private fun screen(ctx: Context, cls: Class<*>, project: TWXProject?, collection: TWXCollection?, item: TWXContentItem?, page: Int = 0): Intent =
        Intent(ctx, cls).putExtra("project", project).putExtra("collection", collection)
            .putExtra("contentItem", item).putExtra("page_number", page)

    /**
     * Every dialog-style screen goes to TWXDialogActivity, and the "screen" extra, such as
     * "paywall" or "settings", names it.
     */
    private fun dialog(ctx: Context, name: String, project: TWXProject?, collection: TWXCollection?, item: TWXContentItem?): Intent =
        screen(ctx, TWXDialogActivity::class.java, project, collection, item).putExtra("screen", name)

    /**
     * With a launcher, the result of the started screen comes back to that launcher's callback;
     * without one, no result is delivered. A missing target activity is logged and ignored.
     */
    private fun launch(activity: Activity, launcher: ActivityResultLauncher<Intent>?, intent: Intent) {
        activity.runOnUiThread {
            try {
                if (launcher != null) launcher.launch(intent) else activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                TWXLogger.error(e)
            }
        }
    }

    private fun open(context: Context, intent: Intent) {
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            TWXLogger.error(e)
        }
    }

    /** Calls [then] with collection [id]: [known] when it is that one, else read from the database. */
    private fun withCollection(activity: Activity, id: String?, known: TWXCollection?, then: (TWXCollection?) -> Unit) {
        // No query is made when the id is null or already matches the known collection; for
        // example, a PDF item whose collectionId equals the passed collection's id launches at
        // once.
        if (id == null || known?.id == id) return then(known)
        TWXDatabaseHelper.executeTask(activity, object : RoomCallback<TWXCollection?> {
            override fun executeQuery(database: TWXDatabase): TWXCollection? = database.collectionsDao()!!.getById(id)
            // A failed lookup falls back to known. For collection links that is null, which then
            // stops in navigateToViewControllerForCollection.
            override fun onResult(result: Any?) = then(result as TWXCollection? ?: known)
        })
    }

    fun navigateToContentItem(contentItem: TWXContentItem?, collection: TWXCollection?, project: TWXProject, pageNumber: Int, activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        // contentType is compared ignoring case. Any type other than collection-link, weblink and
        // pdf opens the detail screen.
        val item = contentItem ?: return
        when {
            // A collection link opens its target collection with a back button and with no content
            // item.
            item.contentType.equals("collection-link", true) -> withCollection(activity, item.targetCollectionId, null) {
                navigateToViewControllerForCollection(it, null, project, activity, true, pageNumber, launcher)
            }
            // A weblink without contentData does nothing. Otherwise its URL goes through
            // TWXUrlNavigator with this item as context.
            item.contentType.equals("weblink", true) -> item.contentData?.let {
                TWXUrlNavigator(it, activity, launcher, project, collection, item).start()
            }
            item.contentType.equals("pdf", true) -> withCollection(activity, item.collectionId, collection) {
                // Besides the usual extras, the progress screen receives the item's cover URL
                // under cover.thumbnail.
                launch(activity, launcher, screen(activity, TWXPDFDownloadProgressActivity::class.java, project, it, item, pageNumber)
                    .putExtra("cover.thumbnail", item.getCoverImageUrl(true, 0, 0)))
            }
            else -> withCollection(activity, item.collectionId, collection) {
                launch(activity, launcher, screen(activity, TWXDetailCollectionActivity::class.java, project, it, item, pageNumber))
            }
        }
    }

    fun navigateToViewControllerForCollection(collection: TWXCollection?, contentItem: TWXContentItem?, project: TWXProject, activity: Activity, showBackButton: Boolean, pageNumber: Int, launcher: ActivityResultLauncher<Intent>) {
        val target = collection ?: return
        // openCollectionAs "detail", in any letter case, opens the detail screen; any other value,
        // or null, opens the browse screen.
        val cls = if (target.openCollectionAs.equals("detail", true)) TWXDetailCollectionActivity::class.java else TWXBrowseCollectionActivity::class.java
        val intent = screen(activity, cls, project, target, contentItem, pageNumber)
        // This flag is only sent when the button is off, as the string "N".
        if (!showBackButton) intent.putExtra("show.back.button", "N")
        launch(activity, launcher, intent)
    }

    fun navigateToSearch(query: String?, project: TWXProject, activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        // Builds its own Intent with only project and searchQuery, not the screen extras.
        launch(activity, launcher, Intent(activity, TWXSearchActivity::class.java).putExtra("project", project).putExtra("searchQuery", query))
    }

    fun navigateToInternalBrowser(url: String, project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, pageNumber: Int, activity: Activity) {
        // No launcher is passed, so the browser's result is not returned to the caller.
        launch(activity, null, screen(activity, TWXWebBrowserViewController::class.java, project, collection, contentItem, pageNumber).putExtra("url", url))
    }

    fun navigateToExternalPdfController(project: TWXProject, url: String, collection: TWXCollection?, contentItem: TWXContentItem?, activity: Activity) {
        launch(activity, null, screen(activity, TWXExternalPDFDownloadProgressActivity::class.java, project, collection, contentItem)
            .putExtra("url", url).putExtra("cover.thumbnail", contentItem?.getCoverImageUrl(true, 0, 0)))
    }

    fun navigateToPDFController(path: String?, project: TWXProject, collection: TWXCollection?, activity: Activity, launcher: ActivityResultLauncher<Intent>, contentItem: TWXContentItem?, title: String?, pageNumber: Int) {
        // The viewer receives only path, title and page_number.
        launch(activity, launcher, Intent(activity, TWXPdfViewerActivity::class.java)
            .putExtra("path", path).putExtra("title", title).putExtra("page_number", pageNumber))
    }

    /** Opens the PDF file found in the item's download folder. */
    fun navigateToPDFControllerForContentItem(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, pageNumber: Int, activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        val folder = contentItem?.localFolder(activity)
        // Walks the folder tree top-down and takes the first file with a .pdf extension in any
        // case. With no folder or no match, the path is null and the viewer is still launched.
        val pdf = folder?.let { File(it).walkTopDown().firstOrNull { f -> f.isFile && f.extension.equals("pdf", true) } }
        navigateToPDFController(pdf?.path, project, collection, activity, launcher, contentItem, contentItem?.title, pageNumber)
    }

    fun navigateToPayWall(type: Int, project: TWXProject?, collection: TWXCollection?, contentItem: TWXContentItem?, fromLink: Boolean, activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        // The paywall kind travels as the integer extra paywall_type.
        launch(activity, launcher, dialog(activity, "paywall", project, collection, contentItem).putExtra("paywall_type", type))
    }

    fun navigateToEntitlementsForProject(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, fromLink: Boolean, activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        launch(activity, launcher, dialog(activity, "signin", project, collection, contentItem))
    }

    fun navigateToSettingsForProject(project: TWXProject?, collection: TWXCollection?, contentItem: TWXContentItem?, activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        launch(activity, launcher, dialog(activity, "settings", project, collection, contentItem))
    }

    fun navigateToReportAProblemForProject(project: TWXProject?, collection: TWXCollection?, contentItem: TWXContentItem?, activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        launch(activity, launcher, dialog(activity, "report", project, collection, contentItem))
    }

    fun navigateToDownloads(host: String?, project: TWXProject, activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        // Downloads and library are project-wide: the collection and item extras are null, and
        // host is added.
        launch(activity, launcher, dialog(activity, "downloads", project, null, null).putExtra("host", host))
    }

    fun navigateToLibrary(host: String?, project: TWXProject, activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        launch(activity, launcher, dialog(activity, "library", project, null, null).putExtra("host", host))
    }

    /** Shows [message] on the start screen (no retry). */
    fun navigateToErrorView(activity: Activity, message: String?, flagA: Boolean, flagB: Boolean) {
        // Only the error extra is sent, as an empty string when message is null. No launcher is
        // used, so no result comes back.
        launch(activity, null, Intent(activity, TWXStartActivity::class.java).putExtra("error", message ?: ""))
    }

    /** Re-fetches the project on the start screen, which returns RESULT_OK with MESSAGE 9. */
    fun reloadProject(project: TWXProject?, flagA: Boolean, withHud: Boolean, activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        // The launcher receives the start screen's result, and withHud is sent as the hud extra.
        launch(activity, launcher, Intent(activity, TWXStartActivity::class.java)
            .putExtra("reload", true).putExtra("project", project).putExtra("hud", withHud))
    }

    /** System share sheet; the picked app is reported to ApplicationSelectorReceiver. */
    fun navigateToShare(project: TWXProject, collection: TWXCollection, item: TWXContentItem, activity: Activity) {
        // Sharing text and article URL are joined by a newline, skipping null or blank ones; an
        // item with only a URL shares just that URL.
        val text = listOfNotNull(item.sharingText, item.articleUrl).filter { it.isNotBlank() }.joinToString("\n")
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, item.title).putExtra(Intent.EXTRA_TEXT, text)
        // FLAG_MUTABLE lets the system add the chosen component to the broadcast Intent.
        // FLAG_UPDATE_CURRENT reuses request code 0 across shares and replaces the earlier extras.
        val chosen = PendingIntent.getBroadcast(activity, 0, Intent(activity, ApplicationSelectorReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        launch(activity, null, Intent.createChooser(send, null, chosen.intentSender))
    }

    fun navigateToEmailSheet(uri: Uri, context: Context) {
        open(context, Intent(Intent.ACTION_SENDTO, uri))
    }

    fun navigateToCall(context: Context, url: String) {
        // callto: is rewritten to tel: (first occurrence, any case), and the dialer opens without
        // placing the call.
        open(context, Intent(Intent.ACTION_DIAL, Uri.parse(url.replaceFirst("callto:", "tel:", true))))
    }

    fun navigateToBrowser(url: String, activity: Activity) {
        // If no app can handle the URL, the failure is only logged.
        open(activity, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
