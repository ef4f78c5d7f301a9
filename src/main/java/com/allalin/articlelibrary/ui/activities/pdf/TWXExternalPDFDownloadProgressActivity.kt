package com.allalin.articlelibrary.ui.activities.pdf

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.res.ResourcesCompat
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.databinding.LayoutLoadingCollectionBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import com.allalin.articlelibrary.ui.activities.base.TWXMenuItemsClickListener
import com.allalin.allalin.Allalin
import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okio.buffer
import okio.sink

class TWXExternalPDFDownloadProgressActivity : TWXBaseActivity(), TWXMenuItemsClickListener {

    private var coverThumbnail: String? = null

    /**
     * Any activity started through this launcher, including the PDF viewer, closes this screen
     * when it returns.
     */
    private val launcher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        finish()
    }

    /**
     * Set only by the cancel button. The byte loop never checks it, so a transfer already running
     * finishes writing the file but skips the navigation.
     */
    private var isCancelled = false
    private lateinit var layoutLoadingCollectionBinding: LayoutLoadingCollectionBinding
    private lateinit var context: Activity
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        project = intent.getParcelableExtra("project")
        collection = intent.getParcelableExtra("collection")
        contentItem = intent.getParcelableExtra("contentItem")
        val urlString: String? = intent.getStringExtra("url")
        // Defaults to page 0 when the intent carries no page number.
        val pageNumber: Int = intent.getIntExtra("page_number", 0)
        val title = Allalin.fileBaseName(urlString)
        coverThumbnail = intent.getStringExtra("cover.thumbnail")

        val foregroundColor = TWXReaderSettings.navBarForegroundColor()

        configureWithProject(project, true, title)

        var relativeLayout = RelativeLayout(this)
        val lParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        relativeLayout.setBackgroundColor(Color.WHITE)

        layoutLoadingCollectionBinding = LayoutLoadingCollectionBinding.inflate(layoutInflater, null, false)
        layoutLoadingCollectionBinding.txtTitle.setText(R.string.loading)
        layoutLoadingCollectionBinding.progressBar.setBarTintColor(foregroundColor)
        layoutLoadingCollectionBinding.cancelButton.setOnClickListener {
            isCancelled = true
            finish()
        }

        // The query runs in executeQuery, and onResult then does the UI work. No content view
        // exists until onResult, so the progress bar is attached before the download can update
        // it.
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<Any?> {
            private var style: TWXCollectionStyle? = null
            override fun executeQuery(database: TWXDatabase): Any? {
                // The style is looked up only when both project and collection are present.
                // Otherwise it stays null and the background falls back to white.
                if (project != null && collection != null) {
                    style = database.collectionStyleDao()!!.getFromCollectionStyleId(project?.id, collection?.collectionStyleId)
                }
                return null
            }
            override fun onResult(result: Any?) {
                val bgColor = if (style != null) { TWXColorKit.parseColor(style!!.backgroundColor) } else { Color.WHITE }
                // Picks text for contrast. A light background, such as the white default, gets
                // dark gray text and stroke, and a dark one gets white.
                val fgColor = if (TWXColorKit.colorIsLight(bgColor)) { ResourcesCompat.getColor(resources, R.color.dark_gray, null) } else { Color.WHITE }
                layoutLoadingCollectionBinding.cancelButton.setText(context.resources.getString(R.string.cancel))
                layoutLoadingCollectionBinding.cancelButton.setTextColor(fgColor)
                layoutLoadingCollectionBinding.cancelButton.strokeColor = ColorStateList.valueOf(fgColor)
                layoutLoadingCollectionBinding.cancelButton.setBackgroundColor(bgColor)

                val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                relativeLayout.addView(layoutLoadingCollectionBinding.root, params)
                setContentView(relativeLayout, lParams)

                // Started last, so the layout holding the progress bar is already on screen.
                downloadExternalPdf(urlString, pageNumber)
            }
        })
    }

    private fun downloadExternalPdf(urlString: String?, pageNumber: Int) {
        if (urlString!= null && !urlString.startsWith("file://") && !this.isCancelled) {
            Thread {
                try {
                    val clientBuilder = TWXHttpKit.getOkHttpClient(context, true, true)
                    val urlRequest = TWXRetrofitBase.getRequest(urlString, TWXRetrofitBase.getBaseValues(context))
                    val okHttpClient = clientBuilder.build()
                    val request = urlRequest.build()
                    TWXFileKit.createDirectory(TWXFileKit.cachePath(context!!))
                    // The fixed file name means each download replaces the previous one. The old
                    // file is deleted first so createNewFile can succeed; if it still fails, the
                    // screen closes without a message.
                    val filePath = TWXFileKit.cachePath(context!!) + "/test.pdf"
                    val downloadFile = File(filePath)
                    if (downloadFile.exists()) {
                        downloadFile.delete()
                    }
                    if (downloadFile.createNewFile()) {
                        val response = okHttpClient.newCall(request).execute()
                        if (!response.isSuccessful) {
                            response.close()
                            // A non-2xx status closes the response and raises an IOException,
                            // which the catch below turns into the error toast.
                            throw IOException("HTTP " + response.code())
                        }
                        val body = response.body()!!
                        // contentLength is -1 when the server sends no length. Progress then stays
                        // at -1.0, which is never a multiple of 10, so the bar never moves.
                        val total = body.contentLength()
                        val source = body.source()
                        val sink = downloadFile.sink().buffer()
                        val sinkBuffer = sink.buffer
                        var totalRead: Long = 0
                        var read: Long
                        var previousValue = -10
                        // Reads up to 8192 bytes straight into the sink's buffer, and emit pushes
                        // them to the file on each pass.
                        while (source.read(sinkBuffer, 8192).also { read = it } != -1L) {
                            sink.emit()
                            totalRead += read
                            val progress = if (total > 0) (100 * totalRead / total).toDouble() else -1.0
                            // Only update the progress bar in steps of 10 percent
                            if (progress % 10 == 0.0) {
                                val intProgress = progress.toInt()
                                // Starting previousValue at -10 lets the first 0 through. The
                                // check stops a repeated percentage across chunks from resetting
                                // the bar again.
                                if (previousValue != intProgress) {
                                    previousValue = intProgress
                                    layoutLoadingCollectionBinding.progressBar.setProgress(intProgress, true)
                                }
                            }
                        }
                        sink.flush()
                        sink.close()
                        source.close()
                        body.close()
                        if (!isCancelled) {
                            TWXNavigator.navigateToPDFController(downloadFile.path, project!!, collection, context, launcher, contentItem, project?.title, pageNumber)
                            finish()
                        }
                    } else {
                        finish()
                    }
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                    finish()
                } catch (e: IOException) {
                    e.printStackTrace()
                    displayErrorMessage()
                    finish()
                }
            }.start()
        } else if (urlString!= null && !this.isCancelled) {
            // Removing the scheme turns the URL into a plain filesystem path for the viewer.
            TWXNavigator.navigateToPDFController(urlString.removePrefix("file://"), project!!, collection, context, launcher, contentItem, project?.title, pageNumber)
            finish()
        } else {
            finish()
        }
    }

    private fun displayErrorMessage() {
        // The download thread calls this, so the toast is posted to the main dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(this@TWXExternalPDFDownloadProgressActivity, R.string.pdf_error, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Menu handling is delegated, passing this screen's launcher so anything it starts also
        // closes this screen on return.
        return TWXActivityKit.onOptionsItemSelected(this, this.launcher, this, item, null, null, null)
    }

    /**
     * Reload and TOC callbacks from the listener interface are deliberately left empty because
     * this screen has nothing to reload or show.
     */
    override fun forceFullReloadWithHUD(launcher: ActivityResultLauncher<Intent>) {}
    override fun onDatabaseError(e: Exception?) {
        // Shows the database error's message in an alert on this screen.
        val message = e!!.message
        TWXAlerter.showError(message, context)
    }
    override fun onDetailPageHideTOC() {}
    override fun onDetailPageToggleTOC() {}
}
