package com.allalin.articlelibrary.data.download.models

import com.allalin.articlelibrary.data.room.models.TWXContentItem

/**
 * One progress report of a download job. stage: 1 added, 2 progress (0-100), 3 already on disk,
 * 4 done, 5 cancelled, 6 one offline image done, 112 error (message in throwable).
 */
data class TWXArticleUpdate(
    val tag: String,
    val item: TWXContentItem,
    val stage: Int,
    val progress: Int,
    val throwable: Throwable?
)
