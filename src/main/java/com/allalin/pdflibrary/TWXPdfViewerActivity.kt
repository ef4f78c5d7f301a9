/*
 * Renders a PDF one page at a time into a bitmap shown in an ImageView, under a toolbar built in
 * code. onCreate builds the views, opens the file descriptor and renderer, and shows the start
 * page. Every button goes through show, which clamps the index, redraws the page and updates the
 * buttons and the "n / total" label. The descriptor and renderer stay open until onDestroy.
 */
package com.allalin.pdflibrary

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * Shows one page of the local PDF file in extra "path" (extras "title", "page_number"), with
 * previous/next buttons for longer files and a close button.
 */
class TWXPdfViewerActivity : AppCompatActivity() {

    private var file: ParcelFileDescriptor? = null
    private var renderer: PdfRenderer? = null
    /**
     * A 0-based index, as is the page_number extra; the label shows it plus one.
     */
    private var page = 0
    private lateinit var image: ImageView
    private lateinit var label: TextView
    private lateinit var previous: ImageButton
    private lateinit var next: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title") ?: ""
        // Saved state wins over the intent, so a rotation keeps the page the user reached.
        page = savedInstanceState?.getInt("page_number") ?: intent.getIntExtra("page_number", 0)

        fun button(icon: Int, action: () -> Unit) = ImageButton(this).apply {
            setImageResource(icon)
            setBackgroundColor(Color.TRANSPARENT)
            setOnClickListener { action() }
        }
        val close = button(R.drawable.ic_close) { finish() }
        previous = button(R.drawable.ic_arrow_back) { show(page - 1) }
        next = button(R.drawable.ic_arrow_forward) { show(page + 1) }
        label = TextView(this).apply { gravity = Gravity.CENTER }
        image = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setBackgroundColor(Color.WHITE) }
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(close)
            addView(previous)
            addView(label, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(next)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar)
            addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })

        try {
            // A missing path extra fails the !! and lands in the catch, just like an unreadable
            // file.
            file = ParcelFileDescriptor.open(File(intent.getStringExtra("path")!!), ParcelFileDescriptor.MODE_READ_ONLY)
            renderer = PdfRenderer(file!!)
            show(page)
        } catch (e: Throwable) {
            // a missing or broken file, or no PDF support on this platform
            previous.visibility = View.GONE
            next.visibility = View.GONE
            label.text = getString(R.string.error_could_not_open, "PDF") + "\n" + (e.message ?: "")
        }
    }

    private fun show(index: Int) {
        val pdf = renderer ?: return
        // Example: page_number 10 on a 3-page file shows the last page, index 2, labelled "3 / 3".
        page = index.coerceIn(0, pdf.pageCount - 1)
        // use closes the page afterwards; PdfRenderer allows only one open page at a time, so the
        // next show could not open another one otherwise.
        pdf.openPage(page).use {
            val width = resources.displayMetrics.widthPixels
            // Width is the screen width in pixels and height follows the page's aspect ratio; the
            // product is taken as a Long to avoid Int overflow. Example: 1080 px on a 612×792 page
            // gives 1080*792/612 = 1397. The minimum of 1 keeps createBitmap from rejecting a zero
            // height.
            val bitmap = Bitmap.createBitmap(width, (width.toLong() * it.height / it.width).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            // Filled white first, because render draws the page over the bitmap's existing pixels.
            bitmap.eraseColor(Color.WHITE)
            it.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            image.setImageBitmap(bitmap)
        }
        val many = if (pdf.pageCount > 1) View.VISIBLE else View.GONE
        previous.visibility = many
        next.visibility = many
        previous.isEnabled = page > 0
        next.isEnabled = page < pdf.pageCount - 1
        label.text = "${page + 1} / ${pdf.pageCount}"
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("page_number", page)
    }

    override fun onDestroy() {
        // The renderer is closed before the descriptor it reads from.
        renderer?.close()
        file?.close()
        super.onDestroy()
    }
}
