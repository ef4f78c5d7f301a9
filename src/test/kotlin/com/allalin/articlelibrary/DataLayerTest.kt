/*
 * Robolectric tests for the data layer. They cover Retrofit calls against a Platform server or a
 * MockWebServer, Room's type converters for item styles, device and crash facts, and the alert
 * dialogs. Answer wraps a TWXRetroCallback, records either the HTTP code or the failure message,
 * and await idles the main looper until one of them is set. setUp copies everything printed to
 * System.out into log, so a test can wait for lines the server prints, and tearDown restores
 * stdout and stops whichever server the test made. Once mockServer is called,
 * TWXReaderSettings.apiBaseUrl names the mock, so later calls and analytics uploads go to it.
 */
package com.allalin.articlelibrary

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.service.chooser.ChooserResult
import androidx.preference.PreferenceManager
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.AnalyticsCalls
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.retrofit.calls.LoginCalls
import com.allalin.articlelibrary.data.retrofit.calls.RegisterCalls
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.style.TWXColor
import com.allalin.articlelibrary.data.room.models.style.TWXImageLayer
import com.allalin.articlelibrary.data.room.models.style.TWXLineLayer
import com.allalin.articlelibrary.data.room.models.style.TWXTextLayer
import com.allalin.articlelibrary.data.room.models.style.TWXTocStyle
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXCrashKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.ui.ApplicationSelectorReceiver
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * The real stdout, kept from construction so tearDown can put it back.
     */
    private val out = System.out
    /**
     * Written from whatever thread prints and read by the test thread, so every access is inside
     * synchronized(log).
     */
    private val log = ByteArrayOutputStream()
    /**
     * Null unless a test creates it; tearDown stops only what exists.
     */
    private var platform: Platform? = null
    private var mock: MockWebServer? = null

    /** Answer of a server call: the HTTP code or the failure message. */
    private class Answer<T> : TWXRetroCallback<T>() {
        @Volatile var code: Int? = null
        @Volatile var error: String? = null
        override fun onResponse(code: Int, body: T?) { this.code = code }
        /**
         * A null throwable, or one without a message, still sets error to "failure", so await ends
         * on any failure.
         */
        override fun onFailure(t: Throwable?) { error = t?.message ?: "failure" }
        /**
         * Returns the same Answer so a call chains as Answer().also { call(it) }.await().code;
         * after 15 seconds without a callback both fields stay null.
         */
        fun await(): Answer<T> = also { idleUntil(15000) { code != null || error != null } }
    }

    @Before
    fun setUp() {
        // Set before every test; the crash properties checked later must list "Project ID: demo".
        TWXReaderSettings.projectId = "demo"
        // keep what the stand-in server prints, to see what it received
        System.setOut(PrintStream(object : OutputStream() {
            // Each byte goes to the real stdout and to log; the true passed to PrintStream flushes
            // on every println.
            override fun write(b: Int) { out.write(b); synchronized(log) { log.write(b) } }
        }, true))
    }

    @After
    fun tearDown() {
        System.setOut(out)
        platform?.stop()
        mock?.shutdown()
    }

    private fun serverLog() = synchronized(log) { log.toString() }

    /**
     * Starts the mock, keeps it for tearDown and makes its root URL the API base URL.
     */
    private fun mockServer() = MockWebServer().also { it.start(); mock = it; TWXReaderSettings.apiBaseUrl = it.url("/").toString() }

    private fun RecordedRequest.text(): String =
        if (getHeader("Content-Encoding") == "gzip") GZIPInputStream(body.inputStream()).readBytes().toString(Charsets.UTF_8) else body.readUtf8()

    @Test
    fun applicationStoresTheProjectTreeAndTheBrowseQueriesReturnItsItems() {
        platform = Platform()
        // Loading project "demo" stores its tree in Room; everything below reads it back through
        // query.
        assertEquals(200, Answer<Void?>().also { ApplicationCalls.application(ctx, "demo", null, true, it) }.await().code)

        val root = query { it.browseDao().getItems("root") }
        // The list order is part of the check: getItems must return the root items in this order.
        assertEquals(listOf("Alpine huts", "Glacier walk", "Hut guide (PDF)", "Example website", "Stories", "Premium reports", "Members area"),
            root.map { it.item!!.title })
        assertEquals(root.size, query { it.browseDao().getCount("root") })
        val style = root[0].itemStyle!!.single { it.id == "cell" }
        // The cell style's text layers must all carry a text.
        assertTrue(style.textLayers.isNotEmpty() && style.textLayers.all { it.text != null })
        assertEquals("Alpine huts", root[0].item!!.textLibrary!!["title"])
        // Image keys resolve to URLs under the platform's files/demo/ path.
        assertTrue(root[0].item!!.imageLibrary!!["cover"]!!.startsWith(platform!!.url + "files/demo/"))
        assertEquals(listOf("Stories"), root.single { it.item!!.id == "i-link-stories" }.collections!!.map { it.title })
        // the items that open a collection
        val linking = query { it.browseDao().getContentItemWithRelation("stories") }
        // getContentItemWithRelation looks up by the linked collection, so "stories" yields the
        // item that opens it.
        assertEquals(listOf("i-link-stories"), linking.map { it.item!!.id })
        // "detail" is why tapping "Stories" in CollectionScreenTest starts the detail screen.
        assertEquals("detail", linking[0].collections!!.single().openCollectionAs)
    }

    @Test
    fun registerTestDeviceReachesTheServerAndAnUnknownProjectFails() {
        platform = Platform()
        // Only the id and name are set; every other argument is null, false or 0.
        val project = TWXProject("demo", "Demo", null, null, null, false, false, false, 0, null, false, null, null)
        assertEquals(200, Answer<Any>().also { RegisterCalls.registerTestDevice(ctx, project, it) }.await().code)
        // The server's line can be printed after the answer has arrived, so the log is polled
        // before the assert reads it.
        idleUntil { serverLog().contains("register-test-device") }
        // The posted udid must equal TWXDeviceKit's UUID.
        assertTrue(serverLog(), serverLog().contains("POST /api/demo/register-test-device 200 udid=" + TWXDeviceKit.getUUID(ctx)))

        val unknown = Answer<Void?>().also { ApplicationCalls.application(ctx, "no-such-app", null, true, it) }.await()
        // An unknown key gives a failure with the server's message, no response code and no stored
        // project.
        assertNull(unknown.code)
        assertTrue(unknown.error, unknown.error!!.contains("Invalid app key"))
        assertNull(query { it.projectsDao().getProjectById("no-such-app") })
    }

    @Test
    fun convertersWriteAndReadBackEveryStyleValueIncludingEmptyAndNullColumns() {
        // Every field is given a value, so each converter has something to write and read back.
        val full = TWXItemStyle().apply {
            id = "conv-full"; projectId = "conv"; colSpan = 2.0; rowSpan = 1.5; rowHeight = 120.0
            backgroundColor = TWXColor().apply { hex = "#80FF0000" }
            imageLayers = listOf(TWXImageLayer().apply { x = 0.1; y = 0.2; width = 0.5; height = 0.6; imageKey = "cover"; scaleMode = "fit" })
            textLayers = listOf(TWXTextLayer().apply {
                x = 0.3; text = "{title}"; textColor = "#FFFFFF"; fontSize = 18.0; fontName = "serif"; textTransform = "uppercase"
                alignment = "center"; maxLines = 2
            })
            lineLayers = listOf(TWXLineLayer().apply { y = 0.9; height = 0.01; color = "#000000" })
            statusLayers = listOf(TWXTextLayer().apply { text = "{status} {price}" })
            tocStyle = TWXTocStyle().apply { tocTitleText = "{title}"; tocTitleTextTransform = "capitalize" }
        }
        // Only the keys are set, leaving every list and the color at their defaults.
        val empty = TWXItemStyle().apply { id = "conv-empty"; projectId = "conv" }
        query { db ->
            db.collectionsDao().insert(TWXCollection("conv-c", null, "conv", "c", "C", true, false, false, false, null, null, "browse",
                null, 0, null, null, false, false, null, null, false))
            db.itemStyleDao().insertAll(listOf(full, empty))
            // The orders 1, 2 and 3 fix the order getItems returns. conv-3 names style conv-null,
            // which exists only through the SQL below.
            db.itemDao().insertAll(listOf(item("conv-1", "conv-full", 1, mapOf("title" to "T", "n" to "2")), item("conv-2", "conv-empty", 2, mapOf()),
                item("conv-3", "conv-null", 3, null)))
            // a style row with SQL NULL in its nullable column, and an item whose maps are NULL
            db.openHelper.writableDatabase.execSQL("INSERT INTO item_styles SELECT 'conv-null', project_id, coll_span, row_span, row_height," +
                " background_color, image_layers, text_layers, line_layers, status_layers, NULL FROM item_styles WHERE id = ?", arrayOf("conv-empty"))
            // Forces SQL NULL into text_library for conv-3, whatever the converter wrote for its
            // null map.
            db.openHelper.writableDatabase.execSQL("UPDATE content_items SET text_library = NULL WHERE id = ?", arrayOf("conv-3"))
        }
        val rows = query { it.browseDao().getItems("conv-c") }
        assertEquals(listOf("conv-1", "conv-2", "conv-3"), rows.map { it.item!!.id })
        val f = rows[0].itemStyle!!.single()
        assertEquals(listOf(2.0, 1.5, 120.0, "#80FF0000"), listOf(f.colSpan, f.rowSpan, f.rowHeight, f.backgroundColor.hex))
        // run makes the layer the receiver, so x, y, width and the rest are its fields.
        f.imageLayers.single().run { assertEquals(listOf(0.1, 0.2, 0.5, 0.6, "cover", "fit"), listOf(x, y, width, height, imageKey, scaleMode)) }
        f.textLayers.single().run {
            assertEquals(listOf(0.3, "{title}", "#FFFFFF", 18.0, "serif", "uppercase", "center", 2),
                listOf(x, text, textColor, fontSize, fontName, textTransform, alignment, maxLines))
        }
        f.lineLayers.single().run { assertEquals(listOf(0.9, 0.01, "#000000"), listOf(y, height, color)) }
        assertEquals("{status} {price}", f.statusLayers.single().text)
        assertEquals(listOf("{title}", "capitalize"), f.tocStyle!!.run { listOf(tocTitleText, tocTitleTextTransform) })
        assertEquals(mapOf("title" to "T", "n" to "2"), rows[0].item!!.textLibrary)
        // empty values and null columns read back as empty, not as a crash
        for (s in listOf(rows[1].itemStyle!!.single(), rows[2].itemStyle!!.single())) {
            // A missing color still reads back as a TWXColor object; only its hex is null.
            assertNull(s.backgroundColor.hex)
            assertTrue(s.imageLayers.isEmpty() && s.textLayers.isEmpty() && s.lineLayers.isEmpty() && s.statusLayers.isEmpty())
            assertNull(s.tocStyle)
        }
        assertEquals(mapOf<String, String>(), rows[1].item!!.textLibrary)
        assertEquals(mapOf<String, String>(), rows[2].item!!.textLibrary)
    }

    /**
     * A conv item in collection conv-c with the given style id and sort order; texts goes to both
     * map parameters, so null makes both maps null.
     */
    private fun item(id: String, style: String, order: Long, texts: Map<String, String>?) = TWXContentItem(id, "conv", "conv-c", style, null, null,
        id, "Title $id", null, null, true, false, null, 0, 0, null, true, true, true, true, null, null, "article", null, texts, texts,
        0, order, null, null, null)

    @Test
    fun signInSavesTheTokenAndTracksTheLogin_aRefusedSignInReportsTheServerError() {
        platform = Platform()
        assertEquals(200, Answer<Void?>().also { ApplicationCalls.application(ctx, "demo", null, true, it) }.await().code)
        val project = query { it.projectsDao().getProjectById("demo") }!!
        // The project starts with no token.
        assertNull(project.entitlementToken)
        // The credentials travel as query parameters of the tp-signin URI. A wrong password fails
        // with the server's message and leaves the token unset.
        val wrong = Answer<Any>().also { LoginCalls.signIn(ctx, project, null, Uri.parse("tp-signin://x?username=reader&password=nope"), it) }.await()
        assertEquals("Wrong user name or password", wrong.error)
        assertNull(query { it.projectsDao().getProjectById("demo") }!!.entitlementToken)

        // These flushes still go to the Platform server, clearing earlier events so the mock later
        // receives mostly the sign-in's events.
        TWXNewAnalyticsService.getInstance(ctx)!!.flush()
        TWXAnalyticsService.getInstance(ctx)!!.flush()
        val ok = Answer<Any>().also { LoginCalls.signIn(ctx, project, null, Uri.parse("tp-signin://x?username=reader&password=alps2026"), it) }.await()
        assertEquals(200, ok.code)
        assertTrue(serverLog(), idleUntil { serverLog().contains("POST /entitlements/demo/signin 200 username=reader") }) // logged after the answer
        assertEquals("demo-token-reader-2026", query { it.projectsDao().getProjectById("demo") }!!.entitlementToken)
        // the login events go out with the next uploads
        val server = mockServer()
        // Six empty-JSON answers, more than the two flushes below are expected to need.
        repeat(6) { server.enqueue(MockResponse().setBody("{}")) }
        TWXNewAnalyticsService.getInstance(ctx)!!.flush()
        TWXAnalyticsService.getInstance(ctx)!!.flush()
        val sent = StringBuilder()
        // Collects request bodies until both event names have appeared; after 10 seconds with no
        // request takeRequest gives null, and the break ends the loop.
        while (!(sent.contains("entitlement_login") && sent.contains("entitlement_signin")))
            sent.append(server.takeRequest(10, TimeUnit.SECONDS)?.text() ?: break)
        // The login event must carry the new token.
        assertTrue(sent.toString(), sent.contains("\"event\":\"entitlement_login\"") && sent.contains("demo-token-reader-2026"))
    }

    @Test
    fun analyticsUploadsPostWhatTheyAreGiven_andThePickedShareAppIsTracked() {
        val server = mockServer()
        server.enqueue(MockResponse().setBody("{}"))
        val data = JSONObject().put("events", JSONArray().put(JSONObject().put("event", "x")))
        assertEquals(200, Answer<Any>().also { AnalyticsCalls.analyticsCall(ctx, "demo", data, it) }.await().code)
        server.takeRequest(5, TimeUnit.SECONDS)!!.run {
            assertEquals("/api/demo/analytics-submit", path)
            // The body is plain JSON: the given data under analyticsData, beside appKey and uuid.
            val body = JSONObject(body.readUtf8())
            assertEquals(data.toString(), body.getJSONObject("analyticsData").toString())
            assertEquals(listOf("demo", TWXDeviceKit.getUUID(ctx)), listOf(body.getString("appKey"), body.getString("uuid")))
        }
        // newAnalyticsCall takes bytes that are already gzipped. The request must carry them with
        // Content-Encoding gzip, and text() unzips them back to the same JSON.
        val gz = ByteArrayOutputStream().also { b -> GZIPOutputStream(b).use { it.write("[{\"event\":\"y\"}]".toByteArray()) } }.toByteArray()
        server.enqueue(MockResponse().setBody("{}"))
        assertEquals(200, Answer<Any>().also { AnalyticsCalls.newAnalyticsCall(ctx, gz, it) }.await().code)
        server.takeRequest(5, TimeUnit.SECONDS)!!.run {
            assertEquals("/analytics/submit", path)
            assertEquals("gzip", getHeader("Content-Encoding"))
            assertEquals("[{\"event\":\"y\"}]", text())
        }
        server.enqueue(MockResponse().setResponseCode(404).setBody("{\"error\":\"Invalid app key\"}"))
        // On a 404, the error field of the JSON body becomes the failure message, and the path
        // carries the app key passed in.
        assertEquals("Invalid app key", Answer<Any>().also { AnalyticsCalls.analyticsCall(ctx, "x", data, it) }.await().error)
        assertEquals("/api/x/analytics-submit", server.takeRequest(5, TimeUnit.SECONDS)!!.path)

        // the share sheet reports the picked app: by its label when installed, else by package
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.mail"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.mail"; nonLocalizedLabel = "Mail" }
        })
        repeat(3) { server.enqueue(MockResponse().setBody("{}")) }
        TWXNewAnalyticsService.getInstance(ctx)!!.flush() // earlier events out of the way
        for (pkg in listOf("com.example.mail", "com.example.chat")) {
            val picked = ComponentName(pkg, "$pkg.Share") // SDK 35 sends the chooser's result beside it
            // The receiver is called directly, with the extras the share sheet sends.
            ApplicationSelectorReceiver().onReceive(ctx, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, picked)
                .putExtra(Intent.EXTRA_CHOOSER_RESULT, ChooserResult(ChooserResult.CHOOSER_RESULT_SELECTED_COMPONENT, picked, false)))
        }
        TWXNewAnalyticsService.getInstance(ctx)!!.flush()
        // Reads uploads and keeps only social_share events. generateSequence ends when takeRequest
        // gives null after 5 seconds, and take(2) stops reading once both picks are found, in the
        // order they were made.
        val shares = generateSequence { server.takeRequest(5, TimeUnit.SECONDS) }
            .flatMap { r -> JSONArray(r.text()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
            .filter { it.getString("event") == "social_share" }.take(2).toList()
        assertEquals(listOf("Mail", "com.example.chat"), shares.map { it.getString("app") })
    }

    @Test
    fun deviceKitAnswersItsFactsAndKeepsOneUuid_crashPropertiesListProjectAppAndDevice() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val uuid = TWXDeviceKit.getUUID(ctx)!!
        // The UUID must be 32 lowercase hex digits.
        assertTrue(uuid, uuid.matches(Regex("[0-9a-f]{32}")))
        // An activity context gets the same UUID as the application, and it is stored under "uuid"
        // in the default preferences, so it is made only once.
        assertEquals(uuid, TWXDeviceKit.getUUID(activity))
        assertEquals(uuid, PreferenceManager.getDefaultSharedPreferences(ctx).getString("uuid", null))
        // A positive install_date must be stored beside it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getLong("install_date", 0) > 0)
        assertEquals(listOf("android-phone", "portrait", "light", false, "${Build.MANUFACTURER} ${Build.MODEL}"),
            listOf(TWXDeviceKit.deviceModel(activity), TWXDeviceKit.deviceOrientation(activity), TWXDeviceKit.twixlUiStyle(activity),
                TWXDeviceKit.isTablet(activity), TWXDeviceKit.twxDeviceModel()))

        TWXCrashKit.performStartupTasks(ctx)
        val props = TWXCrashKit.generateErrorProperties()
        // Lines ending in ": " check only the label, since their values depend on the device.
        for (line in listOf("Project ID: demo", "App Identifier: ${ctx.packageName}", "App Display Name: ", "Android Version: ",
                "Device UUID: $uuid", "Device Model: ${Build.MANUFACTURER} | ${Build.MODEL}", "Device Language: "))
            assertTrue("$line in\n$props", props.contains(line))
        // The screen size must be two positive whole numbers with no leading zero.
        assertTrue(props, Regex("Screen Size: [1-9]\\d* x [1-9]\\d* sp").containsMatchIn(props))
    }

    @Test
    fun alerterMessageErrorAndOkCancelDialogsShowAndCallBack() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // One counter for both dialogs: it must reach 1 after the message and 2 after the error.
        var called = 0
        TWXAlerter.showMessage("Title", "Body", "Fine", activity, object : TWXCallback { override fun callback() { called++ } })
        latest().run {
            assertEquals(listOf("Title", "Body"), shadowOf(this).run { listOf(title.toString(), message.toString()) })
            assertEquals("Fine", getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // The callback can run later than the click, so the test idles until it has run.
        idleUntil { called == 1 }
        TWXAlerter.showError("It broke", activity, object : TWXCallback { override fun callback() { called++ } })
        latest().run {
            assertEquals(listOf(activity.getString(R.string.error_alert_title), "It broke"), shadowOf(this).run { listOf(title.toString(), message.toString()) })
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        assertTrue(idleUntil { called == 2 })
        val answers = ArrayList<String?>()
        // Each round opens a new dialog and waits until answers has grown by one, so answers stays
        // in click order: positive must give "OK" and negative "CANCEL".
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).forEachIndexed { i, button ->
            TWXAlerter.showOkCancel("Delete?", "Really", activity, "Yes", "No", object : TWXCallbackCompletion {
                override fun complete(error: String?) { answers.add(error) }
            })
            latest().run {
                assertEquals(listOf("Yes", "No"), listOf(getButton(AlertDialog.BUTTON_POSITIVE).text.toString(), getButton(AlertDialog.BUTTON_NEGATIVE).text.toString()))
                getButton(button).performClick()
            }
            idleUntil { answers.size > i }
        }
        assertEquals(listOf("OK", "CANCEL"), answers)
    }

    /**
     * The latest AlertDialog, which must be showing.
     */
    private fun latest(): AlertDialog = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).also { assertTrue(it.isShowing) }
}
