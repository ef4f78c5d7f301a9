/*
 * Robolectric tests that launch the app through the manifest's launcher intent and follow the
 * start screen to the root collection list. They cover pull-to-refresh and the reload button after
 * edits to the served content files, and the error and offline paths of the start screen. Each
 * test creates its own Platform, edits files under its content folder to change what the app
 * receives, and tearDown stops it. The static projectId is set back to "demo" around every test.
 */
package com.allalin.articlelibrary

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ActionMenuView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.loading.TWXStartActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Nullable, so tearDown only stops a platform that a test created.
     */
    private var platform: Platform? = null

    @Before
    fun setUp() {
        // projectId is process-wide; setting it here and in tearDown keeps a test that switches to
        // another id from leaking into the next one.
        TWXReaderSettings.projectId = "demo"
    }

    @After
    fun tearDown() {
        platform?.stop()
        TWXReaderSettings.projectId = "demo"
    }

    /** Starts the manifest's launcher activity as the system would. */
    private fun launch(): Activity {
        // The launch intent comes from the manifest, so this assertion checks which activity is
        // the launcher.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(TWXStartActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(TWXStartActivity::class.java, intent).setup().get()
    }

    private fun shown(a: Activity) = layOut(a).let { texts(a.window.decorView) }

    /**
     * Waits with idleUntil instead of checking once, since the screen fills asynchronously; the
     * failure message lists what is shown at that point.
     */
    private fun assertShows(a: Activity, text: String) =
        assertTrue("'$text' not in ${shown(a)}", idleUntil { shown(a).any { it.contains(text) } })

    /** Launches the app; returns the root collection screen once it lists the first item. */
    private fun openRoot(first: String = "Alpine huts"): Activity {
        val start = launch()
        // If no next screen was started, the failure lists the texts of the start screen, such as
        // its error message.
        val root = startNext() ?: error("nothing opened; start screen shows ${shown(start)}")
        // The start screen finishes once it hands over to the collection.
        assertTrue(start.isFinishing)
        assertShows(root, first)
        return root
    }

    /**
     * Searches depth-first, the view itself first, and returns the first match.
     */
    private fun <T : View> View.find(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
        else -> null
    }

    @Test
    fun launcherOpensTheRootCollectionAndListsItsItems() {
        platform = Platform()
        val root = openRoot()
        assertTrue(root is TWXBrowseCollectionActivity)
        assertTrue(root.application is com.allalin.articlelibrary.ui.TWXReaderApplication)
        assertEquals("root", root.intent.getParcelableExtra<TWXCollection>("collection")!!.id)
        val bar = (root as AppCompatActivity).supportActionBar!!
        assertEquals("Demo Library", bar.title.toString())
        // The home-as-up bit is clear, so the root screen has no back arrow.
        assertEquals(0, bar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        val texts = shown(root)
        // Articles, the PDF and link items and the sub-collections all appear as cells of the root
        // list.
        for (title in listOf("Alpine huts", "Glacier walk", "Hut guide (PDF)", "Example website", "Stories", "Premium reports"))
            assertTrue("$title not in $texts", texts.contains(title))
        assertTrue(texts.contains("Where to sleep above 2000 m"))
    }

    @Test
    fun pullToRefreshAndTheReloadButtonShowAChangeMadeOnTheServer() {
        platform = Platform()
        val content = File(platform!!.content, "demo")
        // a project without the hamburger menu has the reload button in its toolbar
        File(content, "project.json").run { writeText(readText().replace("\"use_hamburger_menu\": true", "\"use_hamburger_menu\": false")) }
        // The project.json edit above takes effect because it is made before this launch.
        val root = openRoot()
        val items = File(content, "content_items.json")
        // Changed only after the list is shown, so the new title can only arrive through a
        // refresh.
        items.writeText(items.readText().replace("Alpine huts", "Mountain huts"))
        val swipe = root.window.decorView.find(SwipeRefreshLayout::class.java)!!
        pull(swipe)
        assertShows(root, "Mountain huts")
        // The refresh indicator must also stop once the new data is in.
        assertTrue(idleUntil { !swipe.isRefreshing })

        items.writeText(items.readText().replace("Mountain huts", "Valley huts"))
        val menu = root.window.decorView.find(ActionMenuView::class.java)!!.menu
        assertTrue(menu.findItem(TWXActivityKit.ID_RELOAD)!!.isVisible)
        menu.performIdentifierAction(TWXActivityKit.ID_RELOAD, 0)
        // the reload screen fetches the project and answers MESSAGE 9
        val request = shadowOf(root).nextStartedActivityForResult
        // the app's list of started screens keeps its own copy of that start: drop it, or a later startNext could take it
        shadowOf(app).clearNextStartedActivities()
        // Robolectric records the start without running it, so the reload screen is built by hand
        // from the recorded intent.
        val reload = Robolectric.buildActivity(TWXStartActivity::class.java, request.intent).setup().get()
        assertTrue(idleUntil { reload.isFinishing })
        assertEquals(9, shadowOf(reload).resultIntent.getIntExtra(TWXActivityKit.EXTRA_MESSAGE, 0))
        // Its result is handed back to the root screen the way it would arrive from the system.
        shadowOf(root).receiveResult(request.intent, shadowOf(reload).resultCode, shadowOf(reload).resultIntent)
        assertShows(root, "Valley huts")
        assertFalse(shown(root).contains("Mountain huts"))

        // the project is gone from the server: the next refresh ends on the error screen with the server's message
        assertTrue(content.renameTo(File(content.parentFile, "gone")))
        pull(swipe)
        val error = startNext()!!
        assertTrue(error is TWXStartActivity)
        assertShows(error, "Invalid app key")
        // The root screen finishes when the error screen takes over.
        assertTrue(root.isFinishing)
    }

    /** What a pull on the list does (the listener the screen set). */
    private fun pull(swipe: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    @Test
    fun unknownProjectEndsOnTheErrorScreen_aStoredProjectOpensWithTheServerStopped() {
        platform = Platform()
        TWXReaderSettings.projectId = "nobody"
        val failed = launch()
        assertShows(failed, "Invalid app key")
        // No screen follows the failed start; the error stays on the start screen.
        assertNull(shadowOf(app).nextStartedActivity)
        // The server answered, so this error offers no retry.
        assertFalse(shown(failed).contains(app.getString(R.string.retry_button)))

        TWXReaderSettings.projectId = "demo"
        // A first successful open stores the demo project on the device.
        openRoot()
        platform!!.stop()
        // With the platform stopped, the stored project still opens to the root list.
        assertTrue(openRoot() is TWXBrowseCollectionActivity)
        // nothing stored and no server: the failure shows with a retry
        TWXReaderSettings.projectId = "other"
        val offline = launch()
        assertShows(offline, app.getString(R.string.retry_button))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
