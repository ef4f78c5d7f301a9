/*
 * The constructor stacks a title, a message and a button in a padded vertical column and fills
 * them through setTexts, which hides empty parts. configureWithCollection then recolours the view
 * from a style and a project, and setTopAligned moves the column between the centre and the top.
 * Text starts dark grey until a style changes it.
 */
package com.allalin.articlelibrary.ui.error

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXColorKit

/**
 * Empty/error view: a title, a message and one button, centred (or at the top), coloured from the
 * collection style. Empty texts are hidden; the button only shows with a title and a callback.
 */
class TWXErrorWithButtonView(
    context: Context?,
    title: String?,
    message: String?,
    buttonTitle: String?,
    private val onButton: TWXCallback?
) : LinearLayout(context) {

    private val titleView = TextView(context)
    private val messageView = TextView(context)
    private val button = Button(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // 24 dp in pixels, used as padding and, halved, as the gap under each text: at density 2
        // that is 48 px and 24 px.
        val pad = (24 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        titleView.textSize = 18f
        messageView.textSize = 15f
        for (t in listOf(titleView, messageView)) {
            t.gravity = Gravity.CENTER_HORIZONTAL
            addView(t, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = pad / 2 })
        }
        // setButtonVisibility can show a button without a callback; a click then does nothing.
        button.setOnClickListener { onButton?.callback() }
        addView(button, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        setTexts(title, message, buttonTitle)
        setTextColor(Color.DKGRAY)
    }

    /** Replaces the three texts; empty ones are hidden. */
    fun setTexts(title: String?, message: String?, buttonTitle: String?) {
        titleView.text = title
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        messageView.text = message
        messageView.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
        button.text = buttonTitle
        // Recomputed on every call, so it overrides an earlier setButtonVisibility.
        setButtonVisibility(if (buttonTitle.isNullOrEmpty() || onButton == null) View.GONE else View.VISIBLE)
    }

    /** Shows the texts at the top instead of the centre (e.g. "No results found" under a search box). */
    fun setTopAligned(top: Boolean) {
        gravity = if (top) Gravity.TOP or Gravity.CENTER_HORIZONTAL else Gravity.CENTER
    }

    fun setButtonVisibility(visibility: Int) {
        button.visibility = visibility
    }

    /** Background and text colours from the collection style, button text in the project's tint. */
    fun configureWithCollection(project: TWXProject?, style: TWXCollectionStyle?) {
        // The button keeps its default text colour when the project has no tint.
        project?.navBarTintColor?.let { button.setTextColor(TWXColorKit.parseColor(it)) }
        val background = style?.backgroundColor
        if (background != null) setBackgroundColor(TWXColorKit.parseColor(background))
        val text = style?.textColor
        // An explicit text colour wins; otherwise a background picks a contrasting one, dark grey
        // on light and white on dark; with neither, the current colour stays.
        when {
            text != null -> setTextColor(TWXColorKit.parseColor(text))
            background != null -> setTextColor(if (TWXColorKit.colorIsLight(TWXColorKit.parseColor(background))) Color.DKGRAY else Color.WHITE)
        }
    }

    /**
     * Only the title and message change; the button's colour comes from the project tint.
     */
    private fun setTextColor(color: Int) {
        titleView.setTextColor(color)
        messageView.setTextColor(color)
    }
}
