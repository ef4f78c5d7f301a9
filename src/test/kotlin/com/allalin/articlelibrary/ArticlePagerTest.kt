/*
 * Drives the article reader the way a user would. ReaderSteps opens the root list from the start
 * screen, taps cells, and feeds links to the current page's web view as if they were tapped. It
 * then waits on the looper until titles and loaded files match. Each test resets process-wide
 * state with freshProcess and starts a new Platform whose content files it may edit first. The
 * tests cover loading views during a download and after a rotation, swipes and tp- links, the TOC
 * drawer, sharing and toolbar links, page scripts, and a failed download.
 */
package com.allalin.articlelibrary

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager2.widget.ViewPager2
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.activities.loading.TWXStartActivity
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageArticle
import com.allalin.pageslibrary.views.webview.TWXWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import android.os.Looper
import android.graphics.Bitmap
import android.graphics.Canvas
import com.allalin.articlelibrary.ReaderSteps.all
import com.allalin.articlelibrary.ReaderSteps.assertShows
import com.allalin.articlelibrary.ReaderSteps.drawerOpen
import com.allalin.articlelibrary.ReaderSteps.link
import com.allalin.articlelibrary.ReaderSteps.openFromRoot
import com.allalin.articlelibrary.ReaderSteps.tap
import com.allalin.articlelibrary.ReaderSteps.web

/** Steps through the reader screens as a user would (shared with DownloadTest). */
internal object ReaderSteps {
    /** What a new app process starts with: no database instance, download subscribers or offline flags of earlier tests. */
    fun freshProcess() {
        // Closes the shared database instance so the next open starts anew.
        TWXDatabase.closeInstance()
        // Drops subscribers left over from an earlier test, such as the recorder in the loading
        // test.
        TWXDownloadSubscribe.subscribers().forEach { TWXDownloadSubscribe.remove(it) }
        TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber("stories")
        TWXBaseCollectionActivity.isOnDemand = false
        // Clears the static progressFragmentButton field through reflection, using a null receiver
        // because the field is static.
        TWXBaseCollectionActivity::class.java.getDeclaredField("progressFragmentButton").apply { isAccessible = true }.set(null, null)
    }

    /** Every view below [v] that is a [T], depth-first. */
    fun views(v: View): List<View> = listOf(v) + (if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList())

    /**
     * reified lets the type filter use the real class at run time.
     */
    inline fun <reified T : View> all(v: View): List<T> = views(v).filterIsInstance<T>()

    /** Taps the shown text [text] (its clickable ancestor) once it is on screen. */
    fun tap(a: Activity, text: String) {
        var tv: TextView? = null
        assertTrue("no '$text' in ${texts(a.window.decorView)}", idleUntil {
            // Needs a shown TextView whose whole text equals text; layout runs on each round, so
            // cells added in the meantime count.
            layOut(a); tv = all<TextView>(a.window.decorView).firstOrNull { it.isShown && it.text.toString() == text }; tv != null
        })
        var v: View = tv!!
        // Climbs to the nearest ancestor with a click listener, since a list cell usually listens
        // on its row rather than on its title.
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
    }

    /** The app from its start: the root list, then a tap on the cell titled [title]; returns the screen it opens. */
    fun openFromRoot(title: String): Activity {
        // The built start screen hands over to the root list, which startNext returns.
        Robolectric.buildActivity(TWXStartActivity::class.java).setup()
        tap(startNext()!!, title)
        return startNext()!!.also { layOut(it) }
    }

    /** The web view of the pager's current page. */
    fun web(d: Activity): TWXWebView? {
        layOut(d)
        val pager = all<ViewPager2>(d.window.decorView).firstOrNull() ?: return null
        // ViewPager2 keeps fragments of neighbouring pages alive too, so the one at the pager's
        // current item is picked.
        val page = (d as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<TWXDetailPageArticle>()
            .firstOrNull { it.position == pager.currentItem } ?: return null
        return page.view?.let { all<TWXWebView>(it).firstOrNull() }
    }

    /** Waits until [cond] holds; the failure names [what] as it stands then. */
    fun waitFor(what: () -> Any?, timeoutMs: Long = 10000, cond: () -> Boolean) {
        val ok = idleUntil(timeoutMs, cond)
        // what is evaluated only after the wait, so the message shows the state at the moment of
        // failure.
        assertTrue("${what()}", ok)
    }

    /** Waits until the current page shows the file ending in [file] under the title [title]. */
    fun assertShows(d: Activity, title: String, file: String) =
        waitFor({ "want $title/$file, got ${(d as AppCompatActivity).supportActionBar?.title} ${web(d)?.let { shadowOf(it).lastLoadedUrl }}" }) {
            (d as AppCompatActivity).supportActionBar?.title?.toString() == title && web(d)?.let { shadowOf(it).lastLoadedUrl?.endsWith(file) } == true
        }

    /** Whether the drawer [panel] of [d] is fully open, after letting its slide run (it moves when drawn). */
    fun drawerOpen(d: Activity, panel: View): Boolean {
        // Advances the main looper's clock by 100 ms so the drawer animation can move on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        layOut(d)
        d.window.decorView.draw(Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)))
        return d.findViewById<DrawerLayout>(R.id.menu_drawer_layout).isDrawerOpen(panel)
    }

    /** A link tapped in the current page, as the WebView hands it over. */
    fun link(d: Activity, url: String) {
        val w = web(d)!!
        // Calls the client's String overload, so TWXWebView.route handles the URL as it would a
        // tapped link.
        @Suppress("DEPRECATION") shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, url)
        // A condition that never holds just runs the looper for 300 ms so the link's effects land;
        // the result is ignored.
        idleUntil(300) { false }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ArticlePagerTest {
    private lateinit var platform: Platform

    @Before fun start() {
        // Reset before the platform is created, so no state from an earlier test meets the new
        // content.
        ReaderSteps.freshProcess()
        platform = Platform()
    }

    @After fun stop() = platform.stop()

    @Test
    fun openingAnArticleShowsTheLoadingViewThenItsPage() {
        Robolectric.buildActivity(TWXStartActivity::class.java).setup()
        tap(startNext()!!, "Alpine huts")
        var intent: Intent? = null
        idleUntil { intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; intent != null }
        // Built but not yet set up, so the subscriber below is registered before the screen is
        // created.
        val screen = Robolectric.buildActivity(TWXDetailCollectionActivity::class.java, intent)
        val d = screen.get()
        val bars = ArrayList<String>() // the page's loading view as each download update arrives
        TWXDownloadSubscribe.subscribe(object : TWXDownloadSubscribe.TWXDownloaderSubscriber {
            override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {
                val bar = all<ProgressBar>(d.window.decorView).firstOrNull { it.id == R.id.progress_bar && it.isShown }
                // Each entry holds the update's stage and whether a shown progress bar was present
                // at that moment.
                bars.add("${update.stage}:${bar != null}")
            }
            override fun onDownloadOfflineComplete(downloadId: String) {}
            override fun onDownloadFailed(update: TWXArticleUpdate) {}
        })
        screen.setup()
        assertShows(d, "Alpine huts", "index.html")
        // The last update is stage 4 with the bar shown, stage 2 was seen, and the bar was on
        // screen for every update.
        assertTrue("loading view and bar while downloading: $bars", bars.last() == "4:true" && "2:true" in bars && bars.all { it.endsWith("true") })
        assertTrue(File(shadowOf(web(d)!!).lastLoadedUrl.removePrefix("file://")).readText().contains("Huts are open"))
    }

    @Test
    fun aPageStillLoadingShowsItsLoadingViewAgainAfterARotation() = ServerSocket(0).use { hole -> // answers nothing: the download stays at its start
        File(platform.content, "demo/items/i-alpine-huts").deleteRecursively()
        // The local copy was just removed, so the item must be downloaded, and this entry now
        // points at the silent port.
        val items = File(platform.content, "demo/content_items.json")
        // Adds content_url_string to the alpine-huts entry by rewriting its name field.
        items.writeText(items.readText().replace("\"name\": \"alpine-huts\",", "\"name\": \"alpine-huts\", \"content_url_string\": \"http://localhost:${hole.localPort}/huts.zip\","))
        Robolectric.buildActivity(TWXStartActivity::class.java).setup()
        tap(startNext()!!, "Alpine huts")
        var intent: Intent? = null
        idleUntil { intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; intent != null }
        val screen = Robolectric.buildActivity(TWXDetailCollectionActivity::class.java, intent).setup()
        // True once a shown progress bar with the loading id appears; screen.get() is read on
        // every call because recreate swaps the activity.
        fun loading() = idleUntil { layOut(screen.get()); all<ProgressBar>(screen.get().window.decorView).any { it.id == R.id.progress_bar && it.isShown } }
        assertTrue(loading())
        // recreate destroys and rebuilds the activity, as a rotation does.
        screen.recreate()
        assertTrue("the retained page shows its loading view in the new screen", loading())
    }

    @Test
    fun swipesAndArticleLinksMoveThePagerAndTheTitleFollows() {
        val d = openFromRoot("Alpine huts")
        assertShows(d, "Alpine huts", "index.html")
        val pager = all<ViewPager2>(d.window.decorView).first()
        assertEquals("pdf and link items are not pages", 2, pager.adapter!!.itemCount)
        // A negative drag moves forward to the next page, and a positive one moves back.
        pager.beginFakeDrag(); pager.fakeDragBy(-500f); pager.endFakeDrag()
        assertShows(d, "Glacier walk", "index.html")
        pager.beginFakeDrag(); pager.fakeDragBy(500f); pager.endFakeDrag()
        assertShows(d, "Alpine huts", "index.html")
        // Each tp- article link moves the pager, and the title follows.
        link(d, "tp-next-article://"); assertShows(d, "Glacier walk", "index.html")
        link(d, "tp-previous-article://"); assertShows(d, "Alpine huts", "index.html")
        link(d, "tp-last-article://"); assertShows(d, "Glacier walk", "index.html")
        link(d, "tp-first-article://"); assertShows(d, "Alpine huts", "index.html")
    }

    @Test
    fun pageLinksMoveWithinTheArticleTheCollectionAndToOtherCollections() {
        val d = openFromRoot("Glacier walk")
        assertShows(d, "Glacier walk", "index.html")
        link(d, "tp-next-page://"); assertShows(d, "Glacier walk", "page2.html")
        // A collection link to an item of the shown collection moves this pager; with a page
        // number it opens that page's file.
        link(d, "tp-collection://root/alpine-huts"); assertShows(d, "Alpine huts", "index.html")
        link(d, "tp-collection://root/glacier-walk/3"); assertShows(d, "Glacier walk", "page3.html")
        // An item in another collection opens a new detail screen instead.
        link(d, "tp-collection://stories/glacier-walk")
        val story = startNext()!!
        assertTrue(story is TWXDetailCollectionActivity)
        layOut(story)
        assertShows(story, "Glacier walk: the story", "index.html")
    }

    @Test
    fun tocOpensTheDrawerAPickMovesAndBackClosesItBeforeLeaving() {
        val d = openFromRoot("Alpine huts")
        assertShows(d, "Alpine huts", "index.html")
        val toc = d.findViewById<View>(R.id.hamburger_container)
        // Waits for options menu item 2, which the test clicks to open the TOC.
        assertTrue("TOC button", idleUntil { shadowOf(d).optionsMenu?.findItem(2) != null })
        shadowOf(d).clickMenuItem(2)
        assertTrue("TOC open", idleUntil { drawerOpen(d, toc) })
        tap(d, "GLACIER WALK") // the item style's TOC title
        assertShows(d, "Glacier walk", "index.html")
        assertTrue("TOC closed after the pick", idleUntil { !drawerOpen(d, toc) })
        shadowOf(d).clickMenuItem(2)
        assertTrue(idleUntil { drawerOpen(d, toc) })
        // With the drawer open, back only closes it; the second back leaves the screen.
        d.onBackPressed()
        assertTrue("back closes the TOC", idleUntil { !drawerOpen(d, toc) })
        assertFalse(d.isFinishing)
        d.onBackPressed()
        assertTrue(d.isFinishing)
    }

    @Test
    fun shareToolbarLinksAndPageScripts() {
        val items = File(platform.content, "demo/content_items.json")
        // Adds article_url and sharing_text to the alpine-huts entry before the app reads it.
        items.writeText(items.readText().replace("\"name\": \"alpine-huts\",", "\"name\": \"alpine-huts\", \"article_url\": \"https://example.org/huts\", \"sharing_text\": \"Read this\","))
        val d = openFromRoot("Alpine huts") as AppCompatActivity
        assertShows(d, "Alpine huts", "index.html")
        assertTrue("share button", idleUntil { shadowOf(d).optionsMenu?.findItem(1) != null })
        shadowOf(d).clickMenuItem(1)
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is sharing_text, a newline, then article_url.
        assertEquals("Read this\nhttps://example.org/huts", send.getStringExtra(Intent.EXTRA_TEXT))

        // Each tp-toolbar link sets the action bar's visibility; toggle flips the shown bar back
        // to hidden.
        link(d, "tp-toolbar://hide"); assertFalse(d.supportActionBar!!.isShowing)
        link(d, "tp-toolbar://show"); assertTrue(d.supportActionBar!!.isShowing)
        link(d, "tp-toolbar://toggle"); assertFalse(d.supportActionBar!!.isShowing)

        val w = web(d)!!
        link(d, "tp-device-info://?callback=gotInfo")
        // The device-info answer is a call of the named callback with a JSON object that starts
        // with uuid.
        assertTrue(shadowOf(w).lastEvaluatedJavascript, shadowOf(w).lastEvaluatedJavascript?.startsWith("gotInfo({\"uuid\"") == true)
        link(d, "tp-set-custom-vars://?level=expert")
        link(d, "tp-get-custom-vars://?callback=gotVars")
        // Variables stored by the set link come back as JSON through the callback named in the get
        // link.
        assertEquals("gotVars({\"level\":\"expert\"})", shadowOf(w).lastEvaluatedJavascript)
    }

    @Test
    fun aFailedDownloadShowsTheErrorWithReportAProblem() {
        // Without the local files the page's download fails, and the page shows the error view.
        File(platform.content, "demo/items/i-alpine-huts").deleteRecursively()
        val d = openFromRoot("Alpine huts")
        tap(d, d.getString(R.string.report_a_problem_report_button_title))
        val report = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The report button starts a screen whose "screen" extra is "report".
        assertEquals("report", report.getStringExtra("screen"))
    }
}
