/*
 * Rebuilds the whole cell on every bind. onBind clears the TWXCellLayout and sets its height and
 * background from the style. It then adds image, line, text and status, corner icon and debug
 * layers in that order, so later layers are drawn above earlier ones. The bound item is kept in
 * item, so the handlers set up once in init act on whatever was bound last. Fonts read from files
 * are cached in a companion map shared by all holders.
 */
package com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintSet
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.style.TWXTextLayer
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.util.categories.TWXString
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder
import com.allalin.pdflibrary.handler.TWXPicassoHandler
import com.squareup.picasso.Picasso
import java.io.File

/**
 * A cell drawn from a TWXItemStyle: background colour, image layers (Picasso), line layers, text
 * and status layers filled from the item's textLibrary, and a download icon on collection links to
 * an atomic collection. The cell is laid out in code by TWXCellLayout, so the three constraint
 * sets of the adapter are not needed. Tap, long press and icon tap go to the listener.
 */
open class TWXItemStyleViewHolder(
    protected val context: Context,
    protected val listener: TWXBaseCollectionAdapter.CollectionAdapterListener,
    centerSet: ConstraintSet,
    noCenterSet: ConstraintSet,
    centerButCenterInvisible: ConstraintSet,
    protected val project: TWXProject
) : TWXBaseViewHolder<TWXContentItem>(TWXCellLayout(context)) {

    /**
     * The super constructor is always given a TWXCellLayout, so this cast holds.
     */
    val cell: TWXCellLayout = itemView as TWXCellLayout
    protected var item: TWXContentItem? = null
    private val density = context.resources.displayMetrics.density

    init {
        itemView.setOnClickListener { item?.let { listener.onContentItemClicked(it) } }
        // With no item bound, let yields null and the long press is not consumed.
        itemView.setOnLongClickListener { item?.let { listener.onContentItemLongClicked(it) } != null }
    }

    open fun onBind(relatedCollection: TWXCollection?, item: TWXContentItem?, style: TWXItemStyle, fonts: List<TWXCustomFont>?, isDebug: Boolean) {
        this.item = item
        // Clearing first keeps layers of a previous item out of a recycled cell.
        cell.removeAllViews()
        cell.rowSpan = maxOf(style.rowSpan, 1.0)
        // rowHeight is in dp per row: rowHeight 100 with rowSpan 2 at density 3 gives 600 px. A
        // value of 0 leaves the height to the square-row rule in TWXCellLayout.
        cell.cellHeight = if (style.rowHeight > 0) (style.rowHeight * cell.rowSpan * density).toInt() else 0
        cell.setBackgroundColor(color(style.backgroundColor?.hex, Color.TRANSPARENT))
        // Without an item, the cell gets only its size and background.
        if (item == null) return
        // Taps fire only for highlightable items; long presses are always enabled.
        cell.isClickable = item.isHighlightable
        cell.isLongClickable = true

        val picasso = picasso()
        for (layer in style.imageLayers.orEmpty()) {
            val url = layer.imageKey?.let { item.imageLibrary?.get(it) }
            // A layer whose key is missing or maps to no URL adds no view.
            if (url.isNullOrEmpty()) continue
            val image = ImageView(context)
            cell.addLayer(image, layer.x, layer.y, layer.width, layer.height)
            val saved = TWXDownloadManager.offlineImageFile(context, project.id, url) // the offline copy's image, if any
            // Source order: an absolute path loads that file, then a saved offline copy, else the
            // URL itself. fit() scales the image to the layer view's size.
            val request = (if (url.startsWith("/")) picasso.load(File(url)) else if (saved.isFile) picasso.load(saved) else picasso.load(url)).fit()
            // Any scaleMode other than "fit" crops to fill the layer.
            if (layer.scaleMode == "fit") request.centerInside() else request.centerCrop()
            request.into(image)
        }
        for (layer in style.lineLayers.orEmpty()) {
            val line = View(context)
            line.setBackgroundColor(color(layer.color, Color.LTGRAY))
            cell.addLayer(line, layer.x, layer.y, layer.width, layer.height)
        }
        val status = if (relatedCollection?.isOffline == true) context.getString(R.string.status_downloaded) else ""
        // The "status" key overrides any entry of that name in the item's texts and is empty
        // unless the related collection is offline.
        val library = item.textLibrary.orEmpty() + ("status" to status)
        // Status layers are drawn after, and so above, the normal text layers.
        for (layer in style.textLayers.orEmpty() + style.statusLayers.orEmpty()) addText(layer, style, library, fonts)

        // Only links to an atomic collection get the icon; its picture shows whether that
        // collection is already offline.
        if (item.contentType == "collection-link" && relatedCollection?.isAtomic == true) {
            val icon = ImageView(context)
            icon.setImageResource(if (relatedCollection.isOffline) android.R.drawable.stat_sys_download_done else android.R.drawable.stat_sys_download)
            icon.setColorFilter(Color.DKGRAY)
            icon.setOnClickListener { listener.onContentItemDownloadIconClicked(item) }
            cell.addCornerIcon(icon, (ICON_SIZE * density).toInt())
        }
        if (isDebug) {
            val debug = TextView(context)
            debug.text = "${item.contentType} · ${item.name ?: item.id} · ${style.id}"
            debug.setTextColor(Color.WHITE)
            debug.setBackgroundColor(0x99000000.toInt())
            debug.textSize = 10f
            // The debug label covers the bottom quarter of the cell.
            cell.addLayer(debug, 0.0, 0.75, 1.0, 0.25)
        }
    }

    /** Called when the cell leaves the window: drops a pending press state. */
    open fun onUnbind() {
        // Clears press and long-press state so a recycled cell does not look pressed or fire a
        // late long press.
        itemView.isPressed = false
        itemView.cancelLongPress()
    }

    private fun addText(layer: TWXTextLayer, style: TWXItemStyle, library: Map<String, String>, fonts: List<TWXCustomFont>?) {
        // The layer text is remapped with the item's library before the transform; a missing
        // textTransform counts as "none".
        val text = style.transformString(TWXString.remapString(layer.text, library), layer.textTransform ?: "none")
        // Layers whose final text is empty add no view.
        if (text.isEmpty()) return
        val view = TextView(context)
        view.text = text
        view.setTextColor(color(layer.textColor, Color.BLACK))
        // fontSize is treated as sp, so it follows the system text size setting.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, layer.fontSize.toFloat())
        layer.fontName?.let { name -> view.typeface = typeface(name, fonts) }
        // Text is always vertically centred in its frame; unknown alignments fall back to start.
        view.gravity = Gravity.CENTER_VERTICAL or when (layer.alignment) {
            "center" -> Gravity.CENTER_HORIZONTAL
            "right" -> Gravity.END
            else -> Gravity.START
        }
        // maxLines of 0 or below means no line limit and no ellipsis.
        if (layer.maxLines > 0) {
            view.maxLines = layer.maxLines
            view.ellipsize = TextUtils.TruncateAt.END
        }
        cell.addLayer(view, layer.x, layer.y, layer.width, layer.height)
    }

    /** A custom font file of that name when there is one, else the system font family. */
    private fun typeface(name: String, fonts: List<TWXCustomFont>?): Typeface {
        // Font names match case-insensitively, and the first match wins.
        val path = fonts?.firstOrNull { it.name.equals(name, true) }?.path
        if (path != null && File(path).isFile) try {
            // Each file is read once and the Typeface reused afterwards. If reading throws,
            // nothing is cached and the system family below is used.
            return typefaces.getOrPut(path) { Typeface.createFromFile(path) }
        } catch (ignored: RuntimeException) {
        }
        return Typeface.create(name, Typeface.NORMAL)
    }

    private fun color(hex: String?, fallback: Int) = if (hex.isNullOrEmpty()) fallback else TWXColorKit.parseColor(hex)

    private fun picasso(): Picasso = TWXPicassoHandler.getInstance(context)!!.picasso

    private companion object {
        /**
         * Corner icon edge in dp, converted with density in onBind.
         */
        const val ICON_SIZE = 28
        /** Loaded custom font files by path. */
        val typefaces = HashMap<String, Typeface>()
    }
}
