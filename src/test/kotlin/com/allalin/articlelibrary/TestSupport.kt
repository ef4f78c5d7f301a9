package com.allalin.articlelibrary

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/** The platform stand-in server (stubs/server) as a child process on a free loopback port, serving a copy of the sample content. */
class Platform(val content: File = File.createTempFile("content", "").also { it.delete(); File("stubs/content").copyRecursively(it) }) {
    private val process: Process = ProcessBuilder("java", "stubs/server/PlatformServer.java", content.path, "0")
        .redirectErrorStream(true).start()
    private val output = process.inputStream.bufferedReader()
    val port: Int = generateSequence { output.readLine() }.first { "localhost:" in it }.substringAfter("localhost:").substringBefore("/").toInt()
    val url = "http://localhost:$port/"

    init {
        Thread { runCatching { output.forEachLine { println("[server] $it") } } }.apply { isDaemon = true }.start()
        TWXReaderSettings.apiBaseUrl = url
    }

    fun stop() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}

/** Runs [block] on the app's database off the main thread (Room refuses it there) and returns its answer. */
fun <T> query(block: (TWXDatabase) -> T): T =
    FutureTask { block(TWXDatabase.getInstance(RuntimeEnvironment.getApplication())) }.also { Thread(it).start() }.get()

/** Runs the main looper until [cond] holds or the time is up. */
fun idleUntil(timeoutMs: Long = 10000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return true
        Thread.sleep(20)
    }
    return cond()
}

/** The next activity some screen started, created and resumed as Android would, or null. */
fun startNext(timeoutMs: Long = 10000): Activity? {
    var next: Intent? = null
    idleUntil(timeoutMs) { next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; next != null }
    val intent = next ?: return null
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<out Activity>
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** Every visible text below [v], depth-first. */
fun texts(v: View): List<String> = when {
    !v.isShown -> emptyList()
    v is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** Lays the window out at phone size, so that lists create their rows. */
fun layOut(activity: Activity) {
    val root = activity.window.decorView
    root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
    root.layout(0, 0, 720, 1280)
}
