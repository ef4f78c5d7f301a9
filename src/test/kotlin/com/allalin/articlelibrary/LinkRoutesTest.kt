/*
 * Checks how links and gated collections route through the reader app: paywall and sign-in
 * dialogs, link schemes that close collection screens with result messages, and links that open
 * browsers, mail, the dialer, other screens and dialogs. Screens are driven by hand with Drive. An
 * intent taken from a tap or from a started activity is built into an activity with Drive.open,
 * and a closing screen's result is handed back to its caller with Drive.result, so each test
 * follows the order Android would use. Links go through TWXUrlNavigator.start(), whose Boolean
 * tells whether the link was handled.
 */
package com.allalin.articlelibrary

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.collection.search.TWXSearchActivity
import com.allalin.articlelibrary.ui.activities.dialog.TWXDialogActivity
import com.allalin.articlelibrary.ui.activities.loading.TWXStartActivity
import com.allalin.articlelibrary.ui.activities.webbrowser.TWXWebBrowserViewController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class LinkRoutesTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own Platform, which is
     * stopped after that test.
     */
    private val platform = Platform()

    @After
    fun tearDown() = platform.stop()

    /**
     * Returns start()'s Boolean, which tests assert on to tell handled links from refused ones.
     */
    private fun link(a: TWXBrowseCollectionActivity, url: String) =
        TWXUrlNavigator(url, a, a.launcher, a.project!!, a.collection).start()

    /**
     * Only a shown button whose text equals the string resource counts, and !! fails the test when
     * none matches.
     */
    private fun button(a: Activity, label: Int) =
        Drive.find(a.window.decorView, Button::class.java) { it.isShown && it.text == a.getString(label) }!!

    /** Opens the collection behind the root row [title] and returns it with the dialog it opened (paywall). */
    private fun openGated(root: TWXBrowseCollectionActivity, title: String): Pair<TWXBrowseCollectionActivity, Intent?> {
        // Drive.tap gives the intent that the row starts; Drive.started then takes the next intent
        // the gated collection starts as it opens, which is the paywall dialog or null.
        val gated = Drive.open(TWXBrowseCollectionActivity::class.java, Drive.tap(root, title)!!)
        return gated to Drive.started()
    }

    /** Lets the start screen's project reload run and hands its result back. */
    private fun reload(a: TWXBrowseCollectionActivity, intent: Intent) {
        // Only a start intent flagged with the reload extra is accepted, so a wrong intent fails
        // here instead of loading nothing.
        assertTrue(intent.getBooleanExtra("reload", false))
        val start = Drive.open(TWXStartActivity::class.java, intent)
        assertTrue(idleUntil { start.isFinishing })
        // The finished start screen's result goes back to [a], which then shows the reloaded
        // content.
        Drive.result(a, start)
    }

    /** Fills in the sign-in form that [dialog] shows and sends it. */
    private fun signIn(dialog: Activity, user: String, password: String) {
        // The fields are picked by hint, and destructuring keeps the list's order, so u is the
        // user name field and p is the password field.
        val (u, p) = listOf(R.string.username, R.string.password).map { h ->
            Drive.find(dialog.window.decorView, EditText::class.java) { it.hint == dialog.getString(h) }!! }
        u.setText(user); p.setText(password)
        button(dialog, R.string.sign_in).performClick()
    }

    @Test
    fun paidCollectionOpensPaywallAndStaysShutWithoutPurchase() {
        val root = Drive.root()
        val (premium, paywall) = openGated(root, "Premium reports")
        assertEquals(TWXDialogActivity::class.java.name, paywall!!.component!!.className)
        assertEquals("paywall", paywall.getStringExtra("screen"))
        val pay = Drive.open(TWXDialogActivity::class.java, paywall)
        // The wait ends once price_unavailable is shown, and the product description must be there
        // as well.
        assertTrue(idleUntil { pay.getString(R.string.price_unavailable) in texts(pay.window.decorView) })
        assertTrue("All premium reports of the Demo Library." in texts(pay.window.decorView))
        button(pay, R.string.buy).performClick()
        // After Buy, a dialog text must be present and the paywall must stay open, because nothing
        // was bought.
        idleUntil(1000) { false }
        assertTrue(Drive.dialogText().isNotEmpty())
        assertFalse(pay.isFinishing) // nothing bought
        button(pay, R.string.close_button).performClick()
        Drive.result(premium, pay)
        // Message 3 in the paywall's result tells the gated collection that it closed without a
        // purchase, after which the collection finishes itself.
        assertEquals(3, Drive.message(pay)) // closed, not bought
        assertTrue(idleUntil { premium.isFinishing })
    }

    @Test
    fun signInOpensMembersWrongPasswordShowsErrorAndClearTokenSignsOut() {
        val root = Drive.root()
        val (members, paywall) = openGated(root, "Members area")
        val pay = Drive.open(TWXDialogActivity::class.java, paywall!!)
        button(pay, R.string.sign_in).performClick()
        // Half a second lets the sign-in form appear before its fields are searched.
        idleUntil(500) { false }
        signIn(pay, "reader", "wrong")
        assertTrue(idleUntil { "Wrong user name or password" in texts(pay.window.decorView) })
        assertFalse(pay.isFinishing)
        // The right password closes the dialog and starts a reload through the start screen, which
        // must run before the members' items show.
        signIn(pay, "reader", "alps2026")
        assertTrue(idleUntil { pay.isFinishing })
        Drive.result(members, pay)
        reload(members, Drive.started()!!)
        assertTrue(idleUntil { Drive.cell(members, "Members news") != null })
        assertFalse(members.isFinishing)
        assertEquals("demo-token-reader-2026", members.project!!.entitlementToken)

        // back returns to the root list
        members.onBackPressed()
        assertTrue(members.isFinishing)
        // Going back sets a result carrying REQUEST_CODE 10 and the collection list, and the root
        // must still show its rows once it receives that result.
        assertTrue(shadowOf(members).resultIntent.run { getIntExtra("REQUEST_CODE", 0) == 10 && hasExtra("COLLECTION_LIST") })
        Drive.result(root, members)
        assertTrue(Drive.cell(root, "Alpine huts") != null)

        // The clear-token link, run from the members screen, must empty the stored token.
        link(members, "tp-entitlements-clear-token://")
        assertTrue(idleUntil { members.project?.entitlementToken.isNullOrEmpty() })
    }

    @Test
    fun settingsSignInStoresTheToken() {
        val root = Drive.root()
        // The side menu must be opened before its Settings row can be tapped.
        Drive.hamburger(root)
        val settings = Drive.open(TWXDialogActivity::class.java, Drive.tap(root, "Settings")!!)
        button(settings, R.string.sign_in).performClick()
        idleUntil(500) { false }
        signIn(settings, "reader", "alps2026")
        assertTrue(idleUntil { settings.isFinishing })
        // The token is read from the database, not from the screen, so this proves it was stored.
        assertEquals("demo-token-reader-2026", query { it.projectsDao()!!.getProjectById("demo")?.entitlementToken })
    }

    @Test
    fun collectionRoutesCloseScreensWithTheirMessages() {
        val root = Drive.root()
        val stories = Drive.tap(root, "Stories")!!
        for ((url, message) in listOf("tp-history-back://" to 2, "tp-collection://root" to 5, "tp-collection://parent" to 2,
                "tp-navigate-up://2" to 8, "tp-store://show" to 5)) {
            // A fresh sub-collection is opened from the same Stories intent for every link,
            // because each link closes its screen.
            val sub = Drive.open(TWXBrowseCollectionActivity::class.java, stories)
            assertTrue(url, link(sub, url))
            assertTrue(url, idleUntil { sub.isFinishing })
            assertEquals(url, message, Drive.message(sub))
            if (message == 8) assertEquals(2, shadowOf(sub).resultIntent.getIntExtra("com.allalin.twixlreader.MESSAGE_NUMBERS_OF_BACK", 0))
        }
        // On the root the store link is still handled, but the root itself is not closed.
        assertTrue(link(root, "tp-store://show")) // the root stays
        assertFalse(root.isFinishing)
    }

    @Test
    fun linksOpenBrowserMailDialerAndScreens() {
        val a = Drive.root()
        link(a, "https://example.org/page")
        val web = Drive.started()!!
        assertEquals(TWXWebBrowserViewController::class.java.name, web.component!!.className)
        val browser = Drive.open(TWXWebBrowserViewController::class.java, web)
        // The browser screen loads the link's address in its WebView as soon as it opens.
        assertEquals("https://example.org/page", shadowOf(Drive.find(browser.window.decorView, WebView::class.java)!!).lastLoadedUrl)
        val menu = RoboMenu(browser)
        browser.onCreateOptionsMenu(menu)
        // shown() runs onPrepareOptionsMenu again and lists the visible item titles, so each check
        // sees the menu for the current loading state.
        fun shown(): List<String> { browser.onPrepareOptionsMenu(menu); return (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() } }
        browser.onStartLoading()
        assertEquals(listOf(a.getString(R.string.close_button)), shown()) // stop
        browser.onFinishedLoading()
        assertEquals(listOf(a.getString(R.string.reload_button)), shown()) // no history yet: no back/forward
        // a popup of the page (this browser has no content item) opens its address in a new browser
        val page = Drive.find(browser.window.decorView, WebView::class.java)!!
        // The message carries a WebViewTransport for onCreateWindow to fill with the popup's
        // WebView; a true result means the popup was accepted.
        val window = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = page.WebViewTransport() }
        assertTrue(shadowOf(page).webChromeClient.onCreateWindow(page, false, true, window))
        val popup = (window.obj as WebView.WebViewTransport).webView
        // When the popup starts loading, its address goes to a new browser screen's url extra.
        shadowOf(popup).webViewClient.onPageStarted(popup, "https://example.org/popup", null)
        assertEquals("https://example.org/popup", Drive.started()!!.getStringExtra("url"))

        // The tp-open-in-device-browser query makes the link leave the app as an ACTION_VIEW of
        // the full address.
        val device = "https://example.org/?tp-open-in-device-browser=1"
        link(a, device)
        assertEquals(Intent.ACTION_VIEW to device, Drive.started()!!.let { it.action to it.dataString })
        link(a, "mailto:info@example.org")
        assertEquals(Intent.ACTION_SENDTO, Drive.started()!!.action)
        link(a, "tel:+41271234567")
        assertEquals(Intent.ACTION_DIAL, Drive.started()!!.action)
        link(a, "tp-downloads://all")
        assertEquals("downloads", Drive.started()!!.getStringExtra("screen"))
        link(a, "tp-library://all")
        assertEquals("library", Drive.started()!!.getStringExtra("screen"))
        link(a, "tp-search://glacier")
        assertEquals(TWXSearchActivity::class.java.name, Drive.started()!!.component!!.className)

        // These links answer with dialogs; restore and register need idle time before their dialog
        // appears.
        link(a, "tp-appstore-rating://")
        assertTrue(a.getString(R.string.rate_title) in Drive.dialogText())
        link(a, "tp-restore-purchases://")
        assertTrue(idleUntil { a.getString(R.string.no_previous_purchases) in Drive.dialogText() })
        link(a, "tp-register-test-device://")
        assertTrue(idleUntil { a.getString(R.string.settings_register_test_device_done) in Drive.dialogText() })
        // An unknown scheme is refused, and the error dialog quotes the link.
        assertFalse(link(a, "tp-unknown://x"))
        assertTrue(Drive.dialogText().any { it.startsWith(a.getString(R.string.error_unsupported_url)) && "tp-unknown://x" in it })
        // a page link with no page callback, and a navigator whose activity is gone
        assertTrue(TWXUrlNavigator("tp-next-page://", a, a.launcher, a.project!!, a.collection, lastPageNumber = 2).start())
        assertFalse(TWXUrlNavigator("https://example.org/", null, a.launcher, a.project!!, a.collection).start())
    }
}
