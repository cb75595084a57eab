package com.allalin.articlelibrary.data.download.models

import com.allalin.articlelibrary.data.room.models.TWXContentItem

/**
 * One step of an item's download. stage: 1 added, 2 progress (progress in %), 4 complete,
 * 5 cancelled or failed, 6 an image of an offline download is stored, 112 the server or the disk
 * refused (throwable tells why).
 */
class TWXArticleUpdate(
    val tag: String,
    val stage: Int,
    val item: TWXContentItem,
    val progress: Int,
    val throwable: Throwable? = null
)
