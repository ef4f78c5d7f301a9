/*
 * Robolectric tests that start the app from its launch screen and check the root browse list, the
 * hamburger drawer, search, screens opened without their data, and the empty-list and error-banner
 * states. Drive holds the steps they share. root launches the start screen, moves to the browse
 * list it opens and waits until the row "Alpine huts" is laid out. cell and lists walk the view
 * tree for shown RecyclerViews, and tap clicks a row and returns the Intent that click queued,
 * which the tests inspect rather than launch. Each test gets its own Platform, which tearDown
 * stops, and every step idles the main looper so posted work runs before the checks.
 */
package com.allalin.articlelibrary

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.collection.search.TWXSearchActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.activities.loading.TWXStartActivity
import com.allalin.articlelibrary.ui.activities.pdf.TWXPDFDownloadProgressActivity
import com.allalin.articlelibrary.ui.activities.webbrowser.TWXWebBrowserViewController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Drives the app's screens as a user would (shared by CollectionScreenTest and LinkRoutesTest). */
internal object Drive {
    /**
     * A getter, so it is read again on every access and returns the application of the test that
     * is running.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /** Starts the app and returns its root list once the rows are drawn. */
    fun root(): TWXBrowseCollectionActivity {
        TWXUrlNavigator.cleanHistoryBack()
        // setup() runs create, start and resume, so the start screen does its work and queues the
        // screen that comes next.
        Robolectric.buildActivity(TWXStartActivity::class.java).setup()
        // The wait ends only once layOut has placed a row showing "Alpine huts"; a root list
        // without that row keeps this waiting until idleUntil gives up.
        return (startNext() as TWXBrowseCollectionActivity).also { a -> idleUntil { layOut(a); cell(a, "Alpine huts") != null } }
    }

    /**
     * A RecyclerView that is not shown is dropped without searching below it, so cell never
     * matches rows the user can't see.
     */
    fun lists(v: View): List<RecyclerView> = when (v) {
        is RecyclerView -> if (v.isShown) listOf(v) else emptyList()
        is ViewGroup -> (0 until v.childCount).flatMap { lists(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Depth-first, checking a view before its children, and returns the first view of type cls
     * that passes pick. pick accepts anything by default, so find(v, Button::class.java) gives the
     * first Button in tree order.
     */
    fun <T : View> find(v: View, cls: Class<T>, pick: (T) -> Boolean = { true }): T? = when {
        cls.isInstance(v) && pick(cls.cast(v)!!) -> cls.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), cls, pick) }
        else -> null
    }

    /** The visible row showing [title], or null. */
    fun cell(a: Activity, title: String): View? {
        // Lays out the window first so the current rows are children of their lists, then returns
        // the first child, across all shown lists, whose texts contain title.
        layOut(a)
        return lists(a.window.decorView).firstNotNullOfOrNull { rv -> (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { title in texts(it) } }
    }

    /** The intent of the next screen started (by tap, link or button), without creating it. */
    fun started(timeoutMs: Long = 5000): Intent? {
        var next: Intent? = null
        // Robolectric's nextStartedActivity removes the intent it returns, so each call consumes
        // one start and the next call waits for a later one; null when nothing starts within
        // timeoutMs.
        idleUntil(timeoutMs) { next = shadowOf(app).nextStartedActivity; next != null }
        return next
    }

    fun tap(a: Activity, title: String): Intent? {
        // Throws if no shown row has this title; otherwise returns the started intent, or null on
        // timeout.
        cell(a, title)!!.performClick()
        return started()
    }

    /**
     * Creates, starts and resumes cls with intent, for a screen that tap only reported.
     */
    fun <T : Activity> open(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** Hands [child]'s result to [parent], as Android does when the child finishes. */
    fun result(parent: Activity, child: Activity) {
        // Only a finishing child has set the result handed over below.
        assertTrue(child.isFinishing)
        // receiveResult calls the parent's onActivityResult with the child's intent, result code
        // and result data. The idleUntil with a condition that never holds just runs the looper
        // for a second, so the parent's follow-up work is done before the caller checks it.
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        idleUntil(1000) { false }
    }

    /** Presses the hamburger button (menu item 6) and lets the drawer finish sliding. */
    fun hamburger(a: Activity) {
        // Calls onOptionsItemSelected directly; no toolbar view is clicked.
        a.onOptionsItemSelected(RoboMenuItem(6))
        settle(a)
    }

    /** Runs frames for a second: the drawer slides as the window draws. */
    fun settle(a: Activity) {
        // The bitmap is only a drawing target; drawing the decor view is what moves the drawer on
        // each frame.
        val canvas = Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888))
        // 20 steps of 50 ms make the second: each step idles the main looper, lays out and draws.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); layOut(a); a.window.decorView.draw(canvas) }
    }

    /** Like idleUntil, but the app's clock moves on too (for delayed posts such as the search's debounce). */
    fun until(ms: Long = 10000, cond: () -> Boolean) = idleUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); cond() }

    fun dialogText(): List<String> {
        // Empty when no dialog has been shown yet or the latest one is no longer showing.
        val d: Dialog = ShadowDialog.getLatestDialog() ?: return emptyList()
        return if (d.isShowing) texts(d.window!!.decorView) else emptyList()
    }

    /**
     * These read the "collection" and "contentItem" parcelable extras; a null intent gives null.
     */
    fun collection(i: Intent?): TWXCollection? = i?.getParcelableExtra("collection")
    fun item(i: Intent?): TWXContentItem? = i?.getParcelableExtra("contentItem")
    /**
     * -1 when the result intent lacks the extra, null when the activity has no result intent.
     */
    fun message(a: Activity) = shadowOf(a).resultIntent?.getIntExtra("com.allalin.twixlreader.MESSAGE", -1)
}

@RunWith(RobolectricTestRunner::class)
class CollectionScreenTest {
    /**
     * JUnit makes a new instance per test, so each test has its own Platform.
     */
    private val platform = Platform()

    @After
    fun tearDown() = platform.stop()

    @Test
    fun rootListShowsEveryItemAndTapsOpenItsScreen() {
        val a = Drive.root()
        val shown = texts(a.window.decorView)
        // Every root item's text must be on screen, including a line that is not a title.
        for (t in listOf("Alpine huts", "Where to sleep above 2000 m", "Glacier walk", "Hut guide (PDF)", "Example website", "Stories", "Premium reports", "Members area"))
            assertTrue(t, t in shown)
        // The first row must also hold an image.
        assertTrue(Drive.find(Drive.cell(a, "Alpine huts")!!, ImageView::class.java) != null)

        // Each tap consumes the intent it started, so every assert below looks at one screen only;
        // nothing is launched.
        val article = Drive.tap(a, "Alpine huts")!!
        assertEquals(TWXDetailCollectionActivity::class.java.name, article.component!!.className)
        assertEquals("i-alpine-huts", Drive.item(article)!!.id)
        assertEquals(TWXPDFDownloadProgressActivity::class.java.name, Drive.tap(a, "Hut guide (PDF)")!!.component!!.className)
        val web = Drive.tap(a, "Example website")!!
        assertEquals(TWXWebBrowserViewController::class.java.name, web.component!!.className)
        assertEquals("https://example.org/", web.getStringExtra("url"))
        // A collection item may open as another browse list.
        val paid = Drive.tap(a, "Premium reports")!!
        assertEquals(TWXBrowseCollectionActivity::class.java.name, paid.component!!.className)
        assertEquals("premium", Drive.collection(paid)!!.id)
        val stories = Drive.tap(a, "Stories")!! // opens as "detail"
        assertEquals(TWXDetailCollectionActivity::class.java.name, stories.component!!.className)
        assertEquals("stories", Drive.collection(stories)!!.id)
    }

    @Test
    fun hamburgerMenuOpensClosesAndItsItemsAct() {
        val a = Drive.root()
        val drawer = Drive.find(a.window.decorView, DrawerLayout::class.java)!!
        // The same menu item opens and closes the drawer.
        fun toggle() = Drive.hamburger(a)
        toggle()
        assertTrue(drawer.isDrawerOpen(a.findViewById<View>(R.id.hamburger_container)))
        // cell only searches shown lists, so finding these rows shows the drawer's list is
        // visible.
        listOf("Search the Alps", "Library", "Settings", "Reload").forEach { assertTrue(it, Drive.cell(a, it) != null) }
        toggle()
        assertFalse(drawer.isDrawerOpen(a.findViewById<View>(R.id.hamburger_container)))

        toggle()
        val settings = Drive.tap(a, "Settings")!!
        assertEquals("settings", settings.getStringExtra("screen"))
        // Tapping an item closes the drawer; settle gives it the second it needs to slide shut
        // before the check.
        Drive.settle(a)
        assertFalse(drawer.isDrawerOpen(a.findViewById<View>(R.id.hamburger_container)))
        // The drawer is reopened before each tap, since the tap before closed it.
        toggle()
        val reload = Drive.tap(a, "Reload")!!
        assertEquals(TWXStartActivity::class.java.name, reload.component!!.className)
        assertTrue(reload.getBooleanExtra("reload", false))
        toggle()
        assertEquals("library", Drive.tap(a, "Library")!!.getStringExtra("screen"))
    }

    @Test
    fun searchListsTextHitsNothingFoundForAKeyAndNothingForOneLetter() {
        val a = Drive.root()
        Drive.hamburger(a)
        val intent = Drive.tap(a, "Search the Alps")!!
        // The drawer's search item passes its query as the "searchQuery" extra, and the search
        // screen is then opened from that same intent.
        assertEquals("alps", intent.getStringExtra("searchQuery"))
        val search = Drive.open(TWXSearchActivity::class.java, intent)
        assertTrue(Drive.until { Drive.cell(search, "Search the Alps") != null })

        val field = Drive.find(search.window.decorView, EditText::class.java)!!
        field.setText("glacier")
        // One query matches two items here, "Glacier walk: the story" and "Glacier walk".
        assertTrue(Drive.until { Drive.cell(search, "Glacier walk: the story") != null })
        assertTrue(Drive.cell(search, "Glacier walk") != null)
        assertEquals(TWXDetailCollectionActivity::class.java.name, Drive.tap(search, "Glacier walk: the story")!!.component!!.className)

        field.setText("sunrise") // in one item's subtitle
        assertTrue(Drive.until { Drive.cell(search, "Summit night") != null })
        // The earlier hit is gone, so a new query replaces the list rather than adding to it.
        assertTrue(Drive.cell(search, "Glacier walk") == null)
        field.setText("subtitle") // a key of the texts, in no item
        val nothing = search.getString(R.string.contentitems_nothing_found)
        assertTrue(Drive.until { nothing in texts(search.window.decorView) })
        field.setText("g")
        // Lets two seconds of the app's clock pass with no condition, so any delayed search has
        // run. A one-letter query must then leave every list empty and show no nothing-found text.
        Drive.until(2000) { false }
        assertTrue(Drive.lists(search.window.decorView).all { it.childCount == 0 })
        assertFalse(nothing in texts(search.window.decorView))
    }

    @Test
    fun screensOpenedWithoutTheirProjectOrCollectionStayUp() {
        val root = Drive.root()
        // The collection comes from the intent that tapping "Premium reports" started, and is
        // marked offline before the list is opened with it directly.
        val offline = Drive.collection(Drive.tap(root, "Premium reports"))!!.apply { isOffline = true }
        val list = Drive.open(TWXBrowseCollectionActivity::class.java, Intent(Drive.app, TWXBrowseCollectionActivity::class.java).putExtra("collection", offline))
        assertFalse(list.isFinishing) // resumed without a project
        // Only created, with no extras. The screen must already be finishing, and back press and
        // state saving on it must still complete without throwing.
        val pager = Robolectric.buildActivity(TWXDetailCollectionActivity::class.java, Intent(Drive.app, TWXDetailCollectionActivity::class.java)).create()
        assertTrue(pager.get().isFinishing)
        pager.get().onBackPressed()
        pager.saveInstanceState(Bundle())
    }

    @Test
    fun emptyCollectionReloadsAndErrorBannerHides() {
        val items = File(platform.content, "demo/content_items.json")
        // Moves every root item to another collection by rewriting the JSON, so the root list is
        // empty. The match is literal, one space after the colon included, so differently spaced
        // JSON would be left unchanged.
        items.writeText(items.readText().replace("\"collection_id\": \"root\"", "\"collection_id\": \"elsewhere\""))
        // Launched by hand rather than through Drive.root, whose wait for the "Alpine huts" row
        // could not succeed with an empty list.
        Robolectric.buildActivity(TWXStartActivity::class.java).setup()
        val a = startNext() as TWXBrowseCollectionActivity
        val nothing = a.getString(R.string.error_view_nothing_here)
        assertTrue(idleUntil { layOut(a); nothing in texts(a.window.decorView) })
        // Picks the shown retry button by its text; its click must start a screen with reload set
        // to true.
        Drive.find(a.window.decorView, Button::class.java) { it.isShown && it.text == a.getString(R.string.retry_button) }!!.performClick()
        assertTrue(Drive.started()!!.getBooleanExtra("reload", false))

        // The banner must show the message on a red background after half a second, and must hide
        // by itself within eight seconds.
        a.displayError("Boom")
        idleUntil(500) { false }
        val banner = a.findViewById<View>(R.id.info_container)
        assertTrue(banner.isShown && "Boom" in texts(banner))
        assertEquals(Color.RED, (banner.background as ColorDrawable).color)
        assertTrue(idleUntil(8000) { !banner.isShown })
    }
}
