/*
 * Drives the reader app's download paths under Robolectric against a content server held in
 * platform: single articles, whole collections copied for offline use, PDF items and links, and
 * paid items. Each test starts from browse(), which runs the start screen and returns the list it
 * opens. It then steps through screens with next(), which takes the last activity started from the
 * shadow application and builds it. Sample JSON is changed with edit() before browse(), so the
 * app's first fetch already sees the change. Stopping the server partway through a test proves
 * that later opens come from disk, and offline state is read back from the database through
 * isOffline().
 */
package com.allalin.articlelibrary

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.allalin.articlelibrary.ReaderSteps.all
import com.allalin.articlelibrary.ReaderSteps.assertShows
import com.allalin.articlelibrary.ReaderSteps.tap
import com.allalin.articlelibrary.ReaderSteps.waitFor
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.loading.TWXStartActivity
import com.allalin.articlelibrary.ui.activities.loading.fragment.TWXDownloadProgressFragment
import com.allalin.pdflibrary.TWXPdfViewerActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.random.Random

/**
 * The fixed screen size and density give every run the same view sizes to measure and draw.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DownloadTest {
    /**
     * Rebuilt before each test after freshProcess, so each test gets its own server and content
     * files; some tests stop it early to force reads from disk.
     */
    private lateinit var platform: Platform
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        ReaderSteps.freshProcess()
        platform = Platform()
    }

    @After fun stop() = platform.stop()

    /** Changes the object [id] of the sample content file [file] (before the app fetches it). */
    private fun edit(file: String, id: String, change: JSONObject.() -> Unit) {
        // The path is relative to the demo folder of the platform's content, so [file] names a
        // sample file such as collections.json or content_items.json.
        val f = File(platform.content, "demo/$file")
        // first throws NoSuchElementException when no object has the id, so a wrong id fails the
        // test instead of editing nothing; the whole array is written back with only that object
        // changed.
        val a = JSONArray(f.readText())
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("id") == id }.change()
        f.writeText(a.toString())
    }

    private fun browse(): Activity {
        // The start screen is run only for the screen it launches; startNext returns that screen,
        // and !! fails the test if none was started.
        Robolectric.buildActivity(TWXStartActivity::class.java).setup()
        return startNext()!!
    }

    /** The screen the last tap started, created only after [before] ran (so a spy sees its first updates). */
    private fun next(before: (Activity) -> Unit = {}): Activity {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns from the shadow's queue, so each call
        // to next() consumes exactly one started screen; assertTrue fails the test when idleUntil
        // returns false.
        assertTrue("a screen opens", idleUntil { intent = shadowOf(app).nextStartedActivity; intent != null })
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<out Activity>, intent)
        before(screen.get())
        // The screen is laid out right after setup, before tests search its views.
        return screen.setup().get().also { layOut(it) }
    }

    /**
     * Null when the screen holds no TWXDownloadProgressFragment or its view is not yet created;
     * only the first such fragment counts.
     */
    private fun panel(a: Activity) = (a as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<TWXDownloadProgressFragment>().firstOrNull()?.view

    /**
     * Buttons are left out so a Retry label does not count as status text; the visible texts are
     * joined with ", ", and the result is null when there is no panel.
     */
    private fun panelText(a: Activity) = panel(a)?.let { p -> all<TextView>(p).filter { it !is Button && it.isShown }.joinToString { it.text } }

    /**
     * Both !! fail the test if the DAO or the collection row is missing, so an unknown id throws
     * instead of reading as false.
     */
    private fun isOffline(collectionId: String): Boolean = query { it.collectionsDao()!!.getById(collectionId)!!.isOffline }

    /** Taps the download icon of the cell titled [title]. */
    private fun tapDownloadIcon(a: Activity, title: String) {
        var icon: ImageView? = null
        // Each try lays the screen out again, because the list's cells may only appear after later
        // passes.
        waitFor({ texts(a.window.decorView) }) {
            layOut(a)
            // Only a TextView whose text equals the title exactly is taken as the cell's label.
            var cell: View? = all<TextView>(a.window.decorView).firstOrNull { it.text.toString() == title }
            // Climbs from the label to the first ancestor with a click listener, which is the
            // cell; if no ancestor is clickable, cell ends as null and the wait goes on.
            while (cell != null && !cell.hasOnClickListeners()) cell = cell.parent as? View
            // The icon is the first clickable ImageView inside that cell.
            icon = cell?.let { c -> all<ImageView>(c).firstOrNull { it.hasOnClickListeners() } }
            icon != null
        }
        icon!!.performClick()
    }

    @Test
    fun anArticleDownloadsOnceThenOpensFromDiskAlsoWithTheServerStopped() {
        val list = browse()
        tap(list, "Alpine huts")
        val first = next()
        // This first open has to download the article from the server.
        assertShows(first, "Alpine huts", "index.html")
        first.finish()
        // With the server stopped, the second open can only succeed from the files the first open
        // saved.
        platform.stop()
        tap(list, "Alpine huts")
        assertShows(next(), "Alpine huts", "index.html")
    }

    @Test
    fun theDownloadIconMakesACollectionOfflineShowingItsProgressPanel() {
        // Set before browse(), so the collection data the app fetches already carries the flag.
        edit("collections.json", "stories") { put("is_atomic", true) }
        val list = browse()
        tapDownloadIcon(list, "Stories")
        val seen = ArrayList<String>() // the panel's text and bar as each offline update arrives
        val stories = next { a ->
            TWXDownloadSubscribe.subscribe(object : TWXDownloadSubscribe.TWXDownloaderSubscriber {
                override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {
                    val bar = panel(a)?.let { p -> all<ProgressBar>(p).any { it.isShown } }
                    // Each entry holds the stage, then whether the panel text contains " of "
                    // (null without a panel), then whether a progress bar shows; for example, "S
                    // true true" means both were visible at that update.
                    seen.add("${update.stage} ${panelText(a)?.contains(" of ")} $bar")
                }
                override fun onDownloadOfflineComplete(downloadId: String) {}
                override fun onDownloadFailed(update: TWXArticleUpdate) {}
            })
        }
        waitFor({ "$seen" }) { isOffline("stories") }
        // Every update must have found a visible bar (entry ends in " true"), and at least one
        // must also have had the "n of m" text (ends in " true true").
        assertTrue("panel with 'n of m' and the bar: $seen", seen.all { it.endsWith(" true") } && seen.any { it.endsWith(" true true") })
        val detail = next()
        assertShows(detail, "Summit night", "index.html") // a "detail" collection then opens its first item
        // back on the list, the cell shows its offline status at once
        detail.onBackPressed()
        // The detail's result goes to the collection screen first; that screen then closes and its
        // own result travels on to the list.
        Drive.result(stories, detail)
        stories.onBackPressed()
        // handed back as Android would: Drive.result looks the request code up by intent filter, which the detail screen's start shares,
        // so it goes under each such code, and the list's registry takes its own
        generateSequence { shadowOf(list).nextStartedActivityForResult }.filter { it.intent.filterEquals(stories.intent) }
            .forEach { shadowOf(list).callOnActivityResult(it.requestCode, shadowOf(stories).resultCode, shadowOf(stories).resultIntent) }
        // The list is laid out again on each try so the updated cell is measured before its texts
        // are read; the status must appear without reopening the list.
        waitFor({ texts(list.window.decorView) }) { layOut(list); app.getString(R.string.status_downloaded) in texts(list.window.decorView) }
    }

    @Test
    fun aFailedOfflineCopyOffersRetryAndTooLittleSpaceSaysSo() {
        edit("collections.json", "stories") { put("is_atomic", true) }
        // The 40000-byte photo alone is larger than the single 4096-byte block left free before
        // Retry.
        File(platform.content, "demo/items/s-summit-night/photo.bin").writeBytes(Random.nextBytes(40000))
        val list = browse()
        File(platform.content, "demo/items/s-glacier-walk").deleteRecursively() // gone after the app learned of it
        tapDownloadIcon(list, "Stories")
        // Registered after the tap but before the collection screen is built, so the first copy
        // sees 100000 free blocks, which at 4096 bytes each is 409600000 bytes.
        ShadowStatFs.registerStats(app.filesDir.absolutePath, 100000, 100000, 100000) // room to spare
        val stories = next()
        // the panel's watchdog (every 10 s) finds the stalled copy and, as it failed, offers Retry
        waitFor({ panelText(stories) }, 35000) { panelText(stories)?.contains(app.getString(R.string.error_download)) == true }
        ShadowStatFs.registerStats(app.filesDir.absolutePath, 100, 1, 1) // one free block of 4 KB
        // Retry now runs with only 4096 free bytes, so the panel must report lack of space, and
        // the collection must stay not offline.
        tap(stories, app.getString(R.string.retry_button))
        waitFor({ panelText(stories) }) { panelText(stories)?.contains("Not enough free space") == true }
        assertTrue(!isOffline("stories"))
    }

    @Test
    fun theProgressPanelRetriesNothingOnceDoneOrWhileRetryShowsAndGoesOnWhileTheRestFits() {
        val list = browse() as AppCompatActivity // a retry here would start the root's offline copy
        // Each panel is added straight into the list's content frame and committed at once, so its
        // view exists before the test calls into it.
        fun add(args: Bundle?) = TWXDownloadProgressFragment().also { it.arguments = args
            list.supportFragmentManager.beginTransaction().add(R.id.content_frame, it).commitNow() }
        val retry = app.getString(R.string.retry_button)
        // A panel whose button text is Retry represents a failed copy.
        val failed = add(Bundle().apply { putString(TWXDownloadProgressFragment.BUTTON_TEXT, retry) })
        // A second panel is marked complete; neither panel may start a copy on a watchdog tick.
        add(null).setCompleteProgressBar()
        idleUntil(25000) { false } // two watchdog ticks
        assertTrue(retry in texts(failed.requireView()))
        // File.listFiles returns null when the folder does not exist, so null shows that no copy
        // of the guide item was written.
        assertNull("no copy started", File(app.filesDir, "demo/i-guide").listFiles())
        // 80 of 100 KB are in when free space drops to 32 KB: the 20 KB left fit
        val half = add(Bundle().apply { putLong("totalSizeToDownload", 102400) })
        val zips = mapOf("a" to 102400L)
        // The size map gives item a the same 102400 bytes as totalSizeToDownload.
        half.setDefaultOfflineFileSizeProgress(zips)
        ShadowStatFs.registerStats(app.filesDir.absolutePath, 100, 100, 100)
        // At this update 100 blocks of 4096 bytes, or 409600 bytes, are free.
        half.onArticleDownloadedUpdateProgress(2, "a", "offline_x_a", 80, zips, emptyMap())
        ShadowStatFs.registerStats(app.filesDir.absolutePath, 100, 8, 8)
        // Free space is now 8 × 4096 = 32768 bytes, while 102400 − 81920 = 20480 bytes remain, so
        // the copy must go on and the bar must reach 90.
        half.onArticleDownloadedUpdateProgress(2, "a", "offline_x_a", 90, zips, emptyMap())
        assertEquals(90, half.valueProgressBar)
        list.supportFragmentManager.beginTransaction().remove(half).commitNow()
    }

    @Test
    fun aPdfLinkOpensInTheViewerAndOneTheServerLacksShowsAnError() {
        val list = browse() as TWXBrowseCollectionActivity
        // Builds a link to a file under the guide item's folder on the server and runs the
        // navigator from the list screen.
        fun open(name: String) = TWXUrlNavigator("${platform.url}files/demo/items/i-guide/$name", list, list.launcher, list.project!!, list.collection).start()
        open("guide.pdf")
        // A first screen opens before the viewer, and only the second one is checked.
        next()
        assertTrue(next() is TWXPdfViewerActivity)
        open("gone.pdf")
        val screen = next()
        // For a file the server lacks, the opened screen finishes itself and shows the PDF error
        // toast instead of starting a viewer.
        assertTrue(idleUntil { screen.isFinishing })
        assertEquals(app.getString(R.string.pdf_error), ShadowToast.getTextOfLatestToast())
        assertNull("no viewer", shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aPdfItemDownloadsAndOpensInTheViewerThenOpensAtOnceFromDisk() {
        val list = browse()
        tap(list, "Hut guide (PDF)")
        next()
        val viewer = next()
        assertTrue(viewer is TWXPdfViewerActivity)
        // The viewer receives the downloaded file's location in the "path" extra.
        assertTrue(viewer.intent.getStringExtra("path")!!.endsWith("guide.pdf"))
        viewer.finish()
        // After the server stops, the item still reaches the viewer, which shows that the PDF was
        // kept on disk.
        platform.stop()
        tap(list, "Hut guide (PDF)")
        next()
        assertEquals(TWXPdfViewerActivity::class.java.name, next().javaClass.name)
    }

    @Test
    fun aPaidPdfItemThatIsNotBoughtOpensThePaywallInstead() {
        // Marking the guide as paid, with a product id, before browse() makes a tap on it lead to
        // the paywall.
        edit("content_items.json", "i-guide") { put("is_free", false); put("product_identifier", "com.demo.guide") }
        tap(browse(), "Hut guide (PDF)")
        next()
        val paywall = next()
        assertEquals("paywall", paywall.intent.getStringExtra("screen"))
        assertEquals(1, paywall.intent.getIntExtra("paywall_type", 0))
        // One idle second gives any download that might start time to write files before the
        // folder is checked.
        idleUntil(1000) { false }
        assertNull("nothing downloaded", File(app.filesDir, "demo/i-guide").listFiles())
    }
}
