package com.allalin.articlelibrary.data.room.models.relation

import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXItemStyle

/** A content item with its cell style (by cell_style_id) and its target collection (by target_collection_id). */
class TWXContentItemWithRelation {
    var item: TWXContentItem? = null
    /**
     * A list, since the relation yields every row matching the item's id.
     */
    var itemStyle: List<TWXItemStyle>? = null
    var collections: List<TWXCollection>? = null
}
