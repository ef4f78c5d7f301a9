/*
 * Walks the app one screen at a time: each activity is idled on the looper, laid out, idled again
 * and given clock time before its texts are printed. Its decor view is then drawn into a bitmap of
 * its laid-out size. Images are numbered from 0 under target, and the walk ends when startNext
 * finds no further screen within 5 s.
 */
package com.allalin.articlelibrary

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * Not a unit test (surefire's includes don't match the name): run by [main] in Launch.kt.
 * Starts the manifest's launcher activity, follows the screens it opens, prints their texts and saves a PNG of each.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShowApp {
    @Test
    fun show() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity")
        @Suppress("UNCHECKED_CAST")
        var activity: Activity? = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup().get()
        var n = 0
        while (activity != null) {
            idleUntil(3000) { false }
            layOut(activity)
            idleUntil(1000) { false }
            // let the clock run too, so that frames are drawn, Picasso's delayed steps run and its fade-in of the images ends
            Drive.until(2000) { false }
            val root = activity.window.decorView
            println("== ${activity.javaClass.simpleName}: ${(activity as? AppCompatActivity)?.supportActionBar?.title ?: ""}")
            texts(root).forEach { println("   $it") }
            val out = File("target/screenshot-${n++}.png").absoluteFile
            // Bitmap.createBitmap throws on a zero width or height, so the layout passes above
            // must have given the root its size.
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $out")
            activity = startNext(5000)
        }
    }
}
