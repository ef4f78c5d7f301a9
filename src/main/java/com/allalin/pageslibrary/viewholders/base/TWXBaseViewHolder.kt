package com.allalin.pageslibrary.viewholders.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Base of every view holder of the collection lists; T is the kind of data the holder shows.
 */
abstract class TWXBaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView)
