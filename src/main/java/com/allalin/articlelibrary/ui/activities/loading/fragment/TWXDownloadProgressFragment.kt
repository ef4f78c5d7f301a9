/*
 * Shows a collection's download progress and turns stage events from the hosting activity into a
 * 0–100 bar value and a title reading "downloaded of total". onArticleDownloadedUpdateProgress
 * keeps a percent for each item's zip and a running byte count; calculateOfflineProgress then
 * turns that count into the bar value and the text. A timer fires every 10 seconds and compares
 * the bar value with the value from the previous tick; when the value has not moved, it asks the
 * activity to retry, or it switches the button to retry mode. State arrives through Bundles (the
 * arguments, setData and setTotalToDownload), and setDefaultOfflineFileSizeProgress must seed the
 * zip map, because zip stages only count ids already in it. The one button either stops the
 * download, which removes the fragment and goes back, or retries it, which restarts the timer and
 * asks the activity to download again.
 */
package com.allalin.articlelibrary.ui.activities.loading.fragment

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.databinding.LayoutLoadingCollectionBinding
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDiskUsageKit
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import java.util.Timer
import java.util.TimerTask

class TWXDownloadProgressFragment : Fragment() {

    private lateinit var layoutLoadingCollectionBinding: LayoutLoadingCollectionBinding

    private lateinit var fragmentView: View

    /**
     * Byte count last written into the title; while zips are all done but images are not, it holds
     * the sum of all zip sizes instead of the running count.
     */
    private var progressSizeFiles: Long = 0
    /**
     * Total bytes and bytes counted so far; a Bundle sets them only when its value is non-zero, so
     * they cannot be reset to 0 that way.
     */
    private var sizeToDownloadTotal: Long = 0
    private var sizeDownloaded: Long = 0
    /**
     * Percent shown by the bar, in 0..100; other classes can read it but only this class sets it.
     */
    var valueProgressBar : Int = 0
        private set

    /**
     * Automatic retries started by the stall check; the user's retry resets it to 0.
     */
    private var retryCount: Int = 0
    /**
     * The check uses <=, so with 60 up to 61 automatic retries run, one per stalled 10-second
     * tick, before the button switches to retry.
     */
    private val maxRetryCount: Int = 60
    /**
     * Bar value seen at the previous timer tick, used to detect a stall.
     */
    private var retryProgressValue: Int = 0

    /**
     * Maps item tag to stage string for finished images; when its size equals the number of image
     * sizes, all images are done.
     */
    private var offlineProgressImages: MutableMap<String, String>? = mutableMapOf()
    /**
     * Maps item id to zip percent 0..100; ids must be seeded before progress counts; a Bundle
     * holding a non-map value leaves this null.
     */
    var offlineProgressZipFiles: MutableMap<String, Int>? = mutableMapOf()
        private set
    /**
     * Maps item tag to stage string for finished zips, so a repeated tag does not count twice
     * toward completion.
     */
    private var offlineProgressArticles: MutableMap<String, String>? = mutableMapOf()
    private var textMessageInRetry: String? = null
    private var valueProgressBarInRetry: Long = 0
    /**
     * Colors from the Bundle; while null, setColors uses black on white.
     */
    private var style: TWXCollectionStyle? = null

    private var areAllImagesDownloaded = false
    private var areAllZipsDownloaded = false
    /**
     * Counts errors reported through increaseDownloadError; while above 0, a stall shows the retry
     * button instead of retrying automatically.
     */
    private var downloadErrorCount: Int = 0
    private var titleText : String = ""
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * TimerTask runs on the Timer's own thread, so each tick is posted here to touch views on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The timer starts before the arguments are read, so the first stall check comes 10
        // seconds after the view is created.
        layoutLoadingCollectionBinding = LayoutLoadingCollectionBinding.inflate(layoutInflater, container, false)
        fragmentView = layoutLoadingCollectionBinding.root
        startTimer()

        // With arguments, getBundleData makes the bar determinate; without them, the bar stays
        // indeterminate until setData or setDefaultOfflineFileSizeProgress supplies sizes.
        arguments?.let {
            getBundleData(it)
        } ?: run {
            layoutLoadingCollectionBinding.progressBar.isIndeterminate = true
        }

        setColors()

        // Matches the percent scale computed in calculateOfflineProgress.
        layoutLoadingCollectionBinding.progressBar.max = 100

        setButtonClickListener()

        // Keeps the screen on during the download; setCompleteProgressBar and the stop button
        // clear the flag again.
        requireActivity().window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        return fragmentView
    }


    override fun onDestroyView() {
        // Cancels the timer so that no tick is posted against the destroyed view's binding.
        stopTimer()
        super.onDestroyView()
    }

    // timer
    private fun stopTimer() {
        // A cancelled Timer cannot be scheduled again, which is why startTimer builds a new one
        // each time.
        timer?.cancel()
        timer?.purge()
    }

    private fun startTimer() {
        timer = Timer()
        timerTask = object : TimerTask() {
            override fun run() {
                handler.post {
                    checkIfProgresHasChanged()
                }
            }
        }
        // First run after 10 s, then every 10 s.
        timer!!.schedule(timerTask!!, 10000, 10000)
    }

    /**
     * Example: bar at 40 on one tick and still 40 on the next means a stall; 40 then 55 does
     * nothing except record 55.
     */
    private fun checkIfProgresHasChanged() {
        // A stall with errors already reported, or with the retry budget spent, shows the retry
        // button, which also stops the timer.
        if (retryProgressValue == valueProgressBar) {

            if(downloadErrorCount > 0) {
                setRetryButton(false)
            } else if (retryCount <= maxRetryCount) {
                retryCount++
                retryDownload()
            } else {
                setRetryButton(false)
            }
        }
        // Stored on every tick, so each stall check compares only two neighbouring ticks.
        retryProgressValue = valueProgressBar
    }

    /**
     * Stage codes: 2 zip progress, 4 zip finished, 3 zip already present, 6 image done, 112
     * insufficient space.
     */
    fun onArticleDownloadedUpdateProgress(stage: Int, itemId: String, itemTag : String, progressValue: Int, offlineFileSizes: Map<String, Long>, offlineImageSize: Map<String, Int>) {
        // Nothing happens while the fragment has no context.
        context?.let {
            var spaceLeft = TWXReaderSettings.maxFreeSpace(it)

            // Free space from 1 up to one byte below the bytes still to download means the download
            // cannot fit. Zero or less is acted on only for stage 112.
            if (spaceLeft in 1..<sizeToDownloadTotal - sizeDownloaded) {
                setRetryButton(true) // not enough free space: show the retry button
            } else if(!layoutLoadingCollectionBinding.cancelButton.text.toString().equals(resources.getString(R.string.retry_button), true) ) {
                when(stage) {
                    2 -> { // loading html
                        offlineProgressZipFiles?.let { filesMap ->
                            if (filesMap.isNotEmpty() && filesMap[itemId] != null && progressValue > filesMap[itemId]!!) {
                                // Takes away this item's old share, then adds the new one.
                                // Example: a 1000-byte zip going from 30 to 45 subtracts 10*30=300
                                // and adds 10*45=450, a net gain of 150.
                                calculateSizeDownloaded(offlineFileSizes, false, itemId)

                                filesMap.replace(itemId, progressValue)
                                // calculate offline progress
                                calculateSizeDownloaded(offlineFileSizes, true, itemId)
                                calculateOfflineProgress(offlineFileSizes)
                            }
                        }
                    }
                    // replace changes only ids already in the map; for an unknown id both size
                    // calls do nothing, but the tag is still recorded.
                    4 -> { // loadingdone
                        calculateSizeDownloaded(offlineFileSizes, false, itemId)

                        offlineProgressZipFiles!!.replace(itemId, 100)
                        // Completion counts distinct tags against the number of zip sizes, so each
                        // zip needs its own tag.
                        offlineProgressArticles!![itemTag] = stage.toString()
                        // calculate offline progress
                        calculateSizeDownloaded(offlineFileSizes, true, itemId)
                        if (offlineProgressArticles!!.size == offlineFileSizes.size) {
                            areAllZipsDownloaded = true
                        }
                        calculateOfflineProgress(offlineFileSizes)
                    }
                    // An already-present zip counts exactly like a finished one, with its full
                    // size added.
                    3 -> { // alreadyLoadedhtml
                        calculateSizeDownloaded(offlineFileSizes, false, itemId)
                        offlineProgressZipFiles!!.replace(itemId, 100)
                        offlineProgressArticles!![itemTag] = stage.toString()
                        // calculate offline progress
                        calculateSizeDownloaded(offlineFileSizes, true, itemId)
                        if (offlineProgressArticles!!.size == offlineFileSizes.size) {
                            areAllZipsDownloaded = true
                        }
                        calculateOfflineProgress(offlineFileSizes)
                    }
                    112 -> { // inssuficient space
                        // A positive but too-small space was already handled above; this stage
                        // acts only when no space is left at all.
                        if (spaceLeft <= 0)
                            setRetryButton(true) // not enough free space: show the retry button
                    }
                    6 -> { // loading images
                        // Images add no bytes; they only set the images-done flag and redraw the
                        // text.
                        offlineProgressImages!![itemTag] = stage.toString()
                        if (offlineProgressImages!!.size == offlineImageSize.size) {
                            areAllImagesDownloaded = true
                        }
                        calculateOfflineProgress(offlineFileSizes)
                    }
                }
            }
        }
    }

    /**
     * Forces 100% and stops the stall timer; the activity calls it when everything is done,
     * because calculateOfflineProgress never sets 100 itself.
     */
    fun setCompleteProgressBar() {
        // requireActivity throws once the fragment is detached; the flag change is then skipped.
        try {
            requireActivity().window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        catch(e: Exception) {}
        stopTimer()

        valueProgressBar = 100
        layoutLoadingCollectionBinding.progressBar.progress = valueProgressBar

        // Both placeholders get the total, so the text reads "total of total".
        if(sizeToDownloadTotal != 0L) {
            val readableTotal =  TWXDiskUsageKit.readableFileSize(sizeToDownloadTotal)

            context?.let {
                layoutLoadingCollectionBinding.txtTitle.text =
                    """
                     $titleText
                     
                     
                     """.trimIndent() + requireContext().resources.getString(R.string.download_progress_size).replace("%%PROGRESS_SIZE%%",readableTotal).replace("%%SIZE_TOTAL%%",readableTotal)
            }
        }
    }

    /**
     * Adds (isSum) or removes one zip's share of sizeDownloaded for its current percent. The share
     * is size/100*percent with integer division, so a 150-byte zip at 45% counts 45 bytes, and the
     * full size is used only at 100. Does nothing for missing ids or sizes, or once sizeDownloaded
     * has gone negative.
     */
    private fun calculateSizeDownloaded(offlineZipFiles: Map<String, Long>?, isSum: Boolean, imageKeyOrItemId :String?) {

        if(imageKeyOrItemId != null && sizeDownloaded >= 0 && offlineZipFiles != null && offlineZipFiles[imageKeyOrItemId] != null &&
            offlineProgressZipFiles != null && offlineProgressZipFiles?.get(imageKeyOrItemId) != null) {
            if(!isSum) {
                sizeDownloaded -= (offlineZipFiles[imageKeyOrItemId]!! / 100) * offlineProgressZipFiles?.get(imageKeyOrItemId)!!
            }else {
                sizeDownloaded += if (offlineProgressZipFiles?.get(imageKeyOrItemId) == 100)
                    offlineZipFiles[imageKeyOrItemId]!!
                else
                    (offlineZipFiles[imageKeyOrItemId]!! / 100) * offlineProgressZipFiles?.get(imageKeyOrItemId)!!
            }
        }
    }

    /**
     * Does nothing while the total is unknown (0) or the count has reached it. Example: 2,500,000
     * of 10,000,000 bytes gives 100*2,500,000/10,000,000 = 25; multiplying before dividing keeps
     * the precision in Long.
     */
    private fun calculateOfflineProgress(offlineZipFiles: Map<String, Long>) {
        var newSizeDownloaded = sizeDownloaded

        if (sizeToDownloadTotal != 0L && newSizeDownloaded < sizeToDownloadTotal) {
            valueProgressBar =
                (100 * newSizeDownloaded / sizeToDownloadTotal).toInt()
            layoutLoadingCollectionBinding.progressBar.progress = valueProgressBar

            // The bar already uses the byte count; only the text switches to the sum of all zip
            // sizes while images are still loading.
            if (areAllZipsDownloaded && !areAllImagesDownloaded && valueProgressBar != 100) {
                newSizeDownloaded = offlineZipFiles.values.sum()
            }

            progressSizeFiles = newSizeDownloaded

            context?.let {
                layoutLoadingCollectionBinding.txtTitle.text =
                    """
                     $titleText
                     
                     """.trimIndent() + requireContext().resources.getString(R.string.download_progress_size).replace("%%PROGRESS_SIZE%%",  TWXDiskUsageKit.readableFileSize(progressSizeFiles)).replace("%%SIZE_TOTAL%%",  TWXDiskUsageKit.readableFileSize(sizeToDownloadTotal))
            }

            if (textMessageInRetry != null && layoutLoadingCollectionBinding.cancelButton.text.toString()
                    .equals(resources.getString(R.string.retry_button), true) && !textMessageInRetry.equals(
                    layoutLoadingCollectionBinding.txtTitle.text.toString(),
                    true
                ) && valueProgressBarInRetry != 0L
            ) {
                setCancelButton()
            }
        }
    }

    /**
     * commit throws IllegalStateException after the state is saved, and requireActivity throws the
     * same when the fragment is detached; both are ignored.
     */
    private fun autoDestroyFragment() {
        stopTimer()

        try {
            requireActivity().supportFragmentManager.beginTransaction().remove(this).commit()
        }
        catch(e: IllegalStateException){}
    }

    /**
     * Sets every id to 0%, including ids already present, without changing sizeDownloaded; it must
     * run before zip stages can count.
     */
    fun setDefaultOfflineFileSizeProgress(offlineZipFiles: Map<String, Long>) {
        offlineZipFiles.entries.forEach { entry ->
            offlineProgressZipFiles!![entry.key] = 0
        }
        layoutLoadingCollectionBinding.progressBar.isIndeterminate = false
        layoutLoadingCollectionBinding.progressBar.progress = 0
    }

    /**
     * Reads fragmentView, so it can only run after onCreateView has assigned it.
     */
    private fun setColors() {
        style?.let {
            layoutLoadingCollectionBinding.progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(TWXColorKit.parseColor(it.textColor), BlendModeCompat.SRC_IN)
            layoutLoadingCollectionBinding.progressBar.progressTintList = ColorStateList.valueOf(TWXColorKit.parseColor(it.textColor))

            layoutLoadingCollectionBinding.cancelButton.setTextColor(TWXColorKit.parseColor(it.textColor))
            layoutLoadingCollectionBinding.cancelButton.setBackgroundColor(TWXColorKit.parseColor(it.backgroundColor))
            layoutLoadingCollectionBinding.cancelButton.setStrokeColor(ColorStateList.valueOf(TWXColorKit.parseColor(it.textColor)))

            layoutLoadingCollectionBinding.txtTitle.setTextColor(TWXColorKit.parseColor(it.textColor))

            fragmentView.setBackgroundColor(TWXColorKit.parseColor(it.backgroundColor))
        } ?: run {
            layoutLoadingCollectionBinding.progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                Color.BLACK,BlendModeCompat.SRC_IN)
            layoutLoadingCollectionBinding.progressBar.progressTintList = TWXColorKit.setButtonColorTint(Color.BLACK,Color.BLACK,Color.BLACK)
            layoutLoadingCollectionBinding.cancelButton.setBackgroundColor(Color.WHITE)
            layoutLoadingCollectionBinding.cancelButton.setStrokeColor(ColorStateList.valueOf(Color.BLACK))
            layoutLoadingCollectionBinding.cancelButton.setTextColor(Color.BLACK)
            layoutLoadingCollectionBinding.txtTitle.setTextColor(Color.BLACK)
            fragmentView.setBackgroundColor(Color.WHITE)
        }
    }

    /**
     * Applies a later Bundle to a view that already exists; a null Bundle turns the bar back to
     * indeterminate.
     */
    fun setData(bundle: Bundle?) {
        bundle?.let {
            getBundleData(it)
            setColors()
        } ?: run {
            layoutLoadingCollectionBinding.progressBar.isIndeterminate = true
        }
    }

    /**
     * Zero values are skipped, so the existing totals stay in place.
     */
    fun setTotalToDownload(bundle: Bundle?){
        bundle?.let {
            if (it.getLong("totalSizeToDownload",0)!= 0L) {
                sizeToDownloadTotal = it.getLong("totalSizeToDownload")
            }
            if(it.getLong("sizedownloaded",0)!=0L){
                sizeDownloaded = it.getLong("sizedownloaded")
            }
        }
    }

    private fun getBundleData(bundle: Bundle) {
        val firstContentItem = bundle.getParcelable<TWXContentItem>(FIRST_CONTENT_ITEM)
        // Used only to check that a cover URL exists; before layout the view usually has no size
        // yet.
        val imageUrl = firstContentItem?.getCoverImageUrl(false, layoutLoadingCollectionBinding.imageView.width, layoutLoadingCollectionBinding.imageView.height)

        imageUrl?.let { _ ->
            firstContentItem?.let {
                layoutLoadingCollectionBinding.imageView.visibility = View.VISIBLE

                // Loads the image after layout, with the view's real size.
                layoutLoadingCollectionBinding.imageView.post {
                    // Skips the load while the view still has zero width or height.
                    if (layoutLoadingCollectionBinding.imageView.width > 0 && layoutLoadingCollectionBinding.imageView.height > 0) {
                        Picasso.get().load(it.getCoverImageUrl(false, layoutLoadingCollectionBinding.imageView.width,layoutLoadingCollectionBinding.imageView.height)).into(layoutLoadingCollectionBinding.imageView)
                    }
                }
            }
        }

        val title = bundle.getString("title", "")
        title?.let { it ->
            titleText = it
            layoutLoadingCollectionBinding.txtTitle.text  = titleText
        }

        if(bundle.getLong("sizedownloaded",0)!=0L){
            sizeDownloaded = bundle.getLong("sizedownloaded")
        }

        if(bundle.getParcelable<TWXCollectionStyle>(STYLE)!=null){
            style = bundle.getParcelable<TWXCollectionStyle>(STYLE)
            setColors()
        }

        // Each progress map from the Bundle replaces the field wholesale; a value that is not a
        // map sets the field to null.
        if(bundle.getSerializable("offlineProgressImages") != null) {
            val decodedBundle = bundle.getSerializable("offlineProgressImages")
            offlineProgressImages = if (decodedBundle is MutableMap<*, *>) decodedBundle as MutableMap<String, String>? else null
        }

        if(bundle.getSerializable("offlineProgressZipFiles") != null) {
            val decodedBundle = bundle.getSerializable("offlineProgressZipFiles")
            offlineProgressZipFiles = if (decodedBundle is MutableMap<*, *>) decodedBundle as MutableMap<String, Int>? else null
        }

        if(bundle.getSerializable("offlineProgressArticles") != null) {
            val decodedBundle = bundle.getSerializable("offlineProgressArticles")
            offlineProgressArticles = if (decodedBundle is MutableMap<*, *>) decodedBundle as MutableMap<String, String>? else null
        }

        // Restores the button's mode; restoring retry also shows the error text and stops the
        // timer.
        if(bundle.getString(BUTTON_TEXT) != null) {
            if(bundle.getString(BUTTON_TEXT)?.equals(resources.getString(R.string.retry_button), true)!!)  {
                setRetryButton(false)
            } else {
                setCancelButton()
            }
        }


        if(bundle.getLong("totalSizeToDownload",0)!=0L){
            sizeToDownloadTotal = bundle.getLong("totalSizeToDownload")
        }

        // Progress is redrawn only when both size maps are present as maps; the image map is only
        // checked, never read.
        if(bundle.getSerializable("offlineZipFilesSize") != null && bundle.getSerializable("offlineImagesSize") != null){
            val offlineZipDecodedBundle = bundle.getSerializable("offlineZipFilesSize")
            val offlineZipFiles = if (offlineZipDecodedBundle is Map<*, *>) offlineZipDecodedBundle as? Map<String, Long> else null

            val offlineImagesDecodedBundle = bundle.getSerializable("offlineImagesSize")
            val offlineImageFiles = if (offlineImagesDecodedBundle is Map<*, *>) offlineImagesDecodedBundle as? Map<String, Long> else null

            if(offlineZipFiles != null && offlineImageFiles != null) {
                calculateOfflineProgress(offlineZipFiles)
            }
        }

        layoutLoadingCollectionBinding.progressBar.visibility = View.VISIBLE
        layoutLoadingCollectionBinding.progressBar.isIndeterminate = false
        // Empties the given Bundle, which for the arguments is the same object, so its values are
        // not applied again from it.
        bundle.clear()
    }

    /**
     * Hides the button, title and bar for about half a second and then shows them again; the task
     * cancels its Timer on the first run, so this fires once.
     */
    private fun makeMessageAndButtoDissapearAndReappear() { // for blink effect
        val handler = Handler(Looper.getMainLooper())
        layoutLoadingCollectionBinding.cancelButton.visibility = View.GONE
        layoutLoadingCollectionBinding.txtTitle.visibility = View.GONE
        layoutLoadingCollectionBinding.progressBar.visibility = View.GONE
        val timer = Timer()
        val timerTask = object : TimerTask() {
            override fun run() {
                handler.post {
                    layoutLoadingCollectionBinding.cancelButton.visibility = View.VISIBLE
                    layoutLoadingCollectionBinding.txtTitle.visibility = View.VISIBLE
                    layoutLoadingCollectionBinding.progressBar.visibility = View.VISIBLE
                    timer.cancel()
                }
            }
        }
        timer.schedule(timerTask, 500, 500)
    }

    /**
     * Stores the total so that the no-space message can show it.
     */
    fun setNoSpaceLeftError(sizeToDownloadTotal : Long) {
        this.sizeToDownloadTotal = sizeToDownloadTotal
        setRetryButton(true)
    }

    /**
     * Changes the text and tells the activity only when the button does not already read stop.
     */
    private fun setCancelButton() {

        context?.let{
            if (!layoutLoadingCollectionBinding.cancelButton.text.toString().equals(requireContext().resources.getString(R.string.offline_button_stop), true) ) {
                layoutLoadingCollectionBinding.cancelButton.setText(R.string.offline_button_stop)
                (activity as TWXBaseCollectionActivity).setButtonText(resources.getString(R.string.offline_button_stop))
            }
        }
    }

    /**
     * isNoSpaceMessage shows the size needed and hides the bar; otherwise the title is followed by
     * a generic error. Always stops the timer, so no automatic retry happens until the user taps
     * retry.
     */
    private fun setRetryButton(isNoSpaceMessage : Boolean) {

        context?.let{
            if (!layoutLoadingCollectionBinding.cancelButton.text.toString().equals(requireContext().resources.getString(R.string.retry_button), true) ) {
                layoutLoadingCollectionBinding.cancelButton.setText(R.string.retry_button)
                (activity as TWXBaseCollectionActivity).setButtonText(requireContext().resources.getString(R.string.retry_button))
            }
        }

        var errorMessage : String? = null

        context?.let{
            if(isNoSpaceMessage) {
                errorMessage = requireContext().resources.getString(R.string.offline_monolithic_no_space,TWXDiskUsageKit.readableFileSize(sizeToDownloadTotal))

                layoutLoadingCollectionBinding.progressBar.visibility = View.GONE
                layoutLoadingCollectionBinding.cancelButton.setText(R.string.retry_button)

            } else {
                errorMessage = """
                    $titleText
                    
                    ${requireContext().resources.getString(R.string.error_download)}
                    """.trimIndent()
            }

            layoutLoadingCollectionBinding.txtTitle.text = errorMessage
        }

        stopTimer()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setButtonClickListener() {

        // A press (ACTION_DOWN) fires the click, and returning true consumes every event, so the
        // click fires on press rather than on release.
        layoutLoadingCollectionBinding.cancelButton.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                layoutLoadingCollectionBinding.cancelButton.performClick()
            }
            true
        }

        layoutLoadingCollectionBinding.cancelButton.setOnClickListener {
            // The button's current text decides between stop and retry.
            if(layoutLoadingCollectionBinding.cancelButton.text.toString().equals(resources.getString(R.string.offline_button_stop), true) ) {
                requireActivity().window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                // Removes the fragment before going back, which also stops the timer.
                autoDestroyFragment()
                requireActivity().onBackPressed()
            } else {
                makeMessageAndButtoDissapearAndReappear()
                // startTimer must run again because setRetryButton cancelled the timer.
                startTimer()

                layoutLoadingCollectionBinding.txtTitle.text = titleText
                layoutLoadingCollectionBinding.progressBar.visibility = View.VISIBLE

                retryDownload()

                // Both counters are reset after the retry, so the next stall may retry
                // automatically again.
                retryCount = 0
                downloadErrorCount = 0
            }
        }
    }

    private fun retryDownload() {
        // The button goes back to stop first, which reopens stage handling; the activity call is
        // skipped if the fragment is detached.
        setCancelButton()
        (activity as TWXBaseCollectionActivity?)?.retryToggleOfflineOptionCollectionOnline()
    }

    fun increaseDownloadError() {
        downloadErrorCount++
    }

    /**
     * Bundle keys read by getBundleData; other keys there are written as plain strings.
     */
    companion object {
        const val TITLE = "title"
        const val STYLE = "style"
        const val BUTTON_TEXT = "buttonText"
        const val FIRST_CONTENT_ITEM = "fisrtContentItem"
    }

}
