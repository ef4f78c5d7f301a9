/*
 * Room result that joins a content item to its cell style and its target collection.
 */
package com.allalin.articlelibrary.data.room.models.relation

import androidx.room.Embedded
import androidx.room.Relation
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXItemStyle

/** A content item with its cell style and the collection it links to. */
class TWXContentItemWithRelation {
    @Embedded
    var item: TWXContentItem? = null

    /**
     * Since item_styles.id is a primary key, the list holds at most one style, and none when
     * cell_style_id is null.
     */
    @Relation(parentColumn = "cell_style_id", entityColumn = "id")
    var itemStyle: List<TWXItemStyle>? = null

    @Relation(parentColumn = "target_collection_id", entityColumn = "id")
    var collections: List<TWXCollection>? = null
}
